package com.lanmelio.mizudroid.sipstack;

// A-law for alaw mode 2, which counts its input in bytes.
public final class AlawByteConverter
{
    public static void convert(byte[] pcm, int length, byte[] out)
    {
        AudioConvert.linearToAlaw(pcm, length / 2, out);
    }
}
