package com.lanmelio.mizudroid.sipstack;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * The echo canceller of a line. The echo itself is removed by the platform's
 * AcousticEchoCanceler, which the recorder attaches to its AudioRecord session when it opens; the
 * captured blocks pass through here unchanged.
 */
public final class AEC
{
    public SipEndpoint endpoint;
    public String name;
    public float sampleRate = 0;
    public boolean running = false;

    public AEC(SipEndpoint endpoint, String name)
    {
        this.endpoint = endpoint;
        this.name = name;
    }

    // Returns 1 when the platform canceller exists, 0 to have echo cancellation turned off.
    public int init(int mode, int aec, int denoise, int agc, int noiseSuppression, float gain, int rate, int frameBytes)
    {
        return(AcousticEchoCanceler.isAvailable() ? 1 : 0);
    }

    public void start()
    {
        this.running = true;
    }

    // Returns the bytes to send on: all of them.
    public int process(int length, byte[] buffer)
    {
        return(length);
    }

    public void release()
    {
        this.running = false;
    }
}
