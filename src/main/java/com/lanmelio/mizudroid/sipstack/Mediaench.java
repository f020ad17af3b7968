package com.lanmelio.mizudroid.sipstack;

/**
 * The router port mapping (UPnP) that the NAT check may ask for; connected counts its progress
 * (5 and above: mapped). Nothing maps a port here, so connected stays 0.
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
