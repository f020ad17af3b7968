package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

public final class AudioRecorder extends Thread
{
    public boolean opened=false;
    public AudioRecord audioRecord = null;
    public SipEndpoint endpoint = null;
    public volatile boolean stopRequested=false;
    public AudioSink2 handler = null;
    public OpusCodec opusCodec = null;
    public OpusCodec codecD = null;
    public gsmnative gsmCodec = null;
    public AudioSink audioProcessor = null;
    public IlbcCodec ilbcCodec = null;
    public int counter =0;
    public float sampleRate=8000.0F;
    public int channelCount=1;
    public SipEngine engine=null;
    public int packetInterval=20;
    public long lastCheckTime=0;
    public int endpointIndex=0;
    public long totalFrames=0;
    public long firstPacketTime=0; //statisztikahoz
    public long intervalFrames=0;
    public long intervalStartTime=0;
    public long lastCloseTime=0;
    public boolean reopenedOnZeroRead=false;
    public boolean failed=false;
    public int openStage=0;
    public SipEndpoint pendingEndpoint=null;
    public int minRate=0;
    public int lastRate=999,lastBits=999;
    public long pausedAt=0;
    public int hangoverCount=0;
    public long lastReadTime=0;
    public int emptyReadCount=0;
    public int zeroReadTotal=0;
    public int recorderState=0;
    public int bufOffset=0;
    public int stage=0;
    public int bufferSize=640;
    public int allocSize=3600;
    public int lastBytesRead=640;
    public byte[] audioBuffer = null;
    public long openTime=0;
    public long frameCount=0;
    public long readIoCount=0;
    public long readIoTime=0;
    public long readStartTime=0;
    public long lastLoopTime=0;
    public long lastReadDurationMs=0;
    public int lastReadBytes=0;
    public long firstSendTime=0;
    public long sendFrameCount=0;
    public int gotErrCbTime=0;
    public boolean logOnceCache=true;
    public int bytesRead=0;
    public final int blockSize2;
    public int frameSize2;



