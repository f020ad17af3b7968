package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.SpeexEncoder;

/**
 * Thread that turns captured 16-bit PCM frames into the payload selected by codec2 and hands each
 * encoded frame to sendExternal.
 */
public final class AudioRecorder extends Thread {

    public boolean opened = false;
    public SipEndpoint endpoint = null;
    public volatile boolean stopRequested = false;
    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder encoderWide = null;
    public SpeexEncoder encoderUltra = null;
    public g9main mainApp = null;
    public OpusCodec opusCodec = null;
    public IlbcCodec ilbcCodec = null;
    public AudioSink audioProcessor = null;
    public int codec2 = 0;
    public float sampleRate = 8000.0f;
    public float configuredRate = 8000.0f;
    public int channelCount = 1;
    public SipEngine engine = null;
    public gsmnative gsmCodec = null;
    public OpusCodec codecA = null;
    public OpusCodec codecD = null;
    public OpusCodec codecC = null;
    public AudioSink2 handler = null;
    public int bufferMode = 1;
    public boolean firstPayload = true;
    public RecordController controller = null;
    public final int frameSize2;
    public int blockSize2;
    public byte[] encodeBuffer = null;
    public int hangoverCount = 0;
    public int stage = 0;
    public boolean enabled = true;
    public boolean logOnceCache = true;
    public AudioQueue passThroughEncoder;


