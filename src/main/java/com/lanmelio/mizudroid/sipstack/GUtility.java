package com.lanmelio.mizudroid.sipstack;

/**
 * General helpers an app reaches through SipStack.GetGUtilityObj.
 */
public final class GUtility
{
}
