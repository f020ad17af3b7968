package com.lanmelio.mizudroid.sipstack;

/**
 * One SIP message: a request or a response.
 */
public final class SipMessage
{
}
