package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;
import java.util.Iterator;
import java.util.List;

import com.lanmelio.mizudroid.opuspack.OpusCodec;

import org.xiph.speex.SpeexEncoder;

public final class AudioRecorder extends Thread {

    public AudioRecord audioRecord = null;
    public SipEndpoint endpoint = null;
    public List endpoints = null;
    /**
     * Volatile because other threads request the stop while run reads it.
     */
    public volatile boolean stopRequested = false;
    public SpeexEncoder speexEncoder = null;
    public RecorderHandler handler = null;
    public OpusCodec opusEncoder = null;
    public RecordListener recordListener = null;
    public g9main mainApp = null;
    public int codec2 = 0;
    public int counter = 0;
    public long dtmfDelayEnd = 0;
    public float sampleRate = 8000;
    public float configuredRate = 8000;
    public int channelCount=1;
    public SipEngine engine = null;
    public int codec = -101;

    public int frameCount = 1;
    public int frameSize = 320;
    public int bufferMode = 1;
    public int blockSize = 80;
    public int bitsPerPacket = 240;
    public boolean checkSkew = false;

    public int packetInterval = 20;
    public int sequence = 0;

    public int bufferCount = 0;
    public boolean payloadSet = false;

    public int endpointIndex = 0;
    public int recorderId = 0;

    public long lastCheckTime2 = 0;
    public boolean opening = false;
    public int reopenCount = 0;
    public int bytesPending = 0;
    public long readIoCount = 0;
    public long readIoTime = 0;
    public long lastEventTime = 0;
    public int audioSourceId = -1;
    public int audioSessionId = -1;
    public boolean firstRead = true;
    public int readErrorCount = 0;
    public final int minBufferSize;
    public int recordBufferSize;

    public final void log(int loglevel, String message)
    {
        SipEngine cur_parent = engine;
        if (cur_parent == null)
            return;
        // Levels 0 and 1 are always written. At a low trace level they are written without the
        // status suffix.
        if (loglevel <= 1 || loglevel <= cur_parent.traceLevel)
        {
            if (loglevel < 2 && cur_parent.traceLevel <= 5)
                cur_parent.writeLog(loglevel, message, false);
            else
                cur_parent.writeLog(loglevel, message + " [audiorecorder " + Integer.toString(recorderId) + " " + (opened ? "opened " : "closed ") + (stopRequested ? "terminated " : "") + ""+", codec: "+engine.getPayloadName(codec2)+"/"+engine.getCodecName(codec,0) + ", read: " + Long.toString(lastCheckTime2) + ", failed: " + Integer.toString(bytesPending) + "]", false);
        }
    }

    public final String getOpenedDeviceName()
    {
        String s = "";
        SipEngine cur_parent = this.engine;
        try
        {
            s = "A_" + Integer.toString(cur_parent.audioSourceMode) + "_" + audioSource;
        }
        catch (Throwable e)
        {
            cur_parent.logException(2, "audiorecorder.GetOpenedDeviceName", e);
            // On failure the last known device name is returned.
            return activeDevice;
        }
        return s;
    }

    public final void addFrame()
    {
        if (this.endpoint == null)
            return;
        // Both branches advance the timestamp by 160.
        if (checkSkew)
            this.endpoint.rtpSeed += 160;
        else
            this.endpoint.rtpSeed += 160;

        this.endpoint.lastSentTime = SystemClock.elapsedRealtime();
    }
    public long firstSendTime = 0;
    public long lastCloseTime = 0;

    public final void allocBuffers()
    {
        try
        {
            bufferSize = frameCount * frameSize;

            lastBytesRead = bufferSize;
            // The buffer size is twice the frame bytes plus 128, with a minimum of 3600. For
            // example, 2 frames of 320 bytes gives 1408, which is raised to 3600. 6 frames of 640
            // bytes gives 7808.
            allocSize = bufferSize*2+128;
            if (allocSize < 3600) allocSize = 3600;

            audioBuffer = new byte[allocSize];
            encodeBuffer = new byte[allocSize];
            outputBuffer = new byte[allocSize];

            bufferCount = 0;
        }
        catch (Throwable e)
        {
            engine.logException(3, "audiorecorder.InitRunner", e);
        }
    }

