package com.lanmelio.mizudroid.sipstack;

/**
 * One stream of a SIPREC session: its media stream, SDP port and channel, and the audio buffered
 * for mixing.
 */
public final class PeerEntry
{
    public MediaStream stream = null;
    public int sdpPort = -1;
    public int channelId = 0;
    public byte[] buffer = null;
    public int bufferLength = 0;
    public int readOffset = 0;
    public long lastTime = 0;

    public String describe()
    {
        return("port: " + Integer.toString(this.sdpPort) + ", channel: " + Integer.toString(this.channelId) + ", buffered: " + Integer.toString(this.bufferLength - this.readOffset));
    }
}
