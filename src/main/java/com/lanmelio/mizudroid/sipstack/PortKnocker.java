package com.lanmelio.mizudroid.sipstack;

/**
 * Knocks at the provider's servers from a local port before the stack connects (task 46).
 */
public final class PortKnocker
{
    public SipEngine engine;
    public int mode = 0;

    public PortKnocker(SipEngine engine)
    {
        this.engine = engine;
    }

    // No knock port is opened: open answers 0, and send and close do nothing.
    public int open(int port)
    {
        return(0);
    }

    public void send(int port, String host, String message)
    {
    }

    public void close()
    {
    }
}
