package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import com.lanmelio.mizudroid.opuspack.OpusCodec;

import org.xiph.speex.SpeexEncoder;

/**
 * A thread that owns microphone capture for an endpoint. openExEx is the entry point, and
 * openExtra builds the AudioRecord and encoder timing.
 */
public final class AudioRecorder extends Thread {

    public static int audioRecordCount;

    public boolean opened = false;

    public AudioRecord audioRecord = null;

    public Endpoint endpoint = null;

    public volatile boolean stopRequested = false;

    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder encoderWide = null;

    public OpusCodec opusCodec = null;

    public AudioProcessor audioProcessor = null;

    public g9main g729 = null;

    public int codec2 = 0;
    public float configuredRate = 8000.0F;
    public float configuredRate2 = 8000.0F;
    public int channelConfig = 1;

    public Engine engine = null;

    public int codec = -101;

    public int frame = 1;
    public int framesize = 320;
    public int codecFactor = 1;
    public int blocksize2 = 80;
    public int bitsize = 240;
    public boolean checkSkew = false;
    public int delay = 20;
    public boolean firsttry = true;
    public int readCount = 0;
    public byte[] cache_out = null;

    public Notifier notifier = null;

    public int audioState = 0;

    public Provider provider = null;

    public boolean opening = false;
    public boolean busy = false;
    public String currentDevice = "";
    public String audiodevice2 = "";
    public String audioSource = "";
    public boolean failed = false;

    /**
     * openstage drives the handover used in call states 1 and 3, where 3 means the handed-over
     * open succeeded.
     */
    public int openstage = 0;
    public Endpoint pendingEndpoint = null;
    public int openmin = 0;
    public int openbit = 999;
    public int opensample = 999;

    /**
     * Progress marker set before each step of an open so that failure logs can show where it
     * stopped.
     */
    public volatile int stage2 = 0;

    public int index = 0;
    public long acc = 0L;
    public int minbuffsize = 0;
    public int frameIndex = 0;
    public int dropindex = 0;
    public long lastrecTime = 0L;
    public long idlecount = 0L;
    public long rectime = 0L;
    public int levelCount = 0;
    public int lastLevel = -1;
    public boolean active = true;
    public int skipCount = 0;
    public final int channelCount;
    public int readSize;

    public SampleQueue come;

    public final boolean openExEx(int minRate, int minBit, int sample, Endpoint ep) {
        try {
            stage2 = 309401;

            currentDevice = engine.audiodevice;
            rectime = 0L;

            // minRate 5 with a different preferred record device first retries on that device with
            // minRate 0, which cannot recurse again. If that fails, the previous device name is
            // restored and the normal open continues.
            if (minRate == 5) {
                stage2 = 309402;
                String device = engine.getRecordDevice(0);
                if (device.length() > 0 && !device.equals(engine.audiodevice)) {
                    stage2 = 309403;
                    String oldsource = engine.audiodevice;
                    engine.audiodevice = device;
                    log(5, "EVENT,try using audio recording device ".concat(device));
                    audiodevice2 = device;
                    stage2 = 309404;
                    boolean rec = openExEx(0, minBit, sample, ep);
                    stage2 = 309405;
                    if (rec) return rec;
                    engine.audiodevice = oldsource;
                    audiodevice2 = oldsource;
                }
            }

            stage2 = 3094016;
            int callState = engine.callState;
            // Only call states 1 and 3 hand the open over to another thread through openstage;
            // every other state opens directly on the calling thread and counts a successful open
            // in audioRecordCount.
            if (callState != 1 && callState != 3) {
                busy = true;
                stage2 = 309409;
                boolean res = openExtra(minRate, minBit, ep, false);
                stage2 = 309410;
                if (res) {
                    audioRecordCount++;
                    failed = false;
                    provider = null;
                } else {
                    failed = true;
                }
                busy = false;
                rectime = 0L;
                return res;
            }

            // in these call states the open is handed over and waited for
            stage2 = 309407;
            SystemClock.elapsedRealtime();
            pendingEndpoint = endpoint;
            openmin = minRate;
            openbit = minBit;
            opensample = sample;
            openstage = 1;
            stage2 = 309408;
            // The handover wait runs at most 200 × 50 ms = 10 s. It stops early on abort, on
            // terminate, or once openstage passes 2, and only openstage 3 counts as success.
            for (int i = 0; i < 200; i++) {
                Engine.sleepMs(50L);
                if (engine.aborted || engine.terminated || openstage > 2) break;
            }
            if (openstage == 3) return true;

        } catch (Throwable err) {
            engine.logException(3, "audiorecorder.OpenExExEx", err);
        }

        busy = false;
        return false;
    }

