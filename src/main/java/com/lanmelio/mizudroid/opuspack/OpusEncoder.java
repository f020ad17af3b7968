package com.lanmelio.mizudroid.opuspack;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * The Opus encoder settings OpusCodec sets; Concentus does the coding and takes the settings on
 * the first frame.
 */
public final class OpusEncoder
{
    public final EncoderControl control = new EncoderControl();
    public final CeltEncoder celtEncoder = new CeltEncoder();
    public int sampleRate;
    public int channels;
    // 2 auto, 3 narrow, 4 medium, 5 wide, 6 super wide, 7 full
    public int userBandwidth = 2;
    // bits per second; 0 or less leaves the encoder's own
    public int userBitrate = 0;
    // 3 is voice
    public int signalType = 0;
    public int useVbr = 1;
    private io.github.jaredmdobson.concentus.OpusEncoder coder = null;

    public OpusEncoder(int sampleRate, int channels)
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    private void open() throws OpusException
    {
        this.coder = new io.github.jaredmdobson.concentus.OpusEncoder(this.sampleRate, this.channels, OpusApplication.OPUS_APPLICATION_VOIP);
        if (this.userBandwidth >= 2 && this.userBandwidth <= 7) this.coder.setBandwidth(OpusBandwidth.values()[this.userBandwidth - 1]);
        if (this.userBitrate > 0) this.coder.setBitrate(this.userBitrate);
        if (this.signalType == 3) this.coder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
        this.coder.setComplexity(this.control.complexity);
        this.coder.setPacketLossPercent(this.control.packetLossPercentage);
        this.coder.setUseInbandFEC(this.control.useInBandFec == 1);
        this.coder.setUseDTX(this.control.useDtx == 1);
        this.coder.setUseVBR(this.useVbr == 1);
    }

    // count 16-bit samples of all channels; returns the packet length
    public int encode(byte[] pcm, int count, byte[] out) throws OpusException
    {
        if (this.coder == null) this.open();
        return(this.coder.encode(pcm, 0, count / this.channels, out, 0, out.length));
    }
}
