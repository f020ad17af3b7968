package com.lanmelio.mizudroid.sipstack;

/**
 * The native GSM 06.10 coder. No native library ships with this build, so init fails and the
 * recorder takes the Java coder (JavaGsmCodec).
 */
public final class NativeGsmCodec
{
    public SipEngine engine;

    public NativeGsmCodec(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encoder)
    {
        return(false);
    }

    public int encode(byte[] pcm, int length, byte[] out)
    {
        return(0);
    }
}
