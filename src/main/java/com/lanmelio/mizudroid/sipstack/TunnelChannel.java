package com.lanmelio.mizudroid.sipstack;

/**
 * The tunnel to the provider's server that TunnelSender writes to. Its framing and state come with
 * the transports issue; until then it is never ready and sends nothing.
 */
public final class TunnelChannel
{
    public volatile boolean delayHandled = false;
    public int tunnelMode = 0;
    public int activeCallCount = 0;
    public int connectionCount = 0;
    public int rtpQuality = 0;

    public long getConnectedSeconds()
    {
        return(0);
    }

    public boolean isReadyToSend()
    {
        return(false);
    }

    // Frames the length bytes at offset in place and gives the length to send.
    public int prepare(int length, byte[] buffer, int offset)
    {
        return(0);
    }

    public void send(int type, int length, Connection connection, byte[] buffer)
    {
    }
}
