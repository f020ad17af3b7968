package com.lanmelio.mizudroid.sipstack;

/**
 * One RTP media stream of a call.
 */
public final class MediaStream
{
    // the audio level last measured on the stream
    public int level = 0;
}