    public final void logReadInterval()
    {
        SipEngine cur_parent = this.engine;
        // These guards keep both divisions below from dividing by zero. The counters are reset at
        // the end whether or not the check ran, and even if it threw.
        if (lastCheckTime2 > 20 && firstSendTime!=0 && packetInterval>0)
        {
            try
            {
                if (readIoCount>0 && cur_parent.logLevel >= 5) log(5, "EVENT, stat packet read io avgtime: " + Long.toString(readIoTime / readIoCount));
                readIoCount = 0; readIoTime = 0;

                // from here on firstSendTime holds the elapsed time since the first send
                firstSendTime = SystemClock.elapsedRealtime() - firstSendTime;
                long eival = firstSendTime / packetInterval;
                cur_parent.recorderIntervalStat = " rival: " + Long.toString(firstSendTime / lastCheckTime2) + ", eival: " + Long.toString(packetInterval);
                // The read count must fall within 0.8 to 1.2 of the expected count. For example,
                // 10000 ms elapsed at a 20 ms packetInterval gives eival 500, so 417 to 625 reads
                // pass. Outside that range the endpoint is marked for an audio reopen.
                if (eival > 1.2 * lastCheckTime2 || eival < 0.8 * lastCheckTime2)
                {// > 1.2 or < 0.8
                    if (endpoint != null) endpoint.readIntervalBad = true;
                    if (endpoint != null) endpoint.audioReopenNeeded = true;
                    if (cur_parent.logLevel >= 3) log(3, "WARNING, stat packet read frame ival is " + Long.toString(firstSendTime / lastCheckTime2) +
                                                   " instead of " + Long.toString(packetInterval) + " (" + Integer.toString(frameCount) + "/" + Integer.toString(cur_parent.getFrameTime(codec))
                            + "/" + Integer.toString(bufferSize)+")");
                    // The CPU counters only move when there were more than 1000 reads.
                    // highCpuUsage stops rising at 18 and is clamped up from a negative value
                    // first. Both counters are persisted with saveSetting.
                    if (lastCheckTime2 > 1000 && cur_parent.highCpuUsage < 18)
                    {
                        if (cur_parent.highCpuUsage < 0) cur_parent.highCpuUsage = 0;
                        cur_parent.highCpuUsage++;
                        cur_parent.saveSetting("subshighcpuusage2", Integer.toString(cur_parent.highCpuUsage));
                    }
                    if (lastCheckTime2 > 1000 && cur_parent.highRecorderCpuUsage < 10)
                    {
                        cur_parent.highRecorderCpuUsage++;
                        cur_parent.saveSetting("subshighrecordercpuusage", Integer.toString(cur_parent.highRecorderCpuUsage));
                    }
                } else
                {
                    if (cur_parent.logLevel >= 5) log(5, "EVENT, stat packet read frame ival is " + Long.toString(firstSendTime / lastCheckTime2) +
                                                   ". precalc was: "+Long.toString(packetInterval)+" ("+ Integer.toString(frameCount) +"/"+Integer.toString(cur_parent.getFrameTime(codec))
                            + "/" + Integer.toString(bufferSize)+")");
                    if (lastCheckTime2 > 1000 && cur_parent.highRecorderCpuUsage > 0)
                    {
                        // A good interval lowers the recorder CPU counter by 5, floored at 0. A
                        // bad one raises it by 1, up to 10.
                        cur_parent.highRecorderCpuUsage -= 5;
                        if (cur_parent.highRecorderCpuUsage < 0) cur_parent.highRecorderCpuUsage = 0;
                        cur_parent.saveSetting("subshighrecordercpuusage", Integer.toString(cur_parent.highRecorderCpuUsage));
                    }
                }
            }
            catch (Throwable e)
            {
                cur_parent.logException(1, "audiorecorder.LogRIValStat", e);
            }
        }
        firstSendTime = 0;
        lastCheckTime2 = 0;
    }

