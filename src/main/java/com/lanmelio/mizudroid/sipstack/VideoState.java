package com.lanmelio.mizudroid.sipstack;

/**
 * The video values negotiated for a call and the recorder's state; the cached values are
 * reused while cacheValid is set.
 */
public final class VideoState
{
    public boolean cacheValid = false;
    public int recordState = 0;
    public int bitrate = -2;
    public int maxFramerate = 0;
    public int qualityLevel = -1;
    public String profileLevelId = "";
    public String packetizationMode = "";
    public String spropParameterSets = "";
    public String fmtpParams = "";
}
