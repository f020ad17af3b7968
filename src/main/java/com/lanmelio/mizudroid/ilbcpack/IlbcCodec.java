package com.lanmelio.mizudroid.ilbcpack;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import org.jitsi.impl.neomedia.codec.audio.ilbc.IlbcAccess;

/**
 * iLBC in its 30 ms mode, the RFC 3952 default: 240 samples of 8 kHz PCM to each 50-byte frame.
 */
public final class IlbcCodec
{
    public SipEngine engine;
    private IlbcAccess coder = null;

    public IlbcCodec(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encoder)
    {
        this.coder = new IlbcAccess(encoder, 30);
        return(true);
    }

    // length bytes of 16-bit PCM; returns the encoded length
    public int encode(byte[] pcm, int length, byte[] out)
    {
        int n = 0;
        for (int off = 0; off + 480 <= length; off += 480) n += this.coder.encode(pcm, off, out, n);
        return(n);
    }

    // length bytes of 50-byte frames; returns the PCM length in bytes
    public int decode(byte[] in, int length, byte[] pcm)
    {
        int n = 0;
        for (int off = 0; off + 50 <= length; off += 50) n += 2 * this.coder.decode(in, off, pcm, n);
        return(n);
    }
}