    /**
     * Runs one pass of the recording loop and sends at most one frame. It returns false only when
     * a stop was requested, queueing a frame failed, or handleReadError declined to continue;
     * every other path returns true, often after a short sleep.
     */
    public final boolean recordAudio(){
        // The value of step at the moment of failure is put into the error label passed to
        // handleReadError, so each stage of the method is marked by its own number.
        int step = 100001;
        try
        {
            if (stopRequested) return false;

            stage = 4205;

            if (engine.logLevel>=11) log(11, "EVENT, try to record audio packet");

            // At this point bytesRead still holds the size of the previous frame. The limit checks
            // therefore ask whether one more frame of that size fits, for example memCounter 3000
            // plus 640 is below a memLimit of 4000.
            if (engine.audioState == 0 || engine.audioState == 1) {
                step = 100002;
                // nothing to send unless a memory playback or a blocked endpoint playback is pending
                if (!((engine.playMode == 2 && engine.memEndpoint != null && (engine.memEndpointId < 1 || (endpoint!=null && endpoint.counter == engine.memEndpointId)))
                        || (engine.memEndpoint != null && engine.playMode > 1 && engine.memCounter + bytesRead < engine.memLimit && engine.memLimit>0)
                        || (endpoint != null && endpoint.blockplay!=null && endpoint.recordMode > 1 && endpoint.memBytes+bytesRead < endpoint.endpointMemId && endpoint.endpointMemId>0 && endpoint.state<15))) {

                    stage = 3;

                    if (engine.logLevel>=9) log(5, "EVENT, record audio packet ret 0");

                    // Sleeping 100 ms keeps this idle path from spinning while nothing is queued
                    // for sending.
                    SipEngine.pause(100L);
                    return true;
                }
            }

            // A pause lasts at most 60 s from pausedAt. A pausedAt in the future, where the
            // difference is negative, also ends the pause. pausedAt is not cleared here.
            if (pausedAt != 0 && SipEngine.nowMs()-pausedAt < 60000 && SipEngine.nowMs()-pausedAt >=0) {
                step = 100003;
                stage = 4201;
                SipEngine.pause(1);
                return true;
            }

            // A deferred open is done on this thread. openStage becomes 2 while the open runs, 3
            // on success and 4 on failure, so it is attempted only once per request.
            if (openStage == 1) {
                step = 100004;
                stage = 4;
                openStage = 2;
                if (openInner(minRate,lastRate,lastBits,pendingEndpoint)) {
                    failed = false;
                    openStage = 3;
                } else {
                    failed = true;
                    openStage = 4;
                }
            }

            // hangoverCount 0 requires an opened device. With 1 or 2 the device is read when it is
            // open. Above 2, or when it is not open, the else branch paces and sends silence.
            if (hangoverCount<=2 && (opened || hangoverCount<=0)) {

                if (opened) {
                    if (!engine.isEndpointReady(endpoint) && hangoverCount<1 && engine.playMode<1 && (endpoint==null || endpoint.recordMode<1)) {
                        // logOnceCache is shared by several wait messages and is not reset in this
                        // method, so only the first of them is ever logged.
                        if (logOnceCache){
                            logOnceCache=false;
                            log(5, "EVENT, audio recording skip at useaudiodevicerecord false "+SipEngine.formatInt(hangoverCount));
                        }
                        stage = 5;
                        Thread.sleep(0, 1);
                        return true;
                    }
                } else {
                    step = 100006;
                    stage = 6;

                    if (logOnceCache){
                        logOnceCache=false;
                        if (engine.logLevel>=5) log(5, "EVENT, audio recording run wait for open. opened: "+SipEngine.formatBool(opened) + ", supressed: "+SipEngine.formatBool(false));
                    } else {
                        if (engine.logLevel>=9) log(9, "EVENT, audio recording run wait for open x. opened: "+SipEngine.formatBool(opened) + ", supressed: "+SipEngine.formatBool(false));
                    }

                    Thread.sleep(0, 1);
                    return true;
                }
            } else {
                step = 100005;
                // pace the frames when sending without an opened device
                if ((frameCount>=12 && hangoverCount<=1) || frameCount >= (SipEngine.nowMs() - openTime) / packetInterval) {
                    if (hangoverCount==1 && frameCount<500 && engine.recordGapMs!=0 && SipEngine.nowMs() - lastCheckTime>=engine.recordGapMs)
                        frameCount++;
                    else {
                        if (engine.playMode <= 0 && (endpoint==null || endpoint.recordMode <= 0)) {
                            if (logOnceCache){
                                logOnceCache=false;
                                log(5, "EVENT, audio recording run wait for sendrtpifopenfail "+SipEngine.formatInt(hangoverCount));
                            }

                            stage = 5;
                            Thread.sleep(0, 1);
                            return true;
                        }
                        frameCount++;
                    }
                }
                else frameCount++;
                lastCheckTime = SipEngine.nowMs();
            }

            stage = 10;
            step = 100008;
            // Switching to mode 3 under playLock resets firstSendTime and sendFrameCount, so the
            // pacing timeline starts again at the first playback frame.
            if (engine.playMode != 3 && (endpoint==null || endpoint.recordMode != 3)) {
                step = 100009;
                if (engine.playMode == 2 && engine.memEndpoint != null && (engine.memEndpointId < 1 || (endpoint!=null && endpoint.counter == engine.memEndpointId))) {

                    log(5, "EVENT, voice playback to remote started from mem "+ SipEngine.formatCount(engine.memLimit));
                    synchronized (engine.playLock){
                        firstSendTime=0;
                        sendFrameCount=0;
                        engine.playMode = 3;
                        engine.memCounter = 0;
                    }
                }
                else if (endpoint!=null && endpoint.recordMode == 2 && endpoint.blockplay!=null && endpoint.state < 15) {

                    logEvent(5, "EVENT, voice playback to remote started from ep mem "+ SipEngine.formatCount(endpoint.endpointMemId));
                    synchronized (engine.playLock){
                        firstSendTime=0;
                        sendFrameCount=0;
                        endpoint.recordMode = 3;
                        endpoint.memBytes = 0;
                    }

                }

                // While streaming a playback, the echo canceller is released. The null check is
                // repeated inside aecLock so the canceller is released at most once, even if it
                // was cleared between the two checks.
                if (endpoint!=null && (engine.playMode == 3 || (endpoint.recordMode == 3 && endpoint.state < 15))) {
                    step = 100010;
                    if (endpoint.echoCanceller!=null) {
                        if (engine.debugLevel>=4) log(4,"EVENT, destroying playside aec on stream on voice playback streaming");
                        synchronized (engine.aecLock) {
                            if (endpoint.echoCanceller!=null){
                                try { endpoint.echoCanceller.release(); } catch (Throwable e) { }
                                endpoint.echoCanceller = null;
                            }
                        }
                    }

                    if (endpoint.transport!=null) {
                        step = 100011;
                        endpoint.transport = null;
                    }
                }
            }

            stage = 4206;
            step = 100012;

            if (!opened && hangoverCount<1) {
                stage = 11;
                step = 100013;
                Thread.sleep(0,1);
                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run wait for sendrtpifopenfailB "+SipEngine.formatInt(hangoverCount));
                }
                return true;
            }

            // For 4 s after lastCloseTime, nothing is read or sent.
            if (lastCloseTime != 0 && SipEngine.nowMs()-lastCloseTime < 4000){
                stage = 12;
                Thread.sleep(0,1);
                return true;
            }

            // Silence path: a full zeroed frame is sent. Resetting bufOffset drops any partial
            // device read.
            if (hangoverCount>2 || (!opened && hangoverCount>0) || !engine.isEndpointReady(endpoint)) {
                // no device data: send silence frames
                stage = 13;
                lastBytesRead = bytesRead = bufferSize;
                bufOffset = 0;
                for (int i=0; i<bytesRead; i++) audioBuffer[i]=0;

                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run sendrtpifopenfail "+SipEngine.formatInt(hangoverCount) +" with ival: "+packetInterval);
                }

                endpointIndex++;

                // Frames are timed against the first sent frame rather than the previous loop, so
                // sleep jitter does not add up. With 50 frames at 20 ms, 1000 ms is expected; if
                // 980 ms have passed, the sleep is 20 ms. A drift beyond 1600 ms either way
                // restarts the timeline.
                if (!engine.isEndpointReady(endpoint) && (engine.endpointCount>=3 || engine.memEndpoint!=null || engine.playMode>0 || endpoint!=null && (endpoint.recordMode>0 || endpoint.blockplay!=null))) {
                    // keep the frames on the timeline relative to the first sent frame
                    sendFrameCount++;
                    if (firstSendTime == 0){
                        firstSendTime = SipEngine.nowMs();
                        sendFrameCount=1;
                        // delta is what remains of the interval since the last loop. A value over
                        // 1000 means the clock went backwards, so a full interval is slept
                        // instead.
                        long delta = packetInterval - (SipEngine.nowMs() - lastLoopTime);
                        if (delta>1000)
                            Thread.sleep(packetInterval, 0);
                        else if (delta>0)
                            Thread.sleep(delta, 0);
                        else
                            Thread.sleep(packetInterval, 0);
                    } else {
                        long rtpendtime =  (SipEngine.nowMs() - firstSendTime);
                        long expectedtime = (sendFrameCount) * packetInterval;
                        long timediff = expectedtime - rtpendtime;
                        if (timediff >=-1600 && timediff <=1600 ){
                            if (timediff>0)
                                Thread.sleep(timediff, 0);
                            else
                                Thread.sleep(0, 1);
                        }
                        else {
                            firstSendTime = SipEngine.nowMs();
                            sendFrameCount=1;
                            long delta = packetInterval - (SipEngine.nowMs() - lastLoopTime);
                            if (delta>1000)
                                Thread.sleep(packetInterval, 0);
                            else if (delta>0)
                                Thread.sleep(delta, 0);
                            else
                                Thread.sleep(packetInterval, 0);
                        }
                    }

                } else {
                    // When already behind schedule, meaning delta is 0 or less, this branch does
                    // not sleep and sends at once.
                    long delta = packetInterval - (SipEngine.nowMs() - lastLoopTime);
                    if (delta>1000)
                        Thread.sleep(packetInterval, 0);
                    else if (delta>0)
                        Thread.sleep(delta, 0);
                }
            } else {
                stage = 14;
                step = 100014;
                readStartTime = SipEngine.nowMs();

                stage = 15;
                // READ_BLOCKING exists only from API 23. Older levels use the three-argument
                // overload.
                if (SipEngine.sdkInt>=23 ){
                    // Only the bytes missing after bufOffset are requested, so partial reads add
                    // up to exactly one frame of bufferSize.
                    bytesRead = audioRecord.read(audioBuffer, bufOffset, bufferSize-bufOffset, AudioRecord.READ_BLOCKING); //csak api23>=
                } else bytesRead = audioRecord.read(audioBuffer, bufOffset, bufferSize-bufOffset);

                stage = 16;
                step = 100015;
                // Read timing is collected only at debug level 5 or higher. The slow-read warning
                // is skipped on the first pass.
                if (engine.debugLevel>=5) {
                    lastReadDurationMs = SipEngine.nowMs() - readStartTime;
                    if (endpointIndex>1 && lastReadDurationMs > 800) {
                        log(3, "WARNING, audio read io send took "+SipEngine.formatInt(lastReadDurationMs)+" msec for "+SipEngine.formatCount(bytesRead)+" bytes ("+SipEngine.formatInt(readIoCount)+" "+SipEngine.formatInt(readIoTime)+" "+SipEngine.formatCount(bufOffset)+" "+SipEngine.formatCount(bufferSize)+")");
                    }
                    readIoCount++;
                    readIoTime += readStartTime;
                }
                lastBytesRead = bytesRead;

                // The read can block, so stop and pause are checked again before the result is
                // used.
                if (stopRequested) return false;

                if (pausedAt != 0 && SipEngine.nowMs()-pausedAt < 60000 && SipEngine.nowMs()-pausedAt >=0 ) {
                    stage = 4202;
                    SipEngine.pause(1);
                    return true;
                }

                endpointIndex++;

                if (engine.debugLevel>=5) {
                    if (endpointIndex < 6)
                        log(5, "EVENT, first audio read "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    else if (lastReadBytes != bytesRead && bytesRead>0 && lastReadBytes>0)
                        log(5, "EVENT, audio read "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    else if (engine.debugLevel>=9) log(5, "EVENT, audio read cont "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                }
                if (bytesRead > 0) {
                    lastReadBytes = bytesRead;
                    engine.recordedFrames++;
                }
            }

            stage = 17;
            step = 100016;
            lastLoopTime = SipEngine.nowMs();
            // failures while handling the read result are reported as step 4
            step = 4;

            // Negative results from AudioRecord.read are error codes, and 0 means no data. Both go
            // to the failure branch.
            if (bytesRead >= 1 && (opened || hangoverCount > 0) ){
                if (bytesRead>0 && engine.debugLevel>=12) log(5, "EVENT, audio recording read succ "+SipEngine.formatCount(bytesRead));

                // Partial frame: it is kept and the pass returns without sending. For example,
                // with bufferSize 640, a read of 200 bytes sets bufOffset to 200, and the next
                // read asks for 440 bytes.
                if (bufOffset+bytesRead < bufferSize) {
                    stage = 19;
                    if (engine.debugLevel>=5) log(5, "EVENT, not enough rec data available."+SipEngine.formatCount(bufOffset)+" "+SipEngine.formatCount(bytesRead)+" "+SipEngine.formatCount(bufferSize));
                    bufOffset+=bytesRead;
                    // The backoff grows with emptyReadCount: a minimal sleep above 3, plus 1 ms
                    // above 64, plus another 1 ms above 128.
                    if (emptyReadCount > 3 && !stopRequested) {
                        Thread.sleep(0,1);
                        if (emptyReadCount > 64) {
                            Thread.sleep(1,1);
                            if (emptyReadCount > 128) {
                                Thread.sleep(1,1);
                            }
                        }
                    }

                    return true;
                }

                // append the previously buffered partial read
                if (bufOffset > 0) {
                    // After merging, bytesRead counts the whole frame starting at index 0 of
                    // audioBuffer.
                    bytesRead = bufOffset + bytesRead;
                    bufOffset = 0;
                }

                stage = 20;
                step = 100017;
                if (recorderState < 3 && (endpoint!=null && endpoint.state>=12 && endpoint.state<15)){
                    recorderState=3;
                    engine.markPoint("rec2");
                }
                lastReadTime=SipEngine.nowMs();
                // emptyReadCount is cleared only when a full frame arrives. Partial reads leave it
                // unchanged.
                emptyReadCount=0;

                // The length is kept even by dropping a trailing odd byte, so the frame holds
                // whole two-byte samples.
                if (bytesRead % 2 != 0 ) {
                    if (engine.debugLevel>=7) log(7, "EVENT, audio rec is not even "+SipEngine.formatCount(bytesRead));
                    bytesRead--;
                }

                totalFrames++;
                intervalFrames++;
                if (firstPacketTime == 0 ) firstPacketTime=SipEngine.nowMs();
                if (intervalStartTime == 0 ) intervalStartTime=SipEngine.nowMs();

                checkReadIntervalStat();
                if (stopRequested) return false;
                if (!queueFrame(bytesRead,audioBuffer)) return false;

                return true;

            } else { //fail audio read

                stage = 18;

                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run wait for count "+SipEngine.formatInt(bytesRead));
                }

                if (engine.logLevel >= 12 && bytesRead<1) log(12,"EVENT, fail read "+ SipEngine.formatCount(bytesRead) + " " + SipEngine.formatCount(hangoverCount) + " "+SipEngine.formatFlag(opened));

                boolean reopened = false;
                emptyReadCount++;

                // If a rate above 9000 Hz yields no data for over 200 passes and 3 s, the recorder
                // falls back to 8000 Hz and reopens.
                if (sampleRate>9000 && emptyReadCount>200 && SipEngine.nowMs()-lastReadTime > 3000){
                    log(5, "EVENT, no rec data availableB. reopen with narrowband "+SipEngine.formatCount(emptyReadCount)+" opened: "+SipEngine.formatBool(opened)+", count: "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    channelCount=-24;
                    sampleRate=8000;
                    reopen(2);
                    emptyReadCount=0;
                    reopened = true;
                } else
                if ( ( engine.debugLevel >= 7 || emptyReadCount<5 || (emptyReadCount > 50 && (emptyReadCount%60==0)) ) && bytesRead<1 && engine.packetLossLevel > 2 ) {

                    // reopenedOnZeroRead is not reset in this method, so this reopen happens at
                    // most once.
                    if (emptyReadCount > 50 && !reopenedOnZeroRead)
                    {
                        log(2, "WARNING, audio recording read zero. reopen. ("+ SipEngine.formatCount(zeroReadTotal) + " " + SipEngine.formatCount(emptyReadCount)+")");
                        log(5, "WARNING, audio recording read zero. reopen. opened: "+SipEngine.formatBool(opened)+", count: "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                        reopenedOnZeroRead = true;
                        channelCount=-25;
                        if (endpoint != null) endpoint.forceNarrowband(false);
                        sampleRate = 8000;
                        reopen(555);
                        reopened = true;
                    }
                    else if (emptyReadCount > 4)
                    {
                        log(5, "WARNING, audio recording read zero ("+ SipEngine.formatCount(zeroReadTotal) + " " + SipEngine.formatCount(emptyReadCount) + "). opened: "+SipEngine.formatBool(opened)+", count: "+SipEngine.formatCount(bytesRead)+" for buffsize "+SipEngine.formatCount(bufferSize)+", allocsize: "+SipEngine.formatCount(allocSize)+", offset: "+SipEngine.formatCount(bufOffset)+", max: "+SipEngine.formatCount(bufferSize-bufOffset)+", state: "+SipEngine.formatCount(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : "")+" "+SipEngine.formatCount(emptyReadCount));
                    }
                    else
                    {
                        zeroReadTotal++;
                        if ((zeroReadTotal<4 || zeroReadTotal%20==0) && engine.debugLevel>=5){
                            log(5, "EVENT, audio recording read zero ("+ SipEngine.formatCount(zeroReadTotal) + " " + SipEngine.formatCount(emptyReadCount) + ") "+SipEngine.formatCount(bytesRead));
                        }
                    }
                }

                stage=181;

                // The backoff is skipped right after a reopen so the first reads of the new device
                // are not delayed.
                if (emptyReadCount > 3 && !reopened && !stopRequested) {
                    Thread.sleep(0,1);
                    if (emptyReadCount > 64) {
                        Thread.sleep(1,1);
                        if (emptyReadCount > 128) {
                            Thread.sleep(1,1);
                        }
                    }
                }

                stage=182;
                return true;

            }
        } catch(Throwable e) {
            // Any failure, including an interrupted sleep, is passed on with the current step, and
            // the handler decides whether recording continues.
            if (!handleReadError("ARecord_Read ("+ SipEngine.formatCount(step) + ")",e)) return false;
        }

        return true;
    }
}
