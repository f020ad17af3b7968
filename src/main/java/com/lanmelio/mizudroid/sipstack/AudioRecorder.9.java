package com.lanmelio.mizudroid.sipstack;
import android.media.AudioRecord;

import org.xiph.speex.SpeexEncoder;

/**
 * Recorder thread state. preprocess() runs each captured block through these steps in order:
 * playback injection, muting, voice detection, echo cancellation, gain, inband DTMF, recording or
 * mixing, and sending. A step that returns early drops the rest of the chain for that block.
 */
public final class AudioRecorder extends Thread {
    public static int audioRecordCount;
    public boolean opened = false;
    public AudioRecord audioRecord = null;
    public Endpoint endpoint = null;
    public volatile boolean stopRequested = false;
    public SpeexEncoder encoderUltra = null;
    public AudioSink2 audioDecoderDecoyVAD = null;
    public com.lanmelio.mizudroid.opuspack.OpusCodec opusCodec = null;
    public com.lanmelio.mizudroid.opuspack.OpusCodec opusCodec2 = null;
    public com.lanmelio.mizudroid.opuspack.OpusCodec opusCodec3 = null;
    public AudioProcessor audioProcessor = null;
    public g9main main = null;
    public int codec2 = 0;
    public int counter = 0;
    public String inbandDtmfDigits = "";
    public Stage dtmfGenerator = null;
    public long dtmfDelayEnd = 0L;
    public float sampleRate = 8000.0F;
    public float configuredRate = 8000.0F;
    public SipEngine engine = null;
    public int codec = -101;
    public int frameCount = 1;
    public int frameSize = 320;
    public int blockSize = 80;
    public int bufferCount = 0;
    public byte[] cacheBuffer = null;
    public long lastSendTime = 0L;
    public int endpointIndex = 0;
    public float volumeGain = 1.0F;
    public boolean aecSuppressing = false;
    public boolean firstDtmfPacket = true;
    public byte[] scratchBuffer = null; // scratch buffer used for the resampler
    public AudioSession audioSession = null;
    public long lastCheckTime2 = 0L;
    public long lastCloseTime = 0L;
    public boolean opening = false;
    public int counter1 = 0;
    public int hangoverCount = 0;
    public int stage = 0; // for tracking errors
    public int allocSize = 3600;
    public int lastBytesRead = 640;
    public long lastEventTime = 0L;
    public long playbackEndTime = 0L;
    public int rtpSkew = 0;
    public int bytesPending = 0;
    public int lastState = -1;
    public int bufferIndex = -1;
    public boolean enabled = true; // log the first occurrence only
    public boolean logOnceCache = true;
    public long silenceStartTime = 0L;
    public int errorCount = 0;
    public final int frameSize2;
    public int blockSize2;

