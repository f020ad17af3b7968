/*
 * Converts between 16-bit little-endian PCM byte arrays and one-byte G.711 codes. The array
 * methods read and write samples through sample and putSample, two bytes each, and hand each one
 * to the per-sample converters. The encoders clip the magnitude, find its segment and keep four
 * mantissa bits; the decoders rebuild the magnitude from those bits.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * G.711 mu-law and A-law conversion of 16-bit little-endian PCM, as in ITU-T G.711.
 */
public final class AudioConvert
{
    private static int sample(byte[] pcm, int i)
    {
        // Low byte first; the short cast keeps the sign, so bytes 0x00 then 0x80 give -32768.
        return((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
    }

    private static void putSample(int value, byte[] pcm, int i)
    {
        pcm[2 * i] = (byte) value;
        pcm[2 * i + 1] = (byte) (value >> 8);
    }

    // The segment of a magnitude: the position of its highest bit above the first step.
    private static int segment(int value, int first)
    {
        // Counts the doublings of first that the value passes, up to 8: with 65 and 0x40 it passes
        // 63 but not 127, so 1.
        int seg = 0;
        while (seg < 8 && value > (first << seg) - 1) seg++;
        return(seg);
    }

    public static int linearToUlaw(int pcm)
    {
        int mask = 0xff;
        pcm >>= 2;
        if (pcm < 0)
        {
            pcm = -pcm;
            // Codes go out bit-inverted, and a negative keeps its sign bit clear.
            mask = 0x7f;
        }
        if (pcm > 8159) pcm = 8159;
        pcm += 0x21;
        int seg = AudioConvert.segment(pcm, 0x40);
        if (seg >= 8) return(0x7f ^ mask);
        // Silence traces as 0, biased to 33, segment 0, mantissa 0, so 0xff after the mask.
        return((((seg << 4) | ((pcm >> (seg + 1)) & 0xf)) ^ mask) & 0xff);
    }

    public static int linearToAlaw(int pcm)
    {
        int mask = 0xd5;
        pcm >>= 3;
        if (pcm < 0)
        {
            // A-law takes the one's complement of a negative, and its mask leaves the sign bit
            // clear.
            pcm = -pcm - 1;
            mask = 0x55;
        }
        int seg = AudioConvert.segment(pcm, 0x20);
        if (seg >= 8) return(0x7f ^ mask);
        int aval = seg << 4;
        // Segments 0 and 1 share one step size, so both shift by 1.
        aval |= seg < 2 ? (pcm >> 1) & 0xf : (pcm >> seg) & 0xf;
        return((aval ^ mask) & 0xff);
    }

    public static int ulawToLinear(int u)
    {
        u = ~u;
        // Adds the bias back before the segment shift and then takes it off; 0xff decodes to 0.
        int t = (((u & 0xf) << 3) + 0x84) << ((u & 0x70) >> 4);
        return((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    public static int alawToLinear(int a)
    {
        a ^= 0x55;
        int t = (a & 0xf) << 4;
        int seg = (a & 0x70) >> 4;
        // Segment 0 adds half a step; the others also add the implied leading bit 0x100.
        if (seg == 0) t += 8;
        else t = (t + 0x108) << (seg - 1);
        return((a & 0x80) != 0 ? t : -t);
    }

    // count samples of pcm to count bytes of out
    public static void linearToUlaw(byte[] pcm, int count, byte[] out)
    {
        for (int i = 0; i < count; i++) out[i] = (byte) AudioConvert.linearToUlaw(AudioConvert.sample(pcm, i));
    }

    public static void linearToAlaw(byte[] pcm, int count, byte[] out)
    {
        for (int i = 0; i < count; i++) out[i] = (byte) AudioConvert.linearToAlaw(AudioConvert.sample(pcm, i));
    }

    // Payloads without an encoder of their own go out as PCMU, the first static payload.
    public static void encodeDefault(byte[] pcm, int count, byte[] out)
    {
        AudioConvert.linearToUlaw(pcm, count, out);
    }

    public static void ulawToLinear(byte[] in, int count, byte[] pcm)
    {
        // The mask reads each code as 0 to 255.
        for (int i = 0; i < count; i++) AudioConvert.putSample(AudioConvert.ulawToLinear(in[i] & 0xff), pcm, i);
    }

    public static void alawToLinear(byte[] in, int count, byte[] pcm)
    {
        for (int i = 0; i < count; i++) AudioConvert.putSample(AudioConvert.alawToLinear(in[i] & 0xff), pcm, i);
    }
}
