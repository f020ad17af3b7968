package com.lanmelio.mizudroid.sipstack;

// A-law for alaw mode 1; the same G.711 table as the default path.
public final class AlawConverter
{
    public static void encode(byte[] pcm, int count, byte[] out)
    {
        AudioConvert.linearToAlaw(pcm, count, out);
    }
}
