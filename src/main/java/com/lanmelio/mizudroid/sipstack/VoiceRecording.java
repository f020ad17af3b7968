package com.lanmelio.mizudroid.sipstack;

import java.io.RandomAccessFile;

/**
 * A voice recording of a call: 16-bit mono PCM in a WAV file, its header written when it ends.
 */
public final class VoiceRecording
{
    // 3: finished
    public int mode = 0;
    public String path = "";
    // what happens when it ends: 0 kept, 1 kept and queued for RecFiles_Upload, 2 uploaded and removed
    public int uploadMode = 0;
    // the call recorded; its names fill the upload url's tokens
    public SipEndpoint endpoint = null;
    private RandomAccessFile out = null;
    private int rate = 0;
    private int dataBytes = 0;
    // received audio at the file's rate, waiting to be mixed into the next sent blocks
    private byte[] far = new byte[0];
    private int farBytes = 0;

    public boolean isActive()
    {
        return(this.out != null);
    }

    public synchronized boolean start(String path)
    {
        try
        {
            this.out = new RandomAccessFile(path, "rw");
            this.out.setLength(0);
            this.out.write(new byte[44]);
            this.path = path;
            this.rate = 0;
            this.dataBytes = 0;
            this.farBytes = 0;
            this.mode = 1;
            return(true);
        }
        catch (Throwable e)
        {
            this.out = null;
            return(false);
        }
    }

    // The first block fixes the file's rate; later blocks at another rate are resampled to it.
    public synchronized void write(byte[] data, int length, int rate)
    {
        if (this.out == null || length < 1) return;
        try
        {
            if (this.rate == 0) this.rate = rate;
            if (rate != this.rate)
            {
                byte[] buf = new byte[length * this.rate / rate + 4];
                length = SipEngine.resample(data, 0, length, buf, rate, this.rate);
                data = buf;
            }
            // a copy, as the sent block itself goes on to the encoder
            int n = Math.min(length, this.farBytes) & ~1;
            if (n > 0) data = java.util.Arrays.copyOf(data, length);
            for (int i = 0; i < n; i += 2) SampleIo.writeSample(Math.max(-32768, Math.min(32767, SampleIo.readSample(i, data) + SampleIo.readSample(i, this.far))), data, i);
            System.arraycopy(this.far, n, this.far, 0, this.farBytes - n);
            this.farBytes -= n;
            this.out.write(data, 0, length);
            this.dataBytes += length;
        }
        catch (Throwable e)
        {
            SipEngine.logError("VoiceRecording write", e);
        }
    }

    // Received audio of the call, mixed into the sent blocks that follow; it waits at most a second and
    // only once the sent audio has fixed the file's rate.
    public synchronized void mix(byte[] data, int length, int rate)
    {
        if (this.out == null || this.rate == 0 || length < 1) return;
        if (rate != this.rate)
        {
            byte[] buf = new byte[length * this.rate / rate + 4];
            length = SipEngine.resample(data, 0, length, buf, rate, this.rate);
            data = buf;
        }
        if (this.far.length < this.rate * 2) this.far = new byte[this.rate * 2];
        if (this.farBytes + length > this.far.length) this.farBytes = 0;
        System.arraycopy(data, 0, this.far, this.farBytes, length);
        this.farBytes += length;
    }

    // Writes the RIFF header over the placeholder and closes the file.
    public synchronized boolean stop()
    {
        if (this.out == null) return(false);
        try
        {
            int r = this.rate > 0 ? this.rate : 8000;
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + this.dataBytes).put("WAVE".getBytes());
            h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(r).putInt(r * 2).putShort((short) 2).putShort((short) 16);
            h.put("data".getBytes()).putInt(this.dataBytes);
            this.out.seek(0);
            this.out.write(h.array());
            this.out.close();
        }
        catch (Throwable e)
        {
            SipEngine.logError("VoiceRecording stop", e);
        }
        this.out = null;
        this.mode = 3;
        return(true);
    }
}
