package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint list: every register and call line of the engine.
 */
public final class CallManager
{
    public SipEngine engine;
    public final List<SipEndpoint> endpoints = new ArrayList<SipEndpoint>();

    public CallManager(SipEngine engine)
    {
        this.engine = engine;
    }

    public void add(SipEndpoint ep)
    {
        synchronized (this.endpoints)
        {
            this.endpoints.add(ep);
        }
    }

    public SipEndpoint getEndpoint(int line, boolean create)
    {
        return(null);
    }

    public SipEndpoint getMainEndpoint()
    {
        return(null);
    }

    public boolean startRegistration(int mode, SipAccount acc, int line, String server, String reason)
    {
        return(false);
    }

    public boolean scheduleRegistration(long delay, String reason)
    {
        return(false);
    }
}
