package com.lanmelio.mizudroid.sipstack;

/**
 * The event sink the recorder reports audio open failures to; post drops them.
 */
public final class AccountConfig
{
    public void post(int code)
    {
    }
}