    public final boolean openExtra(int minRate, int minBit, Endpoint ep, boolean keepRate) {
        // The whole open runs under the recorder's monitor, so concurrent opens on one instance
        // never overlap.
        synchronized (this) {
            try {

                stage2 = 1;
                opening = false;
                engine.echooff = false;

                busy = true;

                // Switching to a new endpoint also reloads the wanted payload before the
                // termination check below.
                if (ep != null && endpoint != ep) {
                    log(5, "EVENT,set audio recording2 as ep " + ep.enpointID3);
                    endpoint = ep;
                    setWantedPayload(ep.getWantedPayload(), 2, false);
                }

                // Precedence reads as (endpoint != null && state >= 15) || terminated. A
                // terminated engine aborts the open even when there is no endpoint.
                if (endpoint != null && endpoint.state >= 15 || engine.terminated) {
                    log(5, "EVENT,ep terminated while opening");
                    return false;
                }

                log(3, "EVENT,open audio recorder try " + Engine.intToStr(minRate) + " from " + Engine.intToStr(minBit)
                        + " (" + engine.describe(this) + ")");

                engine.recorderInfo = "";

                if (stopRequested) {
                    stopRequested = false;
                    log(5, "WARNING,recorder was already terminated before");
                }

                float newsamplerate;
                // keepRate yields the sentinel -2, so configuredRate is kept and never overwritten
                // by the positive-only check below.
                if (!keepRate) newsamplerate = engine.getSampleRate(codec2, keepRate);
                else newsamplerate = -2.0F;

                audioState = 0;
                float wantedRate = newsamplerate < 0.0F ? configuredRate : newsamplerate;

                // An open recorder is reused unless rateCheckMode is 2 or more and the wanted rate
                // differs from the opened rate by 2 Hz or more. For example, 16000 against 16001.5
                // is reused, while 8000 against 16000 reopens.
                if (engine.instanceState >= 3 && opened) {
                    if (engine.rateCheckMode < 2) {
                        log(3, "EVENT,open audio recorder already opened");
                        return true;
                    }
                    float diff = configuredRate2 - wantedRate;
                    if (diff > -2.0F && diff < 2.0F) {
                        log(3, "EVENT,open audio recorder already opened");
                        return true;
                    }
                    log(3, "EVENT,reopen audio recorder with different samplerate. old: "
                            + Engine.floatToStr(configuredRate2) + " new: " + Engine.floatToStr(wantedRate));
                } else {
                    log(4, "EVENT,open new audio instance " + Engine.intToStr(engine.instanceState));
                }

                if (newsamplerate > 0.0F)
                    configuredRate = newsamplerate;

                if (minRate > 1)
                    engine.recorderTrick = true;

                acc = Engine.tickCount();
                minbuffsize = 0;

                int newCodec = engine.payloadToCodec(codec2, true);
                codec = newCodec;
                // channelConfig is only non-positive after the high-rate failure below. In that
                // case codecs -104/-105 become -101 and -1011..-1013 become -109 before any frame
                // sizing is done.
                if (channelConfig <= 0) {
                    if (newCodec == -104 || newCodec == -105) {
                        codec = -101;
                    } else if (newCodec == -1011 || newCodec == -1013 || newCodec == -1012) {
                        codec = -109;
                    }
                }

                readCount = 0;
                cache_out = null;
                rectime = 0L;

                // The frame count is reused from the last recording when the codec matches and the
                // byte count is a multiple of 160. For example, 640 bytes with a 320-byte PCM
                // frame gives frame 2. 480 bytes with 320 is not divisible, leaves frame 0 and
                // falls back to the codec default.
                if (engine.recCount > 0 && engine.lastRecFrameBytes > 0
                        && engine.payloadToCodec(engine.lastRecPayload, false) == codec
                        && engine.lastRecFrameBytes % 160 == 0) {
                    log(5, "EVENT,audio recorder set frame size after last rec "
                            + Engine.intToStr(engine.lastRecFrameBytes) + " " + Engine.intToStr(engine.lastRecPayload));
                    frame = 0;
                    framesize = engine.getPcmSize(codec);
                    if (engine.lastRecFrameBytes % framesize == 0)
                        frame = engine.lastRecFrameBytes / framesize;
                    if (frame < 1 || frame > 6)
                        frame = engine.getFramesPerPacket(codec);
                } else {
                    framesize = engine.getPcmSize(codec);
                    frame = engine.getFramesPerPacket(codec);
                }

                if (codec == -109) {
                    codecFactor = 3;
                } else if (codec == -102 || codec == -101) {
                    codecFactor = 20;
                } else if (codec == -1013 || codec == -1012 || codec == -1011 || codec == -1010) {
                    codecFactor = 3;
                } else {
                    codecFactor = 1;
                }

                blocksize2 = engine.getMinBlock(codec);
                // With frame 2 and a frame time of 20, bitsize is 2 × 8 × 20 = 320, and the log
                // prints 320 / 8 = 40.
                delay = frame * engine.getFrameInterval(codec);
                bitsize = frame * 8 * engine.getFrameTime(codec);
                checkSkew = true;
                int bitperse = engine.bitperse;
                // A configured bitperse of 10 or more overrides the timing. For example, bitperse
                // 60 with frame time 20 gives bitsize 480 and frame 3. A frame count outside 1..6
                // falls back to the codec default, and then to 2.
                if (bitperse >= 10 && codec > -109) {
                    bitsize = bitperse * 8;

                    frame = bitperse / engine.getFrameTime(codec);
                    if (frame < 1 || frame > 6) {
                        frame = engine.getFramesPerPacket(codec);
                        if (frame < 1 || frame > 6)
                            frame = 2;
                    }
                }

                frameIndex = 0;
                dropindex = 1;
                lastrecTime = Engine.tickCount();
                idlecount = 0L;

                stage2 = 2;
                stage2 = 3;

                String venstr = "";
                if (engine.audiodevice == null) engine.audiodevice = "";
                if (endpoint != null) {
                    stage2 = 384417;
                    venstr = " payload: " + Engine.intToStr(endpoint.getWantedPayload()) + " codec:  "
                            + engine.codecName(engine.payloadToCodec(endpoint.getWantedPayload(), false))
                            + " starting with rtp cseq " + Engine.intToStr(endpoint.audioOut);
                }

                stage2 = 384418;
                if (engine.audiodevice.length() > 0) audiodevice2 = engine.audiodevice;

                log(3, "EVENT,open audio recorder instance: " + Engine.intToStr(engine.instanceId)
                        + " device: " + engine.audiodevice + " samplerate: " + Engine.floatToStr(configuredRate) + " timing: "
                        + Engine.msToStr(bitsize / 8) + " (" + engine.getFrameTime(codec) + ") frames: " + Engine.intToStr(frame)
                        + " ival: " + Engine.intToStr(delay) + " (" + Engine.intToStr(engine.getFramesPerPacket(codec)) + ") pcmbuff: "
                        + Engine.intToStr(frame * framesize) + " (" + Engine.intToStr(framesize) + ") min: "
                        + Engine.intToStr(blocksize2) + " " + venstr);

                // Any previous line is closed before a new AudioRecord is built. The flag passed
                // is true only for minRate above 1.
                if (minRate > 1) closeLine(true);
                else closeLine(false);

                stage2 = 501;
                log(5, "EVENT,audiorec open 100...");

                // configuredRate2 remembers the rate the device was opened with. The reuse check
                // compares against it on the next call.
                configuredRate2 = configuredRate;

                AudioManager am = (AudioManager) engine.getSystemService("audio");

                // The headset checks run only until headsetChecked is set below. Value 1 is
                // resolved once, to 0 with a wired headset or to 2 without one.
                if (!engine.headsetChecked && engine.recHeadset == 1) {

                    stage2 = 502;

                    log(6, "EVENT, check devisheadset");
                    if (engine.audiodevice == null)
                        engine.audiodevice = "";

                    int is;
                    if (Engine.sdkVersion >= 5 && am != null && am.isWiredHeadsetOn()) {
                        log(5, "EVENT,audiotrick headset is on on rec");
                        is = 1;
                    } else {
                        is = 0;
                    }
                    if (is == 2) {
                        log(6, "EVENT, check firstheadset");
                        is = engine.firstHeadset();
                    }
                    if (is == 1) {
                        engine.recHeadset = 0;
                    } else {
                        engine.recHeadset = 2;
                    }
                }

                if (!engine.headsetChecked && engine.headsetState == 1) {
                    stage2 = 503;
                    // With the speaker on, headsetState and routeMode are forced to 0 without
                    // probing the headset.
                    if (engine.speakerOn) {
                        engine.headsetState = 0;
                        engine.routeMode = 0;
                    } else {

                        stage2 = 504;

                        log(6, "EVENT, check devisheadset2");

                        if (engine.audiodevice == null)
                            engine.audiodevice = "";

                        int is;
                        if (Engine.sdkVersion >= 5 && am != null && am.isWiredHeadsetOn()) {
                            log(5, "EVENT,audiotrick headset is on on rec");
                            is = 1;
                        } else {
                            is = 0;
                        }

                        if (is == 2) {
                            log(6, "EVENT, check firstheadset2");
                            is = engine.firstHeadset();
                        }
                        if (is == 1) {
                            engine.headsetState = 0;
                        } else {
                            engine.headsetState = 2;
                        }

                        if (engine.routeSetting == 0) {
                            engine.routeMode = 0;
                        } else if (engine.routeSetting == 1) {
                            if (engine.headsetState == 0 && engine.routeMode != 2) {
                                engine.routeMode = 0;
                            } else if (engine.routeMode < 1) {
                                if (engine.getDeviceMetric() < 4000) {
                                    engine.routeMode = 1;
                                } else {
                                    engine.routeMode = 2;
                                }
                            }
                        }
                    }
                }

                engine.headsetChecked = true;
                stage2 = 505;
                // routeMode 3 is resolved on every open: to 0 without a headset, otherwise to 1 or
                // 2 depending on the device metric threshold of 4000.
                if (engine.routeMode == 3) {
                    if (engine.headsetState < 1) {
                        engine.routeMode = 0;
                    } else {
                        if (engine.getDeviceMetric() < 4000) {
                            engine.routeMode = 1;
                        } else {
                            engine.routeMode = 2;
                        }
                    }
                }

                // speakerMode 3 resolves to 1 when routeMode is 1 or headsetState is 1, to 2 when
                // routeMode is 2, and to 0 otherwise.
                if (engine.speakerMode == 3) {
                    if (engine.headsetState < 1 && engine.routeMode < 1) {
                        engine.speakerMode = 0;
                    } else {
                        if (engine.routeMode != 1 && engine.headsetState != 1) {
                            if (engine.routeMode == 2) {
                                engine.speakerMode = 2;
                            } else {
                                engine.speakerMode = 0;
                            }
                        } else {
                            engine.speakerMode = 1;
                        }
                    }
                }

                // Without a physical recorder the recorder is marked opened and no AudioRecord is
                // created.
                if (!engine.usesPhysicalRecorder(endpoint)) {

                    log(3, "EVENT, not using audio physical recorder device");

                    stage2 = 506;
                    index = engine.registercount4;
                    opened = true;
                    return true;
                }

                stage2 = 507;

                // These parameter requests are all optional. Any exception is swallowed so the
                // open continues.
                try {
                    if (Engine.sdkVersion >= 5 && am != null) {
                        stage2 = 508;

                        if (engine.noiseSuppression > 0) {
                            am.setParameters("noise_suppression=on");
                        }
                        if (engine.autoGain > 0) {
                            am.setParameters("auto_gain=on");
                            am.setParameters("agc=on");
                        }
                        if (engine.echoCancel > 0) {
                            am.setParameters("echo_cancellation=on");
                            am.setParameters("echo_cancel=on");
                            am.setParameters("aec=on");
                        }
                    }
                } catch (Throwable ignored) {
                }

                // 16 = CHANNEL_IN_MONO, 2 = the older mono constant; format 2 = 16 bit PCM
                int channel;
                // minRate 4 and above, or SDK below 5, use the legacy mono constant 2 instead of
                // 16.
                if (Engine.sdkVersion >= 5 && minRate < 4) {
                    channel = 16;
                } else {
                    channel = 2;
                }

                stage2 = 509;
                int minBufferSize = AudioRecord.getMinBufferSize((int) configuredRate, channel, 2);
                stage2 = 510;

                // getMinBufferSize reports errors as negative values. Any result below 1 or above
                // 32000 is replaced by 320 bytes.
                if (minBufferSize < 1) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + Engine.intToStr(minBufferSize));
                    minBufferSize = 320;
                } else if (minBufferSize <= 32000) {
                    log(5, "EVENT,audiorecorder min buffsize ret " + Engine.intToStr(minBufferSize));
                } else {
                    log(3, "WARNING,audiorecorder min buffsize ret " + Engine.intToStr(minBufferSize));
                    minBufferSize = 320;
                }

                // Buffer sizing example: frame 2 × framesize 320 × multiplier 4 = 2560 bytes; with
                // min 640 the size stays 2560. Then minRate 2 gives 2560 (min × 4), 3 gives 5120,
                // 4 gives 1280 and 5 gives 1280 (min × 2). A size below min jumps to min × 2, and
                // the final clamp keeps it at least min.
                int min = minBufferSize;
                int bufferSize = frame * framesize * engine.bufferMultiplier;
                if (bufferSize < min)
                    bufferSize = min * 2;
                if (minRate == 2) {
                    bufferSize = min * 4;
                } else if (minRate == 3) {
                    bufferSize = bufferSize * 2;
                } else if (minRate == 4) {
                    bufferSize = bufferSize / 2;
                } else if (minRate == 5) {
                    bufferSize = min * 2;
                }
                stage2 = 511;
                if (bufferSize < min)
                    bufferSize = min;

                try {
                    // If am is null, the resulting exception is caught and logged, and the open
                    // goes on.
                    am.setMicrophoneMute(false);
                } catch (Throwable err2) {
                    engine.logError(2, "audiorecorder.setMicrophoneMuteOff", err2);
                }

                boolean ok;

                try {

                    stage2 = 512;

                    // For minRate 1, sourceMode 0 keeps try count 1 (the engine's own source) and
                    // sourceMode 1 maps to 0 (DEFAULT). Every other minRate passes sourceMode
                    // through unchanged.
                    int sourceMode = engine.audioSourceMode;
                    int audiorecordtrycount = 1;
                    if (minRate == 1) {
                        log(5, "EVENT,audiotrickrec trycount");
                        if (sourceMode != 0) {
                            if (sourceMode == 1) {
                                audiorecordtrycount = 0;
                            } else {
                                audiorecordtrycount = sourceMode;
                            }
                        }
                    } else {
                        audiorecordtrycount = sourceMode;
                    }

                    stage2 = 513;
                    int source;
                    switch (audiorecordtrycount) {
                        case 0:
                            audioSource = "DEFAULT";
                            source = 0;
                            break;
                        case 1:
                            source = Engine.getAudioSource();
                            audioSource = Engine.getAudioSourceName();
                            break;
                        case 2:
                            audioSource = "MIC";
                            // falls through to the MIC source
                        default:
                            source = 1;
                            break;
                        case 3:
                            audioSource = "VOICE_CALL";
                            source = 4;
                            break;
                        case 4:
                            audioSource = "VOICE_DOWNLINK";
                            source = 3;
                            break;
                        case 5:
                            audioSource = "VOICE_UPLINK";
                            source = 2;
                            break;
                        case 6:
                            if (Engine.sdkVersion >= 11) {
                                audioSource = "VOICE_COMMUNICATION";
                                source = 7;
                                break;
                            }
                            audioSource = "DEFAULT";
                            source = 0;
                            break;
                    }

                    // The vendor-specific parameters are skipped for minRate 5.
                    if (engine.isSamsung() && minRate != 5) {

                        stage2 = 514;

                        log(5, "EVENT,recorder samsung trick");

                        engine.setAudioParam(am, 2, 51);
                        engine.setAudioParam(am, 0, 52);
                    }

                    stage2 = 515;

                    // minRate overrides the switch result: 2 forces MIC, 3 and 6 force DEFAULT,
                    // and 4 forces VOICE_UPLINK. Any other minRate keeps the source chosen above.
                    int recordsource;
                    if (minRate == 2) {
                        audioSource = "MIC";
                        recordsource = 1;
                    } else if (minRate == 3) {
                        audioSource = "DEFAULT";
                        engine.setAudioParam(am, 2, 53);
                        engine.setAudioParam(am, 0, 54);
                        recordsource = 0;
                    } else if (minRate == 4) {
                        audioSource = "VOICE_UPLINK";
                        if (Engine.sdkVersion >= 11) {
                            engine.setAudioParam(am, 3, 55);
                        }
                        recordsource = 2;
                    } else if (minRate != 6) {
                        recordsource = source;
                    } else {
                        audioSource = "DEFAULT";
                        recordsource = 0;
                    }

                    stage2 = 516;

                    String modeStr = Engine.intToStr(am.getMode());
                    int mode = am.getMode();
                    log(5, "EVENT,audiorecorder opening with mode "
                            + Engine.intToStr(audiorecordtrycount) + " " + modeStr
                            + " buffer " + Engine.intToStr(min) + " "
                            + Engine.intToStr(bufferSize) + " sample: "
                            + Engine.intToStr((int) configuredRate) + " source: "
                            + Engine.intToStr(recordsource) + " " + audioSource + "/"
                            + Engine.modeToStr(mode) + " channel: "
                            + Engine.intToStr(1));

                    stage2 = 520;
                    audioRecord = new AudioRecord(recordsource, (int) configuredRate, channel, 2, bufferSize);
                    int usedSource = recordsource;

                    stage2 = 521;
                    int state = audioRecord.getState();
                    stage2 = 522;

                    // Polls for STATE_INITIALIZED (1) up to 20 times with a 1 ms sleep before
                    // treating the instance as failed.
                    if (state != 1) {
                        for (int x = 0; x < 20; x++) {
                            Engine.sleepMs(1L);
                            state = audioRecord.getState();
                            if (state == 1) break;
                        }
                    }

                    boolean initialized;
                    // The recorder did not initialize. Recovery is only tried for minRate 2 and 5,
                    // and every other mode fails straight through with ok false.
                    if (state != 1) {
                        log(4, "WARNING,recorder state is " + Engine.intToStr(state) + " (vs " + Engine.intToStr(1) + ")");

                        stage2 = 523;
                        if (minRate == 2 || minRate == 5) {
                            int retryChannel;
                            if (Engine.sdkVersion >= 5) {
                                retryChannel = 16;
                            } else {
                                retryChannel = 2;
                            }

                            engine.audioError = true;
                            // Only the first error code is kept. A later failure never overwrites
                            // a code that is already set.
                            if (engine.audioErrorCode < 1)
                                engine.audioErrorCode = 451;

                            int retrySource;
                            if (audioRecord.getState() != 1) {

                                stage2 = 524;
                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }
                                if (usedSource != 1) {
                                    retrySource = 1;
                                } else {
                                    retrySource = 7;
                                }
                                audioRecord = new AudioRecord(retrySource, (int) configuredRate, retryChannel, 2, bufferSize);
                            } else {
                                retrySource = usedSource;
                            }

                            // minRate 5 forces 8000 Hz and walks the sources 0, 1, 7, 5, 4, first
                            // with bufferSize and then again with the minimum size. Each step runs
                            // only while the state is still not 1, so the first source that
                            // initializes is kept. stage2 is left holding that step's number,
                            // which the recovery log prints.
                            if (minRate == 5) {
                                configuredRate = 8000.0F;

                                if (audioRecord.getState() != 1) {
                                    stage2 = 525;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 0;
                                    audioRecord = new AudioRecord(0, (int) configuredRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 526;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 1;
                                    audioRecord = new AudioRecord(1, (int) configuredRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 527;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 7;
                                    audioRecord = new AudioRecord(7, (int) configuredRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 528;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 5;
                                    audioRecord = new AudioRecord(5, (int) configuredRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 529;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 4;
                                    audioRecord = new AudioRecord(4, (int) configuredRate, retryChannel, 2, bufferSize);
                                }

                                // same sources again with the minimum buffer size
                                if (audioRecord.getState() != 1) {
                                    stage2 = 530;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 0;
                                    audioRecord = new AudioRecord(0, (int) configuredRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 531;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 1;
                                    audioRecord = new AudioRecord(1, (int) configuredRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 532;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 7;
                                    audioRecord = new AudioRecord(7, (int) configuredRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 533;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 5;
                                    audioRecord = new AudioRecord(5, (int) configuredRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    stage2 = 534;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 4;
                                    audioRecord = new AudioRecord(4, (int) configuredRate, retryChannel, 2, min);
                                }
                            }

                            if (audioRecord.getState() == 1) {
                                log(4, "EVENT,recorder state recovered with " + Engine.intToStr(stage2));
                                stage2 = 535;
                            }
                            usedSource = retrySource;
                        }
                        initialized = false;
                    } else {
                        initialized = true;
                    }

                    stage2 = 540;
                    if (audioRecord != null && initialized) {
                        stage2 = 541;
                        audioRecord.startRecording();
                        stage2 = 542;
                        int recordingState = audioRecord.getRecordingState();
                        stage2 = 543;
                        // 3 is RECORDSTATE_RECORDING. If recording did not start, three more
                        // attempts follow, all at 8000 Hz: MIC (or VOICE_COMMUNICATION if MIC was
                        // the failing source), then DEFAULT, then MIC with the minimum buffer.
                        // Each attempt releases the previous instance first.
                        if (recordingState != 3) {
                            stage2 = 544;
                            log(4, "WARNING,recorder start state is " + Engine.intToStr(recordingState));

                            try {
                                audioRecord.release();
                            } catch (Throwable ignored) {
                            }

                            engine.audioError = true;
                            if (engine.audioErrorCode < 1)
                                engine.audioErrorCode = 452;
                            configuredRate = 8000.0F;

                            int retryChannel;
                            if (Engine.sdkVersion >= 5) {
                                retryChannel = 16;
                            } else {
                                retryChannel = 2;
                            }
                            int retrySource = usedSource != 1 ? 1 : 7;
                            audioRecord = new AudioRecord(retrySource, (int) configuredRate, retryChannel, 2, bufferSize);
                            audioRecord.startRecording();
                            int retryState = audioRecord.getRecordingState();
                            if (retryState != 3) {

                                stage2 = 545;

                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }

                                configuredRate = 8000.0F;
                                audioRecord = new AudioRecord(0, (int) configuredRate, retryChannel, 2, bufferSize);
                                audioRecord.startRecording();
                                retryState = audioRecord.getRecordingState();

                                if (retryState != 3) {

                                    stage2 = 546;

                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }

                                    configuredRate = 8000.0F;
                                    audioRecord = new AudioRecord(1, (int) configuredRate, retryChannel, 2, min);
                                    audioRecord.startRecording();
                                    retryState = audioRecord.getRecordingState();
                                }
                            }

                            if (retryState != 3) {
                                ok = false;
                            } else {
                                log(4, "EVENT,recorder start state recovered with " + Engine.intToStr(stage2));
                                ok = true;
                            }
                        } else {
                            ok = true;
                        }
                    } else {
                        ok = false;
                    }

                    stage2 = 550;

                } catch (Throwable err) {
                    ok = false;
                    engine.logException(2, "audiorecorder.OpendefaultX (" + Engine.intToStr(stage2) + ")", err);
                    // firsttry is cleared only when the open throws, not when it merely fails.
                    firsttry = false;
                }

                // A failed open still goes through the normal failure path when the rate was 9000
                // Hz or less. A failure at a higher rate skips it and drops to the 8000 Hz
                // fallback below.
                if (ok || !(configuredRate > 9000.0F)) {
                    if (!ok) {
                        engine.audioError = true;
                        if (engine.audioErrorCode < 1)
                            engine.audioErrorCode = 55;

                        log(2, "ERROR,cannot open audio recorder device");
                        if (minRate > 1) closeLine(true);
                        else closeLine(false);

                        // On failure, minRate 3 signals 214 and then waits 150 ms before
                        // returning.
                        if (minRate == 3) {
                            notifier.signal(214);
                            Engine.sleepMs(150L);
                        }
                        return false;
                    }

                    // Hardware effects need SDK 16. Each one is enabled when its setting is above
                    // 1, or above 0 unless effectMode is 1, and is bound to this recorder's audio
                    // session.
                    if (Engine.sdkVersion >= 16) {
                        int aec = engine.echoCancel;
                        if (aec > 1 || aec > 0 && engine.effectMode != 1) {
                            try {
                                if (AcousticEchoCanceler.isAvailable()) {
                                    log(5, "EVENT,audiorec set hardware aec");
                                    AudioEffect effect = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                                    if (effect != null) {
                                        // A successfully created echo canceler sets echoCancel to
                                        // 3. Later opens therefore always attempt it, whatever
                                        // effectMode is.
                                        engine.echoCancel = 3;
                                        effect.setEnabled(true);
                                    }
                                }
                            } catch (Throwable err) {
                                engine.logException(2, "audiorecorder.sethardwareaec", err);
                            }
                        }
                    }

                    if (Engine.sdkVersion >= 16) {
                        int denoise = engine.noiseSuppression;
                        if (denoise > 1 || denoise > 0 && engine.effectMode != 1) {
                            try {
                                if (NoiseSuppressor.isAvailable()) {
                                    log(5, "EVENT,audiorec set hardware denoise");
                                    AudioEffect effect = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                                    if (effect != null) {
                                        effect.setEnabled(true);
                                    }
                                }
                            } catch (Throwable err) {
                                engine.logException(2, "audiorecorder.sethardwarenoisesupress", err);
                            }
                        }
                    }

                    if (Engine.sdkVersion >= 16) {
                        int agc = engine.autoGain;
                        if (agc > 1 || agc > 0 && engine.effectMode != 1) {
                            try {
                                if (AutomaticGainControl.isAvailable()) {
                                    log(5, "EVENT,audiorec set hardware agc");
                                    AudioEffect effect = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                                    if (effect != null) {
                                        effect.setEnabled(true);
                                    }
                                }
                            } catch (Throwable err) {
                                engine.logException(2, "audiorecorder.sethardwareagc", err);
                            }
                        }
                    }

                    opened = true;
                    stage2 = 9;
                    log(3, "EVENT,audiorecorder opened successfully");
                    return true;
                }

                // After a high-rate failure the rate is reset to 8000 Hz and channelConfig is set
                // to -21. The next open then takes the codec remapping at channelConfig <= 0. This
                // is skipped when the endpoint has already reached state 15.
                if (endpoint == null || endpoint.state < 15) {
                    log(2, "ERROR,cannot open audio recorder device with high sample rate");
                    configuredRate = 8000.0F;
                    channelConfig = -21;
                    engine.sampleRateError = -21;
                }
                if (minRate > 1) closeLine(true);
                else closeLine(false);
                return false;

            } catch (Throwable err) {
                StringBuilder builder = new StringBuilder("audiorecorder.Open (");
                engine.logException(1, TextUtil.concat(stage2, builder, ")"), err);
                stage2 = 56149;
                if (minRate > 1) closeLine(true);
                else closeLine(false);
                return false;
            }
        }
    }
}
