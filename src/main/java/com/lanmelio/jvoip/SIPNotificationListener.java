package com.lanmelio.jvoip;

/**
 * What an app implements to receive each notification as it happens (SipStack.SetNotificationListener).
 */
public interface SIPNotificationListener
{
    void OnNotification(SIPNotification notification);
}
