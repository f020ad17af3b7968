package com.lanmelio.mizudroid.opuspack;

// The SILK-side encoder settings OpusCodec chooses.
public final class EncoderControl
{
    // SILK's internal rate; Concentus derives it from the bandwidth
    public int maxInternalSampleRate = 16000;
    public int complexity = 9;
    public int packetLossPercentage = 0;
    public int useInBandFec = 0;
    public int useDtx = 0;
    public int useCbr = 0;
}
