package com.lanmelio.mizudroid.sipstack;

/**
 * The recorder's voice-ducking session: lastTime is 0 while no ducking period runs.
 */
public final class AudioSession
{
    public SipEngine engine;
    public long id;
    public String name;
    public long lastTime = 0;

    public AudioSession(SipEngine engine, long id, String name)
    {
        this.engine = engine;
        this.id = id;
        this.name = name;
    }

    public void reset()
    {
        this.lastTime = 0;
    }
}
