package org.jitsi.impl.neomedia.codec.audio.ilbc;

/**
 * libjitsi keeps its Java iLBC coder package-private; this opens one frame at a time
 * (30 ms mode: 240 samples of 16-bit little-endian PCM to 50 bytes and back).
 */
public final class IlbcAccess
{
    private final ilbc_encoder encoder;
    private final ilbc_decoder decoder;

    public IlbcAccess(boolean encoder, int modeMs)
    {
        this.encoder = encoder ? new ilbc_encoder(modeMs) : null;
        this.decoder = encoder ? null : new ilbc_decoder(modeMs, 1);
    }

    // returns the encoded bytes
    public int encode(byte[] pcm, int pcmOffset, byte[] out, int offset)
    {
        return(this.encoder.encode(out, offset, pcm, pcmOffset));
    }

    // returns the decoded samples
    public int decode(byte[] in, int offset, byte[] pcm, int pcmOffset)
    {
        return(this.decoder.decode(pcm, pcmOffset, in, offset, (short) 1));
    }
}