    /**
     * Encodes one captured frame of length bytes and sends it. Returns false only when the
     * recorder should stop: stop was requested, sending failed, or handleReadError declined the
     * failure. Returns true in every other case, including frames that are dropped.
     */
    public final boolean encodeFrame(int length, byte[] audioData) {
        int encodedSize = 0;
        // position code reported when encoding fails
        int location = 1;
        try {
            if (stopRequested)
                return false;
            stage = 43;
            location = 662;
            // Branch order matters. The fixed payload numbers 0, 8, 3 and 18 are tested before the
            // engine-configured payloads, and each configured payload is tested before its fixed
            // counterpart (104 to 106, 110 to 113). The first match wins.
            if (codec2 == 0) {		// PCMU
                // Every branch first checks that capture runs at its codec's rate. If not, it
                // stores the target rate, calls reopen with a code unique to that call site and
                // returns true. The current frame is not encoded, so no audio is sent until
                // capture runs at the new rate.
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(5);
                    return true;
                }
                // One output byte per 16-bit sample. For example, 320 input bytes (160 samples)
                // give 160 encoded bytes.
                encodedSize = length / 2;
                location = 100520;
                AudioConvert.linearToUlaw(audioData, encodedSize, encodeBuffer);
                engine.opusActive = false;
            } else if (codec2 == 8) {		// PCMA
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(6);
                    return true;
                }
                encodedSize = length / 2;
                location = 100521;
                engine.opusActive = false;
                int alawMode = engine.alawMode;
                if (alawMode == 1) {
                    AlawConverter.encode(audioData, encodedSize, encodeBuffer);
                } else if (alawMode == 2) {
                    if (handler == null) {
                        handler = new AudioSink2();
                    }
                    // This call takes a byte count rather than a sample count, so 2 * encodedSize
                    // equals length when length is even.
                    AudioSink2.convert(audioData, 2 * encodedSize, encodeBuffer);
                } else
                    AudioConvert.linearToAlaw(audioData, encodedSize, encodeBuffer);

            } else if (codec2 == 3 && engine.gsmUsage > 0) {		// GSM
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(7);
                    return true;
                }
                // fall back to the Java encoder when the native one fails to start
                if (gsmCodec == null && audioProcessor == null) {
                    gsmCodec = new gsmnative(engine);
                    if (!gsmCodec.init(true)) {
                        audioProcessor = new AudioSink(engine);
                    }
                }
                // audioProcessor is checked first. After a failed native init, gsmCodec stays
                // non-null and the Java encoder must still take precedence. Because one of the two
                // fields is always set after the first frame, native init is tried only once.
                if (audioProcessor != null) {
                    location = 100522;
                    encodedSize = audioProcessor.encode(audioData, length, encodeBuffer);
                } else {
                    location = 100523;
                    encodedSize = gsmCodec.encode(audioData, length, encodeBuffer);
                }

            } else if (codec2 == 18 && engine.g729Usage > 0) {
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(8);
                    return true;
                }
                // Encoder instances are created lazily on the first frame of their payload and
                // then reused. opusActive is updated only at creation.
                if (mainApp == null) {
                    mainApp = new g9main(engine);
                    mainApp.init(true);
                    engine.opusActive = false;
                }
                location = 100525;
                encodedSize = mainApp.encode(audioData, length, encodeBuffer);

            } else if (codec2 == engine.ilbcPayload && engine.ilbcUsage > 0) {		//ilbc
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(9);
                    return true;
                }
                if (ilbcCodec == null) {
                    ilbcCodec = new IlbcCodec(engine);
                    ilbcCodec.init(true);
                    engine.opusActive = false;
                }
                location = 100526;
                encodedSize = ilbcCodec.encode(audioData, length, encodeBuffer);

            } else if (codec2 == engine.speexNbPayload && engine.speexNbUsage > 0) {		// speex nb
                location = 100500;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(10);
                    return true;
                }
                if (speexEncoder == null) {
                    location = 100501;
                    speexEncoder = new SpeexEncoder();
                    speexEncoder.c(0, 3);
                    speexEncoder.a().h(SipEngine.speexOption);
                }
                location = 100502;
                encodedSize = encodeSpeex(speexEncoder, audioData, length, encodeBuffer);

            } else if (codec2 == engine.speexWbPayload && engine.speexWbUsage > 0 && channelCount > 0) {		//speex wb
                location = 7220;
                // Wideband accepts any rate within 1 kHz of 16000, so small float deviations from
                // a reopened device do not trigger another reopen.
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    location = 7222;
                    if (encoderWide == null) {
                        location = 7223;
                        encoderWide = new SpeexEncoder();
                        location = 7224;
                        encoderWide.c(1, 6);
                        location = 7225;
                        encoderWide.a().h(SipEngine.speexOption);
                    }
                    location = 110503;
                    // Only a warning; the short frame is still encoded.
                    if (length < 320)
                        log(5, "WARNING, passing " + SipEngine.intToStr(length) + " bytes for speexwb");
                    encodedSize = encodeSpeex(encoderWide, audioData, length, encodeBuffer);

                } else {
                    location = 7221;
                    sampleRate = 16000.0f;
                    reopen(11);
                    return true;
                }

            } else if (codec2 == engine.speexUwbPayload && engine.speexUwbUsage > 0 && channelCount > 0) {		// speex uwb
                location = 7226;
                if (sampleRate >= 31000.0f && sampleRate <= 33000.0f) {
                    if (encoderUltra == null) {
                        location = 7227;
                        encoderUltra = new SpeexEncoder();
                        encoderUltra.c(2, 8);
                        encoderUltra.a().h(SipEngine.speexOption);
                    }
                    location = 100506;
                    encodedSize = encodeSpeex(encoderUltra, audioData, length, encodeBuffer);
                    // Frames that are too short, or that arrive while closed with no hangover
                    // left, return here. They skip the common send step, so stage stays 43 instead
                    // of 51.
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 32000.0f;
                    reopen(12);
                    return true;
                }

            } else if (codec2 == 104 && engine.speexNbUsage > 0) {		// speex nb
                location = 7228;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(13);
                    return true;
                }
                // Same lazy creation and settings as the configured narrowband branch, so both
                // payload numbers produce identical encoder output.
                if (speexEncoder == null) {
                    location = 7229;
                    speexEncoder = new SpeexEncoder();
                    speexEncoder.c(0, 3);
                    speexEncoder.a().h(SipEngine.speexOption);
                }
                location = 100508;
                encodedSize = encodeSpeex(speexEncoder, audioData, length, encodeBuffer);

            } else if (codec2 == 105 && engine.speexWbUsage > 0 && channelCount > 0) {		// speex wb
                location = 7230;
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    if (encoderWide == null) {
                        location = 7231;
                        encoderWide = new SpeexEncoder();
                        encoderWide.c(1, 6);
                        encoderWide.a().h(SipEngine.speexOption);
                    }
                    location = 100510;
                    encodedSize = encodeSpeex(encoderWide, audioData, length, encodeBuffer);
                } else {
                    sampleRate = 16000.0f;
                    reopen(14);
                    return true;
                }

            } else if (codec2 == 106 && engine.speexUwbUsage > 0 && channelCount > 0) {		// speex uwb
                location = 7232;
                if (sampleRate >= 31000.0f && sampleRate <= 33000.0f) {
                    if (encoderUltra == null) {
                        location = 7233;
                        encoderUltra = new SpeexEncoder();
                        encoderUltra.c(2, 8);
                        encoderUltra.a().h(SipEngine.speexOption);
                    }
                    location = 100512;
                    encodedSize = encodeSpeex(encoderUltra, audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 32000.0f;
                    reopen(15);
                    return true;
                }

            } else if (codec2 == engine.opus8Payload && engine.opus8Usage > 0) {		// OPUS8
                // z is read but not used within this method.
                boolean z = SipEngine.opusOption;
                location = 7234;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(16);
                    return true;
                }
                if (codecA == null) {
                    location = 7235;
                    codecA = new OpusCodec();
                    codecA.init(-109, engine, true);
                    engine.opusActive = true;
                }
                encodedSize = codecA.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (codec2 == engine.opus16Payload && engine.opus16Usage > 0 && channelCount > 0) {		// OPUS16
                boolean z = SipEngine.opusOption;
                location = 7236;
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    if (opusCodec == null) {
                        location = 72370;
                        log(5, "EVENT, (audiorecorder) create opus wb");
                        opusCodec = new OpusCodec();
                        location = 72371;
                        opusCodec.init(-1011, engine, true);
                        engine.opusActive = true;
                    }
                    location = 72372;
                    encodedSize = opusCodec.encode(audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 16000.0f;
                    reopen(17);
                    return true;
                }

            } else if (codec2 == engine.opus48Payload && engine.opus48Usage > 0 && channelCount > 0) {		// OPUS48
                boolean z = SipEngine.opusOption;
                location = 7238;
                // Only a lower bound is checked: any rate of 47000 or more is accepted as 48 kHz.
                if (sampleRate < 47000) {
                    sampleRate = 48000.0f;
                    reopen(18);
                    return true;
                }
                if (codecC == null) {
                    location = 7239;
                    log(5, "EVENT, (audiorecorder) create opus");
                    codecC = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus");
                    codecC.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus done");
                    engine.opusActive = true;
                }
                encodedSize = codecC.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (codec2 == engine.opus24Payload && engine.opus24Usage > 0 && channelCount > 0) {		// OPUS24
                boolean z = SipEngine.opusOption;
                location = 7240;
                if (sampleRate >= 23000.0f && sampleRate <= 25000.0f) {
                    if (codecD == null) {
                        location = 7241;
                        codecD = new OpusCodec();
                        codecD.init(-1012, engine, true);
                        engine.opusActive = true;
                    }
                    location = 7242;
                    encodedSize = codecD.encode(audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 24000.0f;
                    reopen(19);
                    return true;
                }

            } else if (codec2 == 110 && engine.opus8Usage > 0) {		// OPUS8
                boolean z = SipEngine.opusOption;
                location = 7243;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(20);
                    return true;
                }
                // Shares codecA with the configured 8 kHz Opus payload. Unlike that branch, there
                // is no bufferMode or hangover return here, so the check at the common send step
                // decides.
                if (codecA == null) {
                    location = 7244;
                    codecA = new OpusCodec();
                    codecA.init(-109, engine, true);
                    engine.opusActive = true;
                }
                location = 7245;
                encodedSize = codecA.encode(audioData, length, encodeBuffer);

            } else if (codec2 == 111 && engine.opus16Usage > 0 && channelCount > 0) {		// OPUS16
                boolean z = SipEngine.opusOption;
                location = 7246;
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    if (opusCodec == null) {
                        location = 7247;
                        opusCodec = new OpusCodec();
                        opusCodec.init(-1011, engine, true);
                        engine.opusActive = true;
                    }
                    // Shares opusCodec with the configured 16 kHz Opus payload and goes straight
                    // to the common send check.
                    encodedSize = opusCodec.encode(audioData, length, encodeBuffer);
                } else {
                    sampleRate = 16000.0f;
                    reopen(21);
                    return true;
                }

            } else if (codec2 == 112 && engine.opus48Usage > 0 && channelCount > 0) {		// OPUS48
                boolean z = SipEngine.opusOption;
                location = 7248;
                // Like the configured 48 kHz branch, any rate from 47000 upward is kept without a
                // reopen.
                if (sampleRate < 47000.0f) {
                    sampleRate = 48000.0f;
                    reopen(22);
                    return true;
                }
                if (codecC == null) {
                    location = 7249;
                    log(5, "EVENT, (audiorecorder) create opus2");
                    codecC = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus2");
                    codecC.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus2 done");
                    engine.opusActive = true;
                }
                location = 7250;
                encodedSize = codecC.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (codec2 == 113 && engine.opus24Usage > 0 && channelCount > 0) {		// OPUS24
                boolean z = SipEngine.opusOption;
                location = 7251;
                if (sampleRate >= 23000.0f && sampleRate <= 25000.0f) {
                    if (codecD == null) {
                        location = 7252;
                        codecD = new OpusCodec();
                        codecD.init(-1012, engine, true);
                        engine.opusActive = true;
                    }
                    location = 7253;
                    encodedSize = codecD.encode(audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 24000.0f;
                    reopen(23);
                    return true;
                }

            } else {
                location = 7254;
                encodedSize = length / 2;
                AudioConvert.encodeDefault(audioData, encodedSize, encodeBuffer);
            }
            location = 7255;
            stage = 50;
            // A frame is sent only if it has at least bufferMode bytes and the stream is opened or
            // hangover frames remain. Otherwise it is discarded and stage is set to 51.
            if ((encodedSize >= bufferMode) && (opened || hangoverCount > 0)) {
                // Logs the payload name once, on the first frame actually sent.
                if (firstPayload) {
                    firstPayload = false;
                    log(3, "EVENT,recorder payload is " + SipEngine.intToStr(codec2) + " " + engine.codecDisplayName(engine.findCodec(codec2, false)));
                }
                location = 6621;
                // Stop is checked again because encoding can take long enough for a stop request
                // to arrive in between. No frame is sent after a stop.
                if (stopRequested)
                    return false;
                if (!sendExternal(encodedSize, encodeBuffer)) return false;
            } else stage = 51;
        } catch (Throwable e) {
            // Catches Throwable so a codec failure becomes a logged error tagged with the last
            // location reached. handleReadError decides whether the recorder keeps running (true)
            // or stops (false).
            if (!handleReadError("ARecord_Encode (" + SipEngine.intToStr(location) + ")", e)) return false;
        }
        return true;
    }

}
