package com.lanmelio.mizudroid.sipstack;

import org.jitsi.impl.neomedia.codec.audio.g729.G729Access;

/**
 * G.729 (Annex A bitstream, 8 kHz): each 10 ms frame of 80 samples is 10 bytes.
 */
public final class G729Codec
{
    public SipEngine engine;
    private G729Access coder = null;
    private final short[] frame = new short[80];

    public G729Codec(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encoder)
    {
        this.coder = new G729Access(encoder);
        return(true);
    }

    // length bytes of 16-bit PCM; returns the encoded length
    public int encode(byte[] pcm, int length, byte[] out)
    {
        int n = 0;
        for (int off = 0; off + 160 <= length; off += 160)
        {
            for (int i = 0; i < 80; i++) this.frame[i] = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
            this.coder.encode(this.frame, out, n);
            n += 10;
        }
        return(n);
    }

    // length bytes of 10-byte frames; returns the PCM length in bytes
    public int decode(byte[] in, int length, byte[] pcm)
    {
        int n = 0;
        for (int off = 0; off + 10 <= length; off += 10)
        {
            this.coder.decode(in, off, this.frame);
            for (int i = 0; i < 80; i++)
            {
                pcm[n++] = (byte) this.frame[i];
                pcm[n++] = (byte) (this.frame[i] >> 8);
            }
        }
        return(n);
    }
}
