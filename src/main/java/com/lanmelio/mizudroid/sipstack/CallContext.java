package com.lanmelio.mizudroid.sipstack;

/**
 * The call whose audio levels the voice activity detector measures.
 */
public final class CallContext
{
    public SipEndpoint endpoint = null;
}
