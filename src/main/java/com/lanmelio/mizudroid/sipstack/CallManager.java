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

    // Video comes with the video issue.
    public SipEndpoint findEndpointWithVideo(int line, int mode, SipEndpoint except)
    {
        return(null);
    }

    // The endpoint list's part of the start-up (task 44).
    public void preInit()
    {
    }

    // API calls that came before the start (task 46).
    public void runApiCalls()
    {
    }

    public void restart(int reason, boolean force)
    {
    }

    public void notifyUi(int event, SipEndpoint ep, int line, String text, String extra)
    {
    }

    public SipEndpoint firstActiveEndpoint()
    {
        return(null);
    }

    public void selectLine(int line)
    {
    }

    public SipEndpoint findEndpoint(int line, int mode, String callId)
    {
        return(null);
    }

    public int getConnectedCallCount()
    {
        return(0);
    }

    public boolean hasCallInProgress()
    {
        return(false);
    }

    public boolean hasCallInSpeaking()
    {
        return(false);
    }

    public boolean hasIncomingCall()
    {
        return(false);
    }

    public SipEndpoint getIncomingVideoEndpoint()
    {
        return(null);
    }

    public boolean sendCallMessage(int tag, SipEndpoint ep, int line, String text, String reason)
    {
        return(false);
    }

    public boolean sendInCallMessage(int tag, SipEndpoint ep, int line, String method, String contentType, String body, String header, String reason, boolean wait)
    {
        return(false);
    }
}
