package com.lanmelio.mizudroid.sipstack;

/**
 * The event sink the recorder reports audio open failures to; the events reach the app with the
 * notifications issue.
 */
public final class AccountConfig
{
    public void post(int code)
    {
    }
}
