package com.lanmelio.mizudroid.sipstack;

/**
 * 16-bit little-endian PCM samples in byte buffers.
 */
public final class SampleIo
{
    public static int readSample(int offset, byte[] buffer)
    {
        return((buffer[offset + 1] << 8) | (buffer[offset] & 0xff));
    }

    public static void writeSample(int value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    // Swaps count samples to big-endian order, as mix format 5 stores them.
    public static void transformSamples(int count, byte[] buffer)
    {
        for (int i = 0; i < count * 2; i += 2)
        {
            byte b = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = b;
        }
    }
}