    public final int encodeSpeex(SpeexEncoder coder, byte[] src, int srclen, byte[] dst)
    {
        int subrun = 1, i;
        try
        {
            // A single frame, or input no longer than one frame, takes the one-call path.
            // Otherwise each frameSize offset is passed separately, followed by one final b call.
            if (frameCount < 2 || srclen <= frameSize)
            {
                subrun = 2;
                coder.d(0, src, srclen);
                subrun = 3;
                return coder.b(dst);
            } else
            {
                // feed the encoder one frame at a time
                for (i = 0; i < srclen; i += frameSize)
                {
                    subrun = 6;
                    coder.d(i, src, frameSize);
                }
                subrun = 8;
                return coder.b(dst);
            }
        }
        catch (Throwable e)
        {
            engine.logException(3, "audiorecorder.SpeexEncode (" + Integer.toString(subrun) + ")", e);
        }
        // Any failure returns 0 bytes. The subrun step code identifies where the failure happened.
        return 0;
    }

    public byte[] audioBuffer = null;
    public byte[] encodeBuffer = null;
    public byte[] outputBuffer = null;
    public byte[] earlyMediaBuffer = null;

    public final void reopen(int reopencause)
    {
        try
        {
            reopenCount++;
            // Reopening stops after 20 attempts. The message is logged only on the 20th, not on
            // every later call.
            if (reopenCount >= 20)
            {
                if (reopenCount == 20)
                {
                    log(5, "ERROR,skipping reopen because too many");
                }
                return;
            }
            log(3, "EVENT,reopen audio recorder with samplerate " + Float.toString(sampleRate) + " old was " + Float.toString(configuredRate));
            // busy must be cleared on every return path, including the exception path. While it
            // stays true, changePayload skips reconfiguring.
            busy = true;
            opening = false;
            engine.recorderReady = false;
            lastEventTime = 0;

            // The RTP timestamp is advanced by one frame before the device is closed.
            addFrame();
            closeLine(false);
            System.gc();
            boolean opened2 = false;
            if (this.endpoint != null && this.endpoint.state >= 15)
            {
                log(5, "EVENT,ep terminated");
                busy = false;
                return;
            }

            if( audioRecord != null )
                SipEngine.sleepMs(1);
            // The device is tried up to 7 times, with a single 100 ms pause after the third
            // failure. Each attempt re-checks whether the endpoint reached a terminated state (15
            // or above).
            for (int i = 0; i < 7; i++)
            {
                opened2 = openDevice(i, reopencause, endpoint, true);
                if (opened2)
                {
                    allocBuffers();
                    break;
                } else if (this.endpoint != null && this.endpoint.state >= 15)
                {
                    log(5, "EVENT,ep terminated");
                    busy = false;
                    return;
                } else if (i == 2)
                    SipEngine.sleepMs(100);
            }
            if (this.endpoint != null && this.endpoint.state >= 15)
            {
                log(5, "EVENT,ep terminated");
                busy = false;
                return;
            }
            if (!opened2 && sampleRate > 9000)
            {
                log(4, "WARNING,reopen retry with narrowband");
                // A channel count of -20 marks the narrowband fallback. changePayload uses
                // channelCount <= 0 together with a rate under 9000 to keep 8000 Hz, so a wideband
                // payload does not undo this fallback.
                channelCount = -20;
                engine.recorderChannelCount = -20;
                sampleRate = 8000;
                for (int i = 0; i < 7; i++)
                {
                    opened2 = openDevice(i, reopencause, endpoint, true);
                    if (opened2)
                    {
                        allocBuffers();
                        break;
                    } else if (this.endpoint != null && this.endpoint.state >= 15)
                    {
                        log(5, "EVENT,ep terminated");
                        busy = false;
                        return;
                    } else if (i == 2)
                        SipEngine.sleepMs(100);
                }
            }
            lastEventTime = 0;
            busy = false;
        }
        catch (Throwable e)
        {
            engine.logException(2, "audiorecorder.ReOpen", e);
            busy = false;
        }
    }

