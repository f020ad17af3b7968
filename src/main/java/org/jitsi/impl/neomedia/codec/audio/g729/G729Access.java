package org.jitsi.impl.neomedia.codec.audio.g729;

/**
 * libjitsi keeps its Java G.729 coder package-private; this opens one 10 ms frame at a time:
 * 80 samples to 10 bytes and back.
 */
public final class G729Access
{
    private final Coder coder;
    private final Decoder decoder;
    // the ITU serial form: sync word, bit count, then one word per bit
    private final short[] serial = new short[82];

    public G729Access(boolean encoder)
    {
        this.coder = encoder ? new Coder() : null;
        this.decoder = encoder ? null : new Decoder();
    }

    public void encode(short[] pcm, byte[] out, int offset)
    {
        this.coder.process(pcm, this.serial);
        for (int i = 0; i < 10; i++) out[offset + i] = 0;
        for (int i = 0; i < 80; i++)
        {
            if (this.serial[2 + i] == (short) 0x0081) out[offset + (i >> 3)] |= (byte) (0x80 >> (i & 7));
        }
    }

    public void decode(byte[] in, int offset, short[] pcm)
    {
        this.serial[0] = 0x6b21;
        this.serial[1] = 80;
        for (int i = 0; i < 80; i++)
        {
            this.serial[2 + i] = ((in[offset + (i >> 3)] >> (7 - (i & 7))) & 1) != 0 ? (short) 0x0081 : (short) 0x007f;
        }
        this.decoder.process(this.serial, pcm);
    }
}
