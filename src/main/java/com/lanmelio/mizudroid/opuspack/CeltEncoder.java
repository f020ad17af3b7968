package com.lanmelio.mizudroid.opuspack;

// The CELT-side copies of complexity and expected loss; Concentus takes them from EncoderControl.
public final class CeltEncoder
{
    public int complexity = 9;
    public int lossRate = 0;
}
