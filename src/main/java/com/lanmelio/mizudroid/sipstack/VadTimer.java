package com.lanmelio.mizudroid.sipstack;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timer for the voice activity detector: remaining is the interval once started, and
 * goes back to 0 when it has passed.
 */
public final class VadTimer
{
    private static final Timer timer = new Timer("VadTimer", true);

    public final SipEngine engine;
    public final long interval;
    public final String name;
    public volatile long remaining = 0;

    public VadTimer(SipEngine engine, long interval, String name)
    {
        this.engine = engine;
        this.interval = interval;
        this.name = name;
    }

    public void start()
    {
        this.remaining = this.interval;
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                remaining = 0;
            }
        }, this.interval);
    }
}
