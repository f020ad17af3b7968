package com.lanmelio.mizudroid.sipstack;

/**
 * A packet waiting in TunnelSender's queue: its type (5 rtp), the bytes and the connection it goes to.
 */
public final class QueuedPacket
{
    public int type = 0;
    public byte[] data = null;
    public int length = 0;
    public Connection connection = null;
    public long queuedTime = 0;
}
