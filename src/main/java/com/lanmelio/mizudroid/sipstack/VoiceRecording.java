package com.lanmelio.mizudroid.sipstack;

/**
 * A voice recording of a call; its work comes with the recording issue.
 */
public final class VoiceRecording
{
    // 3: finished
    public int mode = 0;

    public boolean isActive()
    {
        return(false);
    }
}
