package com.lanmelio.mizudroid.sipstack;

/**
 * The router port mapping (UPnP) that the NAT check may ask for; connected counts its progress
 * (5 and above: mapped). It comes with the transports issue.
 */
public final class Mediaench
{
    public SipEngine engine;
    public int connected = 0;

    public Mediaench(SipEngine engine, boolean start)
    {
        this.engine = engine;
    }
}
