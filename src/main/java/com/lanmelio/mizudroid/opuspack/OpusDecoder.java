package com.lanmelio.mizudroid.opuspack;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * The Opus decoder state OpusCodec reads; Concentus does the decoding.
 */
public final class OpusDecoder
{
    public static final class Pitch
    {
        public int postfilterPeriod = 0;
        public int prevPitchLag = 0;
    }

    public int sampleRate;
    public int channels;
    // of the last packet: 1 unknown, 2 auto, 3 narrow, 4 medium, 5 wide, 6 super wide, 7 full
    public int bandwidth = 1;
    public int lastPacketDuration = 0;
    // 5 would mark a CELT-only frame; Concentus gives one pitch for either kind, kept in decControl
    public int prevMode = 0;
    public final Pitch celtDecoder = new Pitch();
    public final Pitch decControl = new Pitch();
    private final io.github.jaredmdobson.concentus.OpusDecoder coder;

    public OpusDecoder(int sampleRate, int channels) throws OpusException
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.coder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
    }

    // The packet runs from offset to the end of from (none: conceal a lost one). out is 16-bit
    // PCM written at outOffset bytes; returns samples per channel.
    public int decode(byte[] from, int offset, byte[] out, int outOffset, int frameSize, boolean fec) throws OpusException
    {
        int n = this.coder.decode(from, offset, from == null ? 0 : from.length - offset, out, outOffset, frameSize, fec);
        this.bandwidth = this.coder.getBandwidth().ordinal() + 1;
        this.lastPacketDuration = this.coder.getLastPacketDuration();
        this.decControl.prevPitchLag = this.coder.getPitch();
        return(n);
    }
}