    /**
     * nbread is a byte count of 16-bit PCM in buffer. A false return stops the recording loop;
     * true keeps it running even when the block was dropped. The buffer must also have room for
     * any cached bytes appended below, so it needs nbread plus bufferCount bytes.
     */
    public final boolean preprocess(int nbread, byte[] buffer) {
        int errorCode = 0;
        try {
            if (stopRequested) return false;
            errorCode = 5;
            // Engine-wide playback takes precedence over per-endpoint playback because of the
            // else-if. Either one overwrites the mic samples in buffer.
            if (engine.playData != null && engine.playMode > 1 && engine.playLength > 0) {
                synchronized (engine.playLock) {
                    // The test is a strict less-than, so a final chunk shorter than nbread is
                    // never copied. Reaching it ends playback instead.
                    if (engine.playPos + nbread < engine.playLength) {
                        if (engine.playSampleRate > 0 && !SipEngine.isSameRate(engine.playSampleRate, sampleRate)) {
                            // consume is the number of source bytes read from playData. playPos
                            // advances by consume, not by the resampled length that replaces
                            // nbread.
                            int consume = SipEngine.convertLength(nbread, SipEngine.rateToInt(sampleRate), engine.playSampleRate);
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with covert from " + SipEngine.rateToStr(engine.playSampleRate) + " to " + SipEngine.rateToStr(SipEngine.rateToInt(sampleRate)) + " on line: main (must: " + SipEngine.toStr(engine.playMode) + ", pos: " + SipEngine.toStr(engine.playPos) + ", count: " + SipEngine.toStr(nbread) + ", len: " + SipEngine.toStr(engine.playLength) + ", consume: " + SipEngine.toStr(consume) + ")");
                            nbread = SipEngine.resample(engine.playData, engine.playPos, consume, buffer, 8000, SipEngine.rateToInt(sampleRate)); //convert
                            engine.playPos += consume;
                        } else {
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with noconvert on line: main (must: " + SipEngine.toStr(engine.playMode) + ", pos: " + SipEngine.toStr(engine.playPos) + ", count: " + SipEngine.toStr(nbread) + ", len: " + SipEngine.toStr(engine.playLength) + ")");
                            System.arraycopy(engine.playData, engine.playPos, buffer, 0, nbread);
                            engine.playPos += nbread; //we used exactly the same amount of bytes
                        }

                        if (engine.realtimePlay > 0) {
                            int pos = engine.playPos;
                            int limit = engine.playLength;
                            if (pos + nbread > limit && pos + 320 > limit) {
                                limit -= 9000;
                                if (limit > pos) {
                                    int followup;
                                    if (nbread < 160) followup = 160;        //also we shall send at least one packet
                                    else if (nbread > 320) followup = 320;
                                    else followup = nbread;
                                    if (engine.logLevel >= 5) log(5, "EVENT, realtime voice playback followup " + SipEngine.toStr(followup) + " bytes");
                                    engine.playPos += followup;      //followup silence fragment
                                }
                            }
                        }
                    } else {
                        // Playback finished: the listener is notified with PLAYREADY. Mode 3 is
                        // one-shot and is cleared to 0. Other modes stay set, but with playLength
                        // at 0 this branch is skipped until new data arrives.
                        if (engine.logLevel >= 5) log(5, "EVENT, voice playback to remote finished. must: " + SipEngine.toStr(engine.playMode) + ", pos: " + SipEngine.toStr(engine.playPos) + ", count: " + SipEngine.toStr(nbread) + ", length: " + SipEngine.toStr(engine.playLength) + ", capacity: " + SipEngine.toStr(engine.playCapacity));
                        if (endpoint != null) {
                            engine.notifyEvent(210, "PLAYREADY," + SipEngine.toStr(endpoint.counter) + "," + endpoint.callId3);
                        } else {
                            engine.notifyEvent(211, "PLAYREADY,null,global");
                        }
                        if (engine.playMode == 3) engine.playMode = 0;
                        engine.playLength = 0;
                        engine.playPos = 0;
                        lastEventTime = 0L;
                        playbackEndTime = 0L;
                    }
                }
            } else if (endpoint != null && endpoint.cryptoKey != null && endpoint.recordMode > 1 && endpoint.playLength > 0) {
                synchronized (engine.playLock) {
                    if (endpoint.playPos + nbread < endpoint.playLength && endpoint.state < 15) {
                        // endpoint.participants is used as the source sample rate here.
                        if (endpoint.participants > 0 && !SipEngine.isSameRate(endpoint.participants, sampleRate)) {
                            int consume = SipEngine.convertLength(nbread, SipEngine.rateToInt(sampleRate), 8000);
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with convert from " + SipEngine.rateToStr(endpoint.participants) + " to " + SipEngine.rateToStr(SipEngine.rateToInt(sampleRate)) + "Hz on line: " + SipEngine.toStr(endpoint.counter) + " (must: " + SipEngine.toStr(engine.playMode) + ", pos: " + SipEngine.toStr(engine.playPos) + ", count: " + SipEngine.toStr(nbread) + ", consume: " + SipEngine.toStr(consume) + ", len: " + SipEngine.toStr(engine.playLength) + ", allocsize: " + SipEngine.toStr(allocSize) + ")");

                            nbread = SipEngine.resample(endpoint.cryptoKey, endpoint.playPos, consume, buffer, endpoint.participants, SipEngine.rateToInt(sampleRate)); //convert
                            endpoint.playPos += consume;
                        } else {
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with noconvert on line: " + SipEngine.toStr(endpoint.counter) + " (must: " + SipEngine.toStr(engine.playMode) + ", pos: " + SipEngine.toStr(engine.playPos) + ", count: " + SipEngine.toStr(nbread) + ", len: " + SipEngine.toStr(engine.playLength) + ", format: " + SipEngine.toStr(endpoint.participants) + ", samplerate: " + SipEngine.floatToStr(sampleRate) + ")");

                            System.arraycopy(endpoint.cryptoKey, endpoint.playPos, buffer, 0, nbread);
                            endpoint.playPos += nbread;        //we used exactly the same amount of bytes
                        }

                        if (engine.realtimePlay > 0) {
                            int pos = endpoint.playPos;
                            int limit = endpoint.playLength;
                            if (pos + nbread > limit && pos + 320 > limit) {
                                limit -= 9000;
                                if (limit > pos) {
                                    int followup;
                                    if (nbread < 160) followup = 160;        //also we shall send at least one packet
                                    else if (nbread > 320) followup = 320;
                                    else followup = nbread;
                                    if (engine.logLevel >= 5) logEvent(5, "EVENT, realtime voice playback ep followup " + SipEngine.toStr(followup) + " bytes");

                                    endpoint.playPos += followup;      //followup silence fragment
                                }
                            }
                        }
                    } else {
                        logEvent(5, "EVENT, voice playback to remote finished from ep. must: " + SipEngine.toStr(endpoint.recordMode) + ", pos: " + SipEngine.toStr(endpoint.playPos) + ", count: " + SipEngine.toStr(nbread) + ", length: " + SipEngine.toStr(endpoint.playLength) + ", capacity: " + SipEngine.toStr(endpoint.playCapacity));
                        engine.notifyEvent(212, "PLAYREADY," + SipEngine.toStr(endpoint.counter) + "," + endpoint.callId3);

                        // Mode 3 is one-shot here as well. Resetting length and position makes the
                        // next block go back to live mic audio.
                        if (endpoint.recordMode == 3) endpoint.recordMode = 0;
                        endpoint.playLength = 0;
                        endpoint.playPos = 0;
                        lastEventTime = 0L;
                        playbackEndTime = 0L;
                    }
                }
            }

            stage = 21;
            errorCode = 5501;

            // With no endpoint while phoneState is 3 or more, the device is closed. True is
            // returned so the loop keeps polling until an endpoint appears.
            if (endpoint == null && engine.phoneState >= 3) {
                close();
                if (endpoint == null) {
                    stage = 22;
                    // enabled is shared by several one-time messages, so only the first of them is
                    // ever logged.
                    if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for ep"); }
                    Thread.sleep(0L, 1);
                    return true;
                }
            }

            // Mic bytes are zeroed rather than dropped while the endpoint is in states 7 to 11, so
            // packets keep flowing. An active voice recorder overrides this.
            if (engine.sipState < 5 && engine.phoneState < 3 && endpoint != null && endpoint.state < 12 && endpoint.state >= 7 && !engine.voiceRecorder.isActive()) {
                for (int i = 0; i < nbread; i++) {
                    buffer[i] = 0;
                }
            } else {
                // When playing to calls, a muted or held endpoint hands the block to sendExternal,
                // and nothing below runs.
                if (engine.playToCalls > 0 && endpoint != null && (endpoint.muteState >= 3 || endpoint.holdState >= 3) && !engine.voiceRecorder.isActive()) {
                    return sendExternal(0, buffer);
                }
                if ((engine.playIncomingOnly || engine.isPlayingTo(endpoint)) && endpoint != null && (endpoint.muteState >= 3 || endpoint.holdState >= 3) && !engine.voiceRecorder.isActive()) {
                    for (int i = 0; i < nbread; i++) {
                        buffer[i] = 0;
                    }
                }
            }

            stage = 23;
            // Both flags are cleared before reopen so the request is served once. The current
            // block is discarded.
            if (opening || engine.reopenRecorder) {
                stage = 24;
                opening = false;
                engine.reopenRecorder = false;
                if (enabled) { enabled = false; log(5, "EVENT, audio recording run  reopen"); }
                reopen(3);
                return true;
            }

            stage = 25;
            // voice activity detection
            boolean vadDone = false;
            // Voice detection runs only without file or endpoint playback, since injected audio
            // would skew it. The detector is created lazily on endpoint.transport and kept across
            // blocks.
            if ((endpoint == null || !endpoint.bypassAudio) && (engine.isVadEnabled() || engine.vadLevel > 2)
                    && engine.playData == null && endpoint != null && endpoint.cryptoKey == null) {
                AudioPlayer player = endpoint.audioPlayer;
                if (player != null && sampleRate == player.sampleRate && endpoint.state >= 12 && endpoint.state < 15
                        && (engine.vadMode > 1 || (endpoint.muteState < 1 && endpoint.holdState < 1))
                        && !endpoint.userPart.contains("-test") && hangoverCount < 3
                        && (endpoint == null || endpoint.state < 15)) {
                    stage = 26;
                    if (endpoint.transport == null) {
                        endpoint.transport = new VoiceDetector(true, engine, 1, "rec");
                    }
                    VoiceDetector vad = endpoint.transport;
                    if (vad != null) {
                        vad.process(nbread, buffer);
                        if (endpoint.transport.isTalking()) {
                            // speakingChanged is raised only on a transition, not on every block.
                            if (!engine.speaking) {
                                engine.speakingChanged = true;
                                engine.speaking = true;
                            }
                        } else if (engine.speaking) {
                            engine.speakingChanged = true;
                            engine.speaking = false;
                        }
                        // Silence suppression: after 20 endpoint blocks, silent blocks are counted
                        // with addFrame and dropped. For example, if silence starts at t=0, blocks
                        // are dropped until t=25000 ms. The next silent block passes, and the
                        // block after that starts a new window.
                        if (endpointIndex > 20 && !endpoint.transport.isTalking() && (engine.silenceSuppress > 0 || engine.noiseSuppress > 0)) {
                            stage = 27;
                            if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for isspeaking silencesupress"); }
                            if (silenceStartTime == 0L) {
                                silenceStartTime = SipEngine.now();
                                addFrame();
                                return true;
                            }
                            if (SipEngine.now() - silenceStartTime <= 25000L) {
                                addFrame();
                                return true;
                            }
                            silenceStartTime = 0L;
                        }
                    }
                    vadDone = true;
                }
            }
            // The timer is reset whenever detection did not run, so a later silence window starts
            // fresh instead of resuming an old one.
            if (!vadDone && silenceStartTime != 0L) {
                silenceStartTime = 0L;
            }

            boolean runAec = false;
            if (endpoint != null && !endpoint.bypassAudio
                    && (engine.agc > 0 || engine.denoise > 0 || engine.aec > 0 || engine.noiseSuppress > 0)
                    && engine.playData == null && endpoint.cryptoKey == null
                    && (engine.aecStartMode == 1 || engine.aecStartTime == 0L || SipEngine.now() > engine.aecStartTime)
                    && endpoint != null && !endpoint.isBusy()) {
                AudioPlayer player = endpoint.audioPlayer;
                // Echo cancellation needs a player at the same sample rate, since the played audio
                // is the echo reference. It also requires no mute, hold or playback.
                if (player != null && hangoverCount < 3 && sampleRate == player.sampleRate && !engine.aecFailed
                        && endpoint.state >= 13 && endpoint.state < 15
                        && endpoint.muteState < 1 && endpoint.holdState < 1 && engine.playMode < 1 && endpoint.recordMode < 1
                        && endpoint.state < 15) {
                    runAec = true;
                }
            }

            if (runAec) {
                errorCode = 3201;
                try {
                    stage = 28; //aec
                    AEC echoCanceller = endpoint.echoCanceller;
                    // The rate is checked again under aecLock because the player side can replace
                    // the canceller concurrently. Release errors are ignored so the field is still
                    // cleared.
                    if (echoCanceller != null && sampleRate != echoCanceller.sampleRate) {    //recreate aec state if samplerate has changed
                        errorCode = 3202;
                        if (engine.logLevel >= 4) log(4, "EVENT, destroying aec on rec with samplerate " + SipEngine.toStr((int) endpoint.echoCanceller.sampleRate));
                        stage = 100;
                        synchronized (engine.aecLock) {
                            stage = 101;
                            AEC current = endpoint.echoCanceller;
                            if (current != null && sampleRate != current.sampleRate) {  //check again inside lock
                                try {
                                    current.release(); //stop and release
                                } catch (Throwable t) { }
                                errorCode = 3203;
                                endpoint.echoCanceller = null;
                            }
                        }
                    }

                    errorCode = 3204;
                    // Endpoints whose userPart contains "-test" never get a canceller.
                    if (endpoint.echoCanceller == null && endpoint.userPart.indexOf("-test") < 0) {
                        stage = 29;
                        synchronized (engine.aecLock) {
                            stage = 102;
                            if (endpoint.echoCanceller == null) { //create it the first time
                                stage = 30;
                                if (engine.logLevel >= 4) log(4, "EVENT, creating aec on rec with samplerate " + SipEngine.toStr((int) sampleRate));
                                errorCode = 3206;
                                endpoint.echoCanceller = new AEC(endpoint, "rec");
                                errorCode = 3207;
                                Endpoint ep = endpoint;
                                AEC created = ep.echoCanceller;
                                created.sampleRate = sampleRate;
                                int res;
                                try {
                                    res = created.init(0, engine.aec, engine.denoise, engine.agc, engine.noiseSuppress, ep.inputGain, SipEngine.rateToInt(sampleRate), frameCount * frameSize);
                                } catch (Throwable t) {
                                    errorCode = 3208;
                                    throw t;
                                }
                                // aecFailed is an engine-wide flag, so one failed init disables
                                // echo cancellation for every later block.
                                if (res < 1) {
                                    errorCode = 3209;
                                    engine.aecFailed = true;
                                } else {
                                    try {
                                        endpoint.echoCanceller.start();
                                    } catch (Throwable th) {
                                        errorCode = 32081;
                                        engine.logError(4, "audiorecorder failed to start aec (" + SipEngine.toStr(32081) + ")", th);
                                        engine.aecFailed = true;
                                        endpoint.echoCanceller = null;
                                    }
                                    errorCode = 32082;
                                    log(4, "EVENT, aec created successfully on recorder");
                                }
                            }
                        }
                    }

                    errorCode = 3210;
                    stage = 31;
                    AEC active = endpoint.echoCanceller;
                    if (active != null && active.running && !engine.aecFailed) {  //(internal) echo cancellation
                        errorCode = 3211;
                        // The canceller may return fewer bytes than it received. Zero means it is
                        // still buffering, and the block is counted and dropped below.
                        int newSize = active.process(nbread, buffer);
                        if (newSize != nbread) {
                            if (engine.logLevel > 4) log(5, "EVENT, aec modified size from " + SipEngine.toStr(nbread) + " to " + SipEngine.toStr(newSize));
                            nbread = newSize;
                        }
                    }
                    if (nbread < 1) {
                        errorCode = 3212;
                        stage = 32;
                        if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for aec"); }
                        addFrame();
                        return true;
                    }
                } catch (Throwable t) {
                    engine.aecFailed = true;
                    if (engine.logLevel > 4) engine.logException(3, "audiorecorder.aec (" + SipEngine.toStr(errorCode) + ")", t);
                }
            }

            errorCode = 7201;   //restore from cache
            // Cached bytes are appended after the new ones at offset nbread, and the cache is
            // emptied.
            if (bufferCount > 0 && cacheBuffer != null) {
                errorCode = 7202;
                if (buffer == null) log(5, "EVENT, nulllll buffer!");
                System.arraycopy(cacheBuffer, 0, buffer, nbread, bufferCount);
                nbread += bufferCount;
                bufferCount = 0;
            }

            // Blocks shorter than blockSize are cached, not processed. For example, with blockSize
            // 80, a 60-byte read is cached and the next 320-byte read becomes 380 bytes.
            if (nbread >= blockSize) {
                errorCode = 7205;
                stage = 33;   //volume gain

                // Gain is recomputed from the base value on every block, so the ducking and boost
                // factors below never compound.
                volumeGain = endpoint != null ? endpoint.inputGain : engine.micVolume;

                if (audioSession == null) {
                    audioSession = new AudioSession(engine, 55L, "VADrecorder");
                }

                // suppress the mic while only the remote side is speaking
                boolean suppress = false;
                // Ducking applies only when the local side is silent, the remote player's detector
                // hears speech, and audioSession.lastTime is 0.
                if (endpoint != null && endpoint.transport != null && !endpoint.isBusy()
                        && (engine.isVadEnabled() || engine.fastAec > 1 || engine.agc > 1 || engine.echoMode > 1)
                        && endpoint.state < 15) {
                    AudioPlayer player = endpoint.audioPlayer;
                    if (player != null && sampleRate == player.sampleRate && endpoint == player.endpoint && !endpoint.transport.isTalking()) {
                        VoiceDetector remoteVad = endpoint.audioPlayer.vad;
                        if (remoteVad != null && remoteVad.isTalking() && endpoint.muteState < 1 && endpoint.holdState < 1 && audioSession.lastTime == 0L) {
                            suppress = true;
                        }
                    }
                }

                if (suppress) {
                    errorCode = 7206;
                    stage = 34;   //set fast aec

                    // A fastAecDivider other than 1 takes priority. A value below 1 means a factor
                    // of 0.01; otherwise gain is divided, so divider 4 turns 1.0 into 0.25.
                    // deviceType 2 gets the stronger factors.
                    if (engine.fastAecDivider != 1 && engine.fastAec > 0) {
                        if (engine.fastAecDivider < 1) volumeGain *= 0.01F;
                        else volumeGain /= (float) engine.fastAecDivider;
                    } else if (engine.fastAec > 1) {
                        if (engine.deviceType == 2) volumeGain *= 0.2F;
                        else volumeGain *= 0.3F;
                    } else if (engine.fastAec > 0) {
                        if (engine.deviceType == 2) volumeGain *= 0.4F;
                        else volumeGain *= 0.6F;
                    } else if (volumeGain < 0.9F || volumeGain > 1.1F) {
                        if (engine.deviceType == 2) volumeGain *= 0.6F;
                        else volumeGain *= 0.8F;
                    }

                    // The session is reset on each change between ducking and not ducking.
                    // Otherwise it would carry timing across the switch.
                    if (!aecSuppressing) {
                        log(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
                        aecSuppressing = true;
                        audioSession.reset();
                    }

                } else {

                    stage = 35;
                    if (aecSuppressing) {
                        log(3, "EVENT,audiorecorder fast aec start to NOT supress");
                        aecSuppressing = false;
                        audioSession.reset();
                    }
                    // The boost applies only when the local side talks and the remote side is
                    // silent. Gain must already be outside 0.9 to 1.1 and between 0.5 and 10.
                    if (engine.fastAec > 1 && (volumeGain < 0.9F || volumeGain > 1.1F) && volumeGain > 0.5F && volumeGain < 10.0F
                            && endpoint != null && endpoint.transport != null && !endpoint.isBusy() && endpoint.state < 15) {
                        AudioPlayer player = endpoint.audioPlayer;
                        if (player != null && sampleRate == player.sampleRate && endpoint == player.endpoint && endpoint.transport.isTalking()) {
                            VoiceDetector remoteVad = endpoint.audioPlayer.vad;
                            if (remoteVad != null && !remoteVad.isTalking() && endpoint.muteState < 1 && endpoint.holdState < 1) {
                                if (engine.deviceType == 2) volumeGain *= 1.3F;
                                else volumeGain *= 1.2F;
                            }
                        }
                    }
                }

                // Gain between 0.9 and 1.1 counts as unity, and the samples are left untouched.
                if (volumeGain < 0.9F || volumeGain > 1.1F) {

                    stage = 36;   //set volume
                    try {
                        // Samples are 16-bit, so nbread/2 of them are processed and an odd
                        // trailing byte is left as is. Results are clamped to -32767..32766; for
                        // example, gain 2.0 on sample 20000 gives 40000, stored as 32766.
                        for (int ux = 0; ux < nbread / 2; ux++) {
                            short sample = AudioUtils.readShort(ux * 2, buffer);
                            int gain = Math.round(volumeGain * sample);
                            if (gain <= -32768) gain = -32767;  //limiter
                            else if (gain >= 32767) gain = 32766;
                            AudioUtils.writeShort((short) gain, buffer, ux * 2);
                        }
                    } catch (Throwable t) {
                        errorCode = 7207;
                        engine.logException(3, "audiorecorder.setvolume (" + SipEngine.toStr(errorCode) + ")", t);
                    }
                }

                stage = 39;   //inband dtmf
                errorCode = 6;
                // Digits are consumed one at a time from the front of inbandDtmfDigits. A pending
                // dtmfDelayEnd holds back the next digit.
                if (inbandDtmfDigits.length() > 0 && (dtmfDelayEnd == 0L || SipEngine.now() > dtmfDelayEnd)) {
                    stage = 554;
                    errorCode = 55101;

                    String mDtmfDigit = inbandDtmfDigits.substring(0, 1).trim();

                    // trim turns whitespace into an empty string. Empty, ',' and ';' all mean a
                    // pause of engine.dtmfPause ms with no tone.
                    if (mDtmfDigit.length() < 1 || (mDtmfDigit.charAt(0) == ',' || mDtmfDigit.charAt(0) == ';') || mDtmfDigit.charAt(0) == ' ' || mDtmfDigit.charAt(0) == '\t' || mDtmfDigit.charAt(0) == '\r' || mDtmfDigit.charAt(0) == '\n') {
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf space");
                        dtmfDelayEnd = SipEngine.now() + engine.dtmfPause;

                        counter = 0;
                        if (inbandDtmfDigits.length() > 1) {
                            if (inbandDtmfDigits.length() < 2) log(4, "EVENT,sending last inband dtmf packet delay (" + mDtmfDigit + ") " + inbandDtmfDigits);
                            inbandDtmfDigits = inbandDtmfDigits.substring(1);
                            return true;
                        }
                        inbandDtmfDigits = "";
                        return true;  //delay start
                    }
                    dtmfDelayEnd = 0L;

                    if (dtmfGenerator == null) {
                        dtmfGenerator = new Stage(engine, mDtmfDigit);
                    }
                    // Each digit starts with silence while counter is below 45 and then the tone
                    // until counter reaches 195. If each block adds 20, counter values 0, 20 and
                    // 40 are silent, 60 to 180 carry tone (7 blocks), and 200 ends the digit.
                    if (counter < 45) { // silence before the tone
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage silence " + SipEngine.toStr(counter) + " char: " + mDtmfDigit + " packet len: " + SipEngine.toStr(nbread));

                        for (int i = 0; i < nbread / 2; i++) {
                            AudioUtils.writeShort(0, buffer, i * 2);
                        }
                    } else {            //send dtmf tone (signal)
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage signal " + SipEngine.toStr(counter) + " char: " + mDtmfDigit + " packet len: " + SipEngine.toStr(nbread));

                        for (int i = 0; i < nbread / 2; i++) {
                            AudioUtils.writeShort((short) dtmfGenerator.nextSample(sampleRate), buffer, i * 2);
                        }
                    }

                    // The counter advances by the duration of lastBytesRead, not nbread.
                    counter += SipEngine.bytesToMs(lastBytesRead, sampleRate);

                    if (counter >= 195) {
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,sending last inband dtmf packet (" + mDtmfDigit + ") " + inbandDtmfDigits);

                        // The generator is dropped so the next digit builds a new Stage with its
                        // own character.
                        dtmfGenerator = null;  //stop

                        counter = 0;
                        if (inbandDtmfDigits.length() > 1) {
                            if (inbandDtmfDigits.length() < 2) log(4, "EVENT,sending very last inband dtmf packet (" + mDtmfDigit + ") " + inbandDtmfDigits);
                            inbandDtmfDigits = inbandDtmfDigits.substring(1);
                        } else {
                            if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf already finished");
                            inbandDtmfDigits = "";
                        }
                    }

                    errorCode = 55102;
                    // When the line is not open and no hangover remains, the generated block is
                    // not sent.
                    if (!opened && hangoverCount <= 0) {
                        return true;
                    }
                    if (firstDtmfPacket) {
                        firstDtmfPacket = false;
                        log(4, "EVENT,sending first inband dtmf packet (" + mDtmfDigit + ") " + inbandDtmfDigits);
                    }
                }

                errorCode = 7208;   //rec & netsend

                //rec
                if (endpoint != null && (engine.voiceRecord > 0 || endpoint.recordVoice > 0) && (endpoint.recording == null || endpoint.recording.mode == 3)) {
                    errorCode = 7209;
                    stage = 37;
                    endpoint.processVoiceRecording(true, buffer, nbread, false, (int) sampleRate, 6);
                    stage = 38;
                }

                // Without mixing need, the block is mixed if the engine mixes, then encoded
                // externally. That ends the block; the narrowband path below is reached only when
                // mixing is needed.
                if (endpoint == null || endpoint.computeNeedMix(false) <= 0) {
                    if (engine.isMixing(1, false)) {
                        int mixFormat = engine.mixFormat;
                        // mixFormat decides the rate. 2 resamples to 8000; 3 and 6 go to 16000
                        // unless already in 9000 to 17000; 8000 or more means that exact rate; 5
                        // gives 16000 passed through transformSamples. Anything else mixes at the
                        // native rate. scratchBuffer is 40000 bytes and reused.
                        if (mixFormat != 1) {
                            VoiceRecording recording = endpoint.recording;
                            if (recording == null || recording.mode == 3) {
                                if (mixFormat == 2 && sampleRate > 9000.0F) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.rateToInt(sampleRate), 8000);
                                    engine.mixAudio(1, endpoint, false, scratchBuffer, len, null, 8000, 6);
                                } else if ((mixFormat == 3 || mixFormat == 6) && (sampleRate < 9000.0F || sampleRate > 17000.0F)) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.rateToInt(sampleRate), 16000);
                                    engine.mixAudio(1, endpoint, false, scratchBuffer, len, null, 16000, 7);
                                } else if (mixFormat >= 8000 && sampleRate > 6000.0F && SipEngine.rateToInt(sampleRate) != engine.mixFormat) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.rateToInt(sampleRate), engine.mixFormat);
                                    engine.mixAudio(1, endpoint, false, scratchBuffer, len, null, engine.mixFormat, 303);
                                } else if (engine.mixFormat == 5) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len;
                                    if (sampleRate >= 9000.0F && sampleRate <= 17000.0F) {
                                        System.arraycopy(buffer, 0, scratchBuffer, 0, nbread);
                                        len = nbread;
                                    } else {
                                        len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.rateToInt(sampleRate), 16000);
                                    }
                                    AudioUtils.transformSamples(len / 2, scratchBuffer);
                                    engine.mixAudio(1, endpoint, false, scratchBuffer, len, null, 16000, 71);
                                } else {
                                    engine.mixAudio(1, endpoint, false, buffer, nbread, null, SipEngine.rateToInt(sampleRate), 8);
                                }
                            }
                        }
                    }
                    if (stopRequested) return false;

                    errorCode = 75554;
                    if (!encodeExtern(nbread, buffer)) {
                        return false;
                    }
                    return true;
                }

                stage = 40;
                errorCode = 7210;
                // When mixing is needed, wideband codecs are switched to narrowband.
                if (codec2 == engine.speexWb || codec2 == engine.speexUwb) { //speex wb (to nb netsend)
                    log(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");

                    if (engine.defaultCodec() != engine.speexWb && engine.defaultCodec() != engine.speexWb) {
                        codec2 = engine.defaultCodec();
                    } else if (engine.preferredCodec != engine.speexWb && engine.preferredCodec != engine.speexWb) {
                        codec2 = engine.preferredCodec;
                    } else {
                        codec2 = 0;
                    }
                    codec = engine.codecPayload(codec2, false);
                }
                if (codec2 == engine.opusWb || codec2 == engine.opusSwb || codec2 == engine.opusFb) { //opus wb (to nb netsend)
                    log(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");
                    codec = -109;
                    codec2 = engine.opusNb;
                    // Forcing 8000 Hz needs a device reopen, and the current block is dropped.
                    if (sampleRate > 9000.0F) {
                        sampleRate = 8000.0F;
                        log(4, "WARNING, wideband rec samplerate on conf a");
                        reopen(4);
                        return true;
                    }
                    allocBuffers();
                }
                if (sampleRate > 9000.0F) {  //wideband pcm
                    sampleRate = 8000.0F;
                    log(4, "WARNING, wideband rec samplerate on conf b");
                    reopen(4);
                    log(5, "EVENT, after wideband rec samplerate on conf b");
                    return true;
                }

                errorCode = 661;
                // While muted with a keepalive interval, one zeroed block is sent per interval and
                // the rest are dropped below. For example, an interval of 15000 sends about one
                // silent packet every 15 s.
                if ((opened || hangoverCount > 0) && endpoint != null && endpoint.muteState >= 3
                        && !engine.playIncomingOnly && !engine.isPlayingTo(endpoint) && engine.keepAliveInterval != 0L) {
                    long elapsed = SipEngine.now() - lastSendTime;
                    long keepAlive = engine.keepAliveInterval;
                    if (elapsed > keepAlive) { //send silence instead of the voice stream
                        stage = 41;
                        if (keepAlive != 0L) lastSendTime = SipEngine.now();

                        if (!engine.voiceRecorder.isActive()) {
                            for (int i = 0; i < nbread; i++) {
                                buffer[i] = 0;
                            }
                        }
                        errorCode = 7211;
                        rtpReceive(buffer, nbread, 0, false);
                        return true;
                    }
                }
                // Nothing is sent unless the line is open or in hangover.
                if (!opened && hangoverCount <= 0) {
                    return true;
                }
                if (endpoint != null && endpoint.muteState >= 3 && !engine.playIncomingOnly && !engine.isPlayingTo(endpoint)) {
                    return true;
                }
                stage = 42;
                errorCode = 7212;
                // Sending real audio restarts the keepalive timer, so silent keepalives start only
                // after keepAliveInterval ms without a send.
                if (engine.keepAliveInterval != 0L) lastSendTime = SipEngine.now();
                rtpReceive(buffer, nbread, 0, false);
                return true;

            } else {
                errorCode = 7204;   //store audio buffer to cache
                stage = 321;
                if (logOnceCache) {
                    logOnceCache = false;
                    log(5, "EVENT, audio recording rec only " + SipEngine.toStr(nbread) + " but the minimum is " + SipEngine.toStr(blockSize) + ". caching.");
                }
                if (cacheBuffer == null) {
                    cacheBuffer = new byte[allocSize];
                }
                errorCode = 7904;
                System.arraycopy(buffer, 0, cacheBuffer, bufferCount, nbread);
                bufferCount += nbread;
                return true;
            }

        } catch (Throwable t) {
            // errorCode identifies the failing step in the log. handleReadError decides whether
            // the loop goes on.
            if (handleReadError("ARecord_PreprocessIntern (" + SipEngine.toStr(errorCode) + ")", t)) {
                return true;
            }
            return false;
        }
    }

    /**
     * stop and release each run in their own try, so release still happens if stop throws. opened
     * is cleared even when no device was open.
     */
    public final void closeLine() {
        try {
            if (audioRecord != null) {
                log(5, "EVENT,audiorecorder closeline");
                try {
                    audioRecord.stop();
                } catch (Throwable t) { }
                try {
                    audioRecordCount--;
                    audioRecord.release();
                } catch (Throwable t) { }
                audioRecord = null;
            }
            opened = false;
        } catch (Throwable t) {
            engine.logException(2, "audiorecorder.CloseLineInner", t);
        }
        lastCloseTime = 0L;
    }
}
