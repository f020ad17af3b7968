package com.lanmelio.mizudroid.sipstack;

import org.rubycoder.gsm.GSMDecoder;
import org.rubycoder.gsm.GSMEncoder;

/**
 * The Java GSM 06.10 full-rate coder: each 20 ms frame of 160 samples is 33 bytes.
 */
public final class JavaGsmCodec
{
    public SipEngine engine;
    private GSMEncoder encoder = null;
    private GSMDecoder decoder = null;
    private final int[] frame = new int[160];
    private final byte[] block = new byte[33];

    public JavaGsmCodec(SipEngine engine)
    {
        this.engine = engine;
    }

    // length bytes of 16-bit PCM; returns the encoded length
    public int encode(byte[] pcm, int length, byte[] out)
    {
        if (this.encoder == null) this.encoder = new GSMEncoder();
        int n = 0;
        for (int off = 0; off + 320 <= length; off += 320)
        {
            for (int i = 0; i < 160; i++) this.frame[i] = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
            this.encoder.encode(this.block, this.frame);
            System.arraycopy(this.block, 0, out, n, 33);
            n += 33;
        }
        return(n);
    }

    // length bytes of 33-byte frames; returns the PCM length in bytes
    public int decode(byte[] in, int length, byte[] pcm) throws Exception
    {
        if (this.decoder == null) this.decoder = new GSMDecoder();
        int n = 0;
        for (int off = 0; off + 33 <= length; off += 33)
        {
            System.arraycopy(in, off, this.block, 0, 33);
            this.decoder.decode(this.block, this.frame);
            for (int i = 0; i < 160; i++)
            {
                pcm[n++] = (byte) this.frame[i];
                pcm[n++] = (byte) (this.frame[i] >> 8);
            }
        }
        return(n);
    }
}