    public final void changePayload(int c, int fromcode, boolean forceSet)
    {
        SipEngine cur_parent = this.engine;
        // Payloads outside 0..129 are rejected. Once a payload has been set, a change needs
        // forceSet or the engine's permission.
        if (c < 0 || c >= 130 || (payloadSet && codec2 >= 0 && !forceSet && !cur_parent.isPayloadChangeAllowed(c)))
        {
            if (cur_parent.logLevel >= 7) log(7, "EVENT,audio recorder change payload change B from " + Integer.toString(codec2) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            return;
        }
        // payloadSet is marked even when the payload is unchanged.
        payloadSet = true;
        if (codec2 == c && !forceSet)
        {
            if (cur_parent.logLevel >= 11) log(11, "EVENT,audio recorder change payload change A from " + Integer.toString(codec2) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            return;
        }
        try
        {
            if (cur_parent.logLevel >= 4) log(4, "EVENT,audio recorder change payload from " + Integer.toString(codec2) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            codec2 = c;
            if (opened && !busy && cur_parent.isActiveEndpoint(endpoint) && cur_parent.audioRecordMode > 1)
            {
            	float rate = cur_parent.getPayloadSampleRate(codec2, false);
            	if(rate>9000 && channelCount<=0 && sampleRate<9000) rate = 8000;
            	// On a sample rate change only codec2 is updated, and opening is flagged. codec
            	// and the framing fields keep their old values.
            	if (!SipEngine.sameRate(sampleRate, rate))
            	{
            		if (cur_parent.logLevel >= 4) log(4, "EVENT,audio recorder change sample with reopen rate from " + Float.toString(sampleRate) + " to " + Float.toString(rate));
            		opening = true; //nem lezarni, csak changeolni
            		return;
            	}
            }
            if (opened && !busy && cur_parent.audioRecordMode > 1)
            {
                int codec_own = cur_parent.payloadToCodec(codec2, true);
                if (codec_own != codec)
                {
                    log(4, "EVENT,audio recorder change codec to " + cur_parent.getCodecName(codec, 0) + " to " + cur_parent.getCodecName(codec_own, 0));

                    codec = codec_own;

                    // With a ptime-derived packetSamples that is a multiple of 160, frames per
                    // packet come from it. For example, 480 samples with a frameSize of 160 gives
                    // 3 frames. Anything outside 1..6 falls back to the codec default.
                    if( cur_parent.ptimeMode >0 && cur_parent.packetSamples > 0 && cur_parent.payloadToCodec(cur_parent.preferredPayload,false) == codec && cur_parent.packetSamples%160 == 0 ){
                        frameSize = cur_parent.getFrameSize(codec);
                        frameCount = 0;
                        if (cur_parent.packetSamples % frameSize == 0)
                            frameCount = cur_parent.packetSamples/frameSize;
                        if( frameCount < 1 || frameCount > 6 )
                            frameCount = cur_parent.getFramesPerPacket(codec);
                    }
                    else{
                        frameSize = cur_parent.getFrameSize(codec);
                        frameCount = cur_parent.getFramesPerPacket(codec);
                    }

                    switch (codec)
                    {
                        default:
                            bufferMode = 1;
                            break;
                        case -101:
                        case -102:
                        bufferMode = 20;
                        break;
                        case -1010:
                        case -1011:
                        case -1012:
                        case -1013:
                        case -109:
                            bufferMode = 3;
                            break;
                    }

                    blockSize = cur_parent.getBlockSize(codec);
                    packetInterval = frameCount * cur_parent.getFrameTime(codec);
                    bitsPerPacket = frameCount * 8 * cur_parent.getFrameBytes(codec);
                    checkSkew = true;
                    // A configured packetBytes of at least 10 overrides the framing. For example,
                    // 40 bytes with 10-byte frames gives frameCount 4 and bitsPerPacket 320. The
                    // fallback chain ends at 2 frames.
                    if (cur_parent.packetBytes >= 10 && codec > -109)
                    {
                        bitsPerPacket = cur_parent.packetBytes * 8;
                        frameCount = cur_parent.packetBytes / cur_parent.getFrameBytes(codec);
                        if (frameCount < 1 || frameCount > 6)
                        {
                            frameCount = cur_parent.getFramesPerPacket(codec);
                            if (frameCount < 1 || frameCount > 6)
                            {
                                frameCount = 2;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            cur_parent.logException(3, "audiorecorder.SetPayload ", e);
        }
    }

    public int bufferSize = 640;
    public int allocSize = 3600;
    public int lastBytesRead = bufferSize;

    public final void assignEndpoint(SipEndpoint ep)
    {
        try
        {
            if (ep != null)
            {
                // An active endpoint that is not on hold is taken directly. Otherwise a best
                // endpoint is searched for only when none is assigned or ep is out of range. A
                // null ep is ignored.
                if (ep.state < 15 && ep.state >= 7 && !ep.isOnHold())
                {
                    assignEndpoint2(ep);
                    return;
                }
                if (endpoint == null || ep.state >= 15 || ep.state < 7)
                {
                    assignToBestEp(null);
                }
            }
        }
        catch (Throwable e)
        {
            engine.logException(3, "audiorecorder.AssignEp ", e);
        }
    }

    public boolean opened = false;
    public final void closeLine(boolean stoprequested)
    {
        try
        {
            // This blocks overlapping calls while a close is still running. lastCloseTime is reset
            // to 0 on every exit, so a later close is not delayed.
            if (lastCloseTime!=0 && SystemClock.elapsedRealtime() - lastCloseTime < 4000) {
                return;
            }
            lastCloseTime = SystemClock.elapsedRealtime();
            opened = false;
            boolean closed2 = true;
            if (stoprequested)
            {
                // While more than two players are active, the stop request is dropped and the
                // close proceeds without it.
                if (engine.playingCount > 2)
                    stoprequested = false;  //abandon, vagy delayelve

            }
                if (audioRecord != null && engine != null && engine.asyncAudioClose)
                {
                    AsyncTaskThread task = new AsyncTaskThread(engine);
                    task.taskType = 16;
                    task.payload = this;
                    task.playback = stoprequested;
                    task.start();
                    // The async close waits 500 ms while the app is active and up to 2200 ms
                    // otherwise.
                    if (engine.appActive) //app hallgat
                        task.waitWithTimeout(500);
                    else
                        task.waitWithTimeout(2200); //mas ag statuszban hallgat
                } else {
                    closeDevice();
                    // closed2 only decides whether the finish event is logged.
                    closed2 = false;
                }
            if (this.endpoint != null && this.endpoint.audioSink != null)
            {
                this.endpoint.audioSink = null;
                closed2 = true;
            }
            if (this.endpoint != null && this.endpoint.echoCanceller != null)
            {
                try
                {
                    // Release failures are ignored so that the reference is still cleared below.
                    this.endpoint.echoCanceller.release();
                }
                catch (Throwable e)
                {
                }
                this.endpoint.echoCanceller = null;
                closed2 = true;
            }
            opened = false;
            if (closed2) {
                log(5, "EVENT,audiorecorder closeline finished");
            }
        }
        catch (Throwable e)
        {
            if (this.engine != null) this.engine.logException(2, "audiorecorder.CloseLine", e);
        }
        lastCloseTime = 0;
    }

    public boolean busy = false;
    public String activeDevice = ""
    ,audioSource = "";
    public int emptyReadCount = 0;
    public long packetCount = 0;

    public final void rtpReceive(byte[] src, int frames, int rtpPos, boolean mark)
    {
        // step code reported when an exception is logged
        int log=1;
        try {
            if( this.stopRequested )
                return;
            // Outside multi-endpoint mode, media recorded before mediaState 4 is dropped while the
            // endpoint is in states 7 to 11.
            if (this.engine.mediaState < 4 && this.engine.multiEndpointMode < 3 && endpoint!=null && endpoint.state < 12 && endpoint.state >= 7) {
                if (engine.traceLevel >= 12) log(12,"EVENT, ignore early media "+Integer.toString(engine.mediaState)+"/"+Integer.toString(engine.multiEndpointMode)+"/"+Integer.toString(endpoint==null?-1:endpoint.state));
                return;
            }
            log=10;
            // In latency test mode the packet payload is overwritten at rtpPos with the sequence
            // number and the send time.
            if(engine.latencyTestMode>0 && endpoint != null && endpoint.transportType == 1 && endpoint.state>=13 && frames > 0 && rtpPos > 0) {
                log=11;
                // stamp sequence number and send time into the packet
                byte[] buf = SipEngine.toBytes(Integer.toString(++sequence)+","+Long.toString(SystemClock.elapsedRealtime())+",");
                System.arraycopy(buf, 0, src, rtpPos, buf.length );
            }
            ++packetCount;
            // The shared copy buffer only grows, to at least allocSize or the frame length.
            if( earlyMediaBuffer == null || earlyMediaBuffer.length < frames )
            {
                log=12;
                int allocSize2 = frames >= allocSize?frames:allocSize;
                earlyMediaBuffer = new byte[allocSize2];
            }
            boolean cur_thisendp_processed = false, processed = false;
            if (engine.multiEndpointMode >= 3) {
                log=13;
                Iterator iterator = endpoints.iterator();
                log=14;
                while (iterator.hasNext()) {
                    log=141;
                    SipEndpoint cur_endpoint = (SipEndpoint) iterator.next();
                    log=142;
                    // This remembers that the main endpoint was already handled in the loop, so it
                    // is not sent twice below.
                    if( cur_endpoint == endpoint )
                        cur_thisendp_processed = true;
                    // Only endpoints in states 10 to 14 receive audio. With mediaState below 3,
                    // states under 12 are skipped as well.
                    if (cur_endpoint == null || cur_endpoint.state >= 15 || cur_endpoint.state < 10)
                        continue;
                    if (engine.mediaState < 3 && cur_endpoint.state < 12) {
                        if (engine.logLevel >= 9)
                            log(9,"EVENT, recorded early media a "+Integer.toString(engine.mediaState)+" "+Integer.toString(cur_endpoint.state));
                        continue;
                    }
                    log=143;
                    // Every send starts from a fresh copy of src rather than the previous
                    // endpoint's buffer.
                    System.arraycopy(src, 0, earlyMediaBuffer, 0, frames);
                    log=144;
                    // sendRtp is evaluated before the OR, so every eligible endpoint is sent to
                    // even after one succeeds.
                    processed = cur_endpoint.sendRtp(this.engine.getTimestamp(),3, earlyMediaBuffer, frames, rtpPos, null, mark) || processed;
                }
            }
            if(!cur_thisendp_processed) {
                log=14;
                if (endpoint != null && endpoint.state < 15 && endpoint.state >= 10) {
                    if (engine.mediaState < 3 && endpoint.state < 12) {
                        if (engine.logLevel >= 9)
                            log(9,"EVENT, recorded early media c "+Integer.toString(engine.mediaState)+" "+Integer.toString(endpoint.state));
                    } else {
                        log=15;
                        System.arraycopy(src, 0, earlyMediaBuffer, 0, frames);
                        processed = endpoint.sendRtp(this.engine.getTimestamp(),3, earlyMediaBuffer, frames, rtpPos,null, mark) || processed;
                    }
                }
            }
            if( processed )
                return;
            if( engine.traceLevel >= 12 ) log(12,"EVENT, ignore media B "+Integer.toString(engine.mediaState)+"/"+Integer.toString(engine.multiEndpointMode)+"/"+Integer.toString(endpoint==null?-1:endpoint.state));
        } catch (Throwable e) {
            engine.logException(3,"audiorecorder.RTPReceive "+Integer.toString(log), e);
        }
    }
}
