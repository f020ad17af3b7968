package com.lanmelio.mizudroid.sipstack;

/**
 * The media transport that video shares, listening on one local port.
 */
public final class Transport
{
    public SipEngine engine;
    public int port = -1;
    public int timeoutSeconds = 0;

    public Transport(SipEngine engine)
    {
        this.engine = engine;
    }

    // Opening the port comes with the video issue; until then nothing listens.
    public boolean start(int port)
    {
        return(false);
    }
}
