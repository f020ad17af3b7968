package com.lanmelio.mizudroid.sipstack;

/**
 * One block of audio handed between the recorder, the player and their queues.
 */
public final class AudioPacket
{
    public byte[] data = null;
    public int length = 0;
    public SipEndpoint endpoint = null;
    public boolean valid = true;
    public boolean silent = false;
    // the RTP payload type, timestamp, sequence and source of a received packet
    public int kind = 0;
    public int timestamp = 0;
    public int seq = 0;
    public int sourceId = 0;

    public String describe()
    {
        return("packet " + Integer.toString(length) + " bytes, pt " + Integer.toString(kind) + ", seq " + Integer.toString(seq) + ", ts " + Integer.toString(timestamp) + (valid ? "" : " invalid") + (silent ? " silent" : ""));
    }
}
