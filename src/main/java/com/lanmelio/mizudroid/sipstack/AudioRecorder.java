/*
 * Captures microphone PCM on its own thread, encodes it and sends it as RTP to endpoints. run
 * repeats recordAudio, which reads the AudioRecord or builds paced silence and passes whole
 * buffers to queueFrame. preprocess then applies playback injection, voice detection, echo
 * cancellation, gain and inband DTMF. Normal calls continue through encodeExtern, encodeFrame,
 * sendExternal, sendRtpPacket and rtpReceive, while an endpoint that needs mixing gets raw
 * narrowband PCM straight through rtpReceive; each hop can run directly or through an AudioQueue.
 * openExEx or openInner lead into openExtra, reopen rebuilds the device, and terminate,
 * removeEndpoint and assignToBestEp manage the shared endpoint list.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.lanmelio.jvoip.ErrorReporter;
import com.lanmelio.jvoip.TextJoiner;
import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.SpeexEncoder;

/**
 * Almost all state is in public fields shared between the recording thread, the queue threads and
 * callers such as terminate, changePayload and appendDtmf. Only stopRequested, aliveCount and
 * openProgress are volatile, and openExtra is the only method that synchronizes on the instance.
 */
public final class AudioRecorder extends Thread
{ // records microphone audio for the endpoints
    /**
     * Static and shared by every recorder. The first init seeds it from engine.randomInt(0,7).
     * Each later construction steps it up by one and wraps from 10 back to 1, so after seeding it
     * always stays in 1..9.
     */
    public static int uidback;
    /**
     * Static counter. Each init pre-increments it and copies the result into recorderId, so the
     * first recorder gets 1 and every later one in the process gets the next number.
     */
    public static int uid;
    public static int instanceCount;
    /**
     * Static count of opened device recorders. openExEx raises it on a successful direct open and
     * closeLine() lowers it when it releases an AudioRecord, so it reflects devices held across
     * all instances.
     */
    public static int audioRecordCount;

    /**
     * True after openExtra creates a started AudioRecord, or when the engine reports that no
     * physical recorder is used for the endpoint. Both closeLine variants clear it, and most send
     * paths require it or a positive hangoverCount.
     */
    public boolean opened = false;
    /**
     * The platform capture object. openExtra releases and replaces it on every retry, so other
     * code must never cache it. closeLine() stops it, releases it and nulls it.
     */
    public AudioRecord audioRecord = null;
    // Endpoint whose audio is encoded by this recorder.
    public SipEndpoint endpoint = null;
    /**
     * Synchronized list of endpoints served by this recorder. setEndpoint adds to it,
     * removeEndpoint and the first pass of assignToBestEp remove from it, and rtpReceive and
     * terminate walk it. A null entry counts as a match in setEndpoint and blocks further
     * additions.
     */
    public List endpoints = null;

    /**
     * Read by the run loop and most per-block methods as the stop signal. terminate and the end of
     * run set it, and openExtra clears it again when a new open begins.
     */
    public volatile boolean stopRequested = false;

    /**
     * Narrowband, wideband and ultra-wideband Speex encoders. encodeFrame creates them on first
     * use with modes 0/1/2 at 8000, 16000 and 32000 Hz and then keeps them for the life of the
     * recorder.
     */
    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder encoderWide = null;
    public SpeexEncoder encoderUltra = null;

    public AlawByteConverter alawByteConverter = null;
    /**
     * Opus encoders for the 8, 16, 48 and 24 kHz payloads. encodeFrame creates each one lazily
     * with internal codec ids -109, -1011, -1013 and -1012. closeRecorder destroys them and clears
     * engine.audioActive.
     */
    public OpusCodec opus8Codec = null;
    public OpusCodec opusCodec = null;
    public OpusCodec opus48Codec = null;
    public OpusCodec opus24Codec = null;

    /**
     * GSM encoders. encodeFrame tries the native one first and creates the Java one only when
     * native init fails. From then on the Java one is used whenever it exists.
     */
    public NativeGsmCodec gsmCodec = null;
    public JavaGsmCodec javaGsmCodec = null;
    public G729Codec g729Codec = null;
    public IlbcCodec ilbcCodec = null;
    /**
     * RTP payload type number. encodeFrame uses it to choose the encoder, and sendRtpPacket writes
     * it into the header unless a DTMF event or an empty extension packet takes the slot.
     * changePayload and preprocess's conference path change it.
     */
    public int payloadType = 0;
    /**
     * Per-digit progress shared by both DTMF paths. sendRtpPacket counts RFC 2833 packets in it
     * (0..7), while preprocess adds milliseconds of inband tone time. Each path resets it to 0
     * when a digit or a pause ends.
     */
    public int counter = 0;

    // Pending RFC2833 DTMF digits and INFO digits.
    public String dtmfDigits = "";
    /**
     * Inband DTMF characters still to be generated by preprocess, taken from the front one at a
     * time. appendInfo clears the string before appending once more than 32 characters are
     * pending.
     */
    public String inbandDtmfDigits = "";
    /**
     * Tone source for the current inband digit. It is built with the digit character on the first
     * tone block and nulled when the digit's 195 ms are used up.
     */
    public DtmfTone dtmfGenerator = null;
    /**
     * Wall-clock millisecond at which a DTMF pause ends. A value of 0 means no pause, and both
     * DTMF paths compare it with SipEngine.nowMillis before sending the next digit.
     */
    public long dtmfDelayEnd = 0;

    /**
     * Capture rate in Hz. encodeFrame and preprocess overwrite it with the rate the payload needs
     * and then call reopen, so a changed value only takes effect at the next open.
     */
    public float sampleRate = 8000.0f;
    /**
     * Rate the device was last opened with. openExtra compares it with the wanted rate, allowing a
     * 2 Hz tolerance, to decide whether an already opened recorder can be reused.
     */
    public float openedSampleRate = 8000.0F;
    /**
     * Starts as engine.channels. The values -20, -21, -24 and -25 are written when the recorder is
     * forced to narrowband. While it is not positive, openExtra maps wideband codec ids to
     * narrowband ones and encodeFrame skips its wideband Speex and Opus branches.
     */
    public int channelCount=1;
    public SipEngine engine = null;
    /**
     * Internal codec id from engine.payloadToCodec. It is used with the engine's getFrameSize,
     * getFramesPerPacket, getFrameTime and getFrameBytes lookups to size every packet.
     */
    public int codec = -101;
    /**
     * Frames per packet and bytes per frame. allocBuffers multiplies them to get bufferSize, which
     * is the number of PCM bytes read and processed per packet.
     */
    public int frameCount = 1;
    public int frameSize = 320;
    /**
     * Minimum encoded size, in bytes, that encodeFrame will send. It is 20 for codec ids
     * -101/-102, 3 for -109 and -1010..-1013, and 1 otherwise, so smaller encoder outputs are
     * dropped.
     */
    public int bufferMode = 1;
    /**
     * Minimum PCM bytes preprocess needs before it processes a block. Shorter blocks are stored in
     * cacheBuffer and joined with the next block.
     */
    public int blockSize = 80;
    /**
     * frameCount × 8 × frame bytes, or packetBytes/bitperse × 8 when those override it.
     * sendRtpPacket also uses it as the RTP timestamp step for DTMF packets and as the unit of
     * DTMF event duration.
     */
    public int bitsPerPacket = 240;
    /**
     * Set whenever frame timing is recomputed. Together with engine.fixRtpSkew it enables the
     * drift correction in sendRtpPacket.
     */
    public boolean checkSkew = false;
    /**
     * Milliseconds of audio per packet (frameCount × frame time). Read pacing, silence pacing,
     * interval statistics and skew correction all measure against it, and the ones that divide by
     * it guard against 0 first.
     */
    public int packetInterval = 20;
    public int packet_count=0;
    public boolean firststart=true;
    public boolean first_open=true;
    public int sendqueue_size=0;
    public byte[] sendBuffer=null;

    public long createdTime=0;
    public long lastCheckTime=0;
    /**
     * Account configuration taken from the first endpoint or the engine. openInner and openExtra
     * post numeric notices through it when opening keeps failing.
     */
    public AccountConfig reporter=null;

    public boolean aec_isecho=false;
    public int aec_errcode=0;
    /**
     * terminate keeps the device open for another in-call endpoint only while this is false.
     */
    public boolean bFatalError=false;

    /**
     * Gain applied to the current block. preprocess recomputes it from the endpoint's or engine's
     * input gain on every block and then scales it for fast-AEC ducking or boosting.
     */
    public float volumeGain = 1.0F;

    /**
     * Tracks whether fast-AEC ducking is in effect, so the start and stop of ducking are logged
     * once each and audioSession is reset on each change.
     */
    public boolean aecSuppressing = false;
    /**
     * One-shot flag so that only the first DTMF packet, inband or RFC 2833, is logged.
     */
    public boolean firstDtmfPacket = true;

    public byte[] scratchBuffer = null; // scratch buffer used for the resampler

    /**
     * Unique number from uid. It appears in every log suffix so that lines from several recorders
     * can be told apart.
     */
    public int recorderId = 0;

    /**
     * Created on the first processed block. Ducking starts only while its lastTime is 0, and it is
     * reset whenever ducking switches on or off.
     */
    public AudioSession audioSession = null;

    public long lastts1=0;
    public long lastts2=0;
    public long lastts3=0;
    public long lastts4=0;
    public long lastts5=0;

    public boolean bRecording=false;
    public boolean aec_active=false;
    public int bufferskew=0;
    public boolean paused=false;

    /**
     * Copy of engine.audioDeviceName taken at construction and at each openExEx.
     */
    public String currentDevice = "";
    public String owner="";
    public String priority="";
    public boolean terminated=false;
    public int attempt=0;
    public SipEndpoint collected_actep=null;

    public int aec_taskid=0;
    public int last_sendqueue_size=999;
    public int min_sendqueue_size=999;
    public volatile int aliveCount=0;
    public boolean logged=false;
    /**
     * Time terminate last started. A second call within 60 s returns at once. Both exits that
     * complete reset it to 0, so the guard only blocks calls that overlap one still running.
     */
    public long last_terminate=0;
    public int skipCount=0;
    public int sentCount=0;
    /**
     * Last time raw conference PCM was sent. For a muted endpoint, preprocess sends a zeroed
     * keep-alive block once this is older than engine.rtpKeepAliveInterval.
     */
    public long lastSendTime=0;

    public int streamvolume=0;
    public int alfabs_gsm_osszeg=0;
    public int alfabs_gsm_count=0;
    /**
     * Length of the RTP header built by the last sendRtpPacket call, including any extension and
     * DTMF event bytes. The voice payload starts at this offset in m_out.
     */
    public int headerLength = 0;
    public int readErrorCount=0;
    /**
     * Consecutive failed reads (fewer than 1 byte). It is reset on each complete buffer and at
     * thread start, sets how long the read loop backs off, and triggers the narrowband reopens
     * after 50 and 200 failures.
     */
    public int emptyReadCount=0;
    /**
     * Time of the last complete buffer. The narrowband reopen in recordAudio needs more than 3000
     * ms without one.
     */
    public long lastReadTime=0;
    public long lastErrorTime=0;

    /**
     * PCM bytes per packet (frameCount × frameSize), set by allocBuffers and used as the read
     * size. openExtra declares a local variable with the same name for the device buffer, and that
     * local does not change this field.
     */
    public int bufferSize=640;
    /**
     * Size of every work buffer: twice bufferSize plus 128, with a floor of 3600 bytes. The extra
     * room lets preprocess append cached bytes after a full block.
     */
    public int allocSize = 3600;
    /**
     * Byte count of the last read or silence frame. Inband DTMF converts it to milliseconds to
     * advance its timing.
     */
    public int lastBytesRead = 640;
    /**
     * Capture buffer filled by recordAudio. A partial read stays at its start until bufOffset
     * reaches bufferSize.
     */
    public byte[] audioBuffer = null;
    /**
     * Encoder output. sendExternal copies it when queuing, because the next frame overwrites it.
     */
    public byte[] encodeBuffer = null;
    /**
     * RTP packet under construction in sendRtpPacket: header, optional extension, then the DTMF
     * event or voice payload.
     */
    public byte[] m_out = null;
    /**
     * Per-endpoint copy of the outgoing packet in rtpReceive. It grows to max(frames, allocSize)
     * when too small and is never shrunk.
     */
    public byte[] earlyMediaBuffer = null;

    /**
     * Start time of the silence pacing. openExtra and run reset it together with idleCount.
     */
    public long openTime=0;
    /**
     * Silence frames produced since openTime. recordAudio compares it with the elapsed time
     * divided by packetInterval to stay in step with real time.
     */
    public long idleCount = 0L;
    public long readStartTime=0;
    public long lastLogTime=0;
    public long lastVolumeTime=0;
    public long lastQueueCheckTime=0;
    public long lastRestartTime=0;
    public int restartCount=0;
    public long totalRead=0;
    public long totalSent=0;
    public long totalDropped=0;
    public int sendCount=0;

    public int encoderQueueMode=-1;
    public int externalQueueMode=-1; //-1: not decided yet, 0: send directly, 1: send through extqueue
    public boolean firstRead=true;
    public boolean firstSend=true;
    public int silenceCount=0;
    public int voiceCount=0;
    public long lastVoiceTime=0;
    public int dtmfCount=0;

    /**
     * RTP version 2, shifted into the top two bits of the first header word.
     */
    public final int rtpVersion=2;
    public int intPos1=0;
    public int intPos2=0;
    /**
     * Four-byte scratch arrays filled with SipEngine.writeInt and copied into m_out for every
     * packet. They are reused for each packet rather than allocated.
     */
    public final byte[] timestampBytes=new byte[4];
    public final byte[] ssrcBytes=new byte[4];
    public final byte[] fixedHeader=new byte[4];

    // Queue used to encode captured frames asynchronously.
    public AudioQueue queue=null;
    /**
     * Queue that runs preprocess off the read thread; queueFrame creates it with mode 2 on first
     * need. extqueue (mode 4) is created by sendExternal. terminate shuts down and nulls all three
     * queues, and the next frame recreates them as needed.
     */
    public AudioQueue preprocessQueue;
    public AudioQueue extqueue=null;

    /**
     * Counter stamped into the payload in latency test mode, together with
     * SystemClock.elapsedRealtime.
     */
    public int sequence = 0;

    /**
     * Bytes waiting in cacheBuffer because the last block was shorter than blockSize. allocBuffers
     * and openExtra clear it without clearing the cached bytes.
     */
    public int bufferCount = 0;
    public byte[] cacheBuffer = null;
    /**
     * Set by the first accepted changePayload call. From then on a new payload also needs forceSet
     * or engine.isPayloadChangeAllowed.
     */
    public boolean payloadSet = false;

    /**
     * Counts read or silence iterations. Fewer than 6 logs each read in detail, more than 1
     * enables the slow-read warning, and more than 20 allows VAD silence suppression.
     */
    public int endpointIndex = 0;

    // Reported as "read" in the log suffix.
    public long readCount = 0;
    /**
     * Set by changePayload when the new payload needs a different sample rate. preprocess then
     * reopens at its next block and clears it.
     */
    public boolean opening = false;
    /**
     * Counts reopen calls. From the 20th call on, reopen only logs (once) and returns.
     */
    public int reopenCount = 0;
    /**
     * Skew state in sendRtpPacket: 1 after a sequence number is skipped, back to 0 once drift is
     * back in range. The log suffix prints it under the label failed.
     */
    public int bytesPending = 0;
    /**
     * Number of timed device reads and their total duration. They are only measured while
     * engine.logLevel is 5 or more, and logReadInterval prints their average and resets both.
     */
    public long readIoCount = 0;
    public long readIoTime = 0;
    /**
     * Anchor time for RTP skew measurement. Setting it to 0 (reopen, DTMF, end of playback) makes
     * sendRtpPacket start measuring again from the next packet.
     */
    public long lastEventTime = 0;
    public int audioSourceId = -1;
    public int audioSessionId = -1;
    /**
     * closeLine(boolean) sets it on entry and clears it on exit, so it is non-zero only while a
     * close is in progress. During that window a nested closeLine(boolean) returns at once and
     * recordAudio does not read.
     */
    public long lastCloseTime = 0;
    // Set while the recorder is being opened.
    public boolean busy = false;
    /**
     * Outgoing packets passed to rtpReceive, including packets that end up not sent.
     */
    public long packetCount = 0;

    /**
     * Complete reads counted for checkReadIntervalStat. It is cleared after each of that method's
     * two checkpoints.
     */
    public long expectedFrameTime = 0L;
    public long firstPacketTime=0; //statisztikahoz
    /**
     * Start of the window logReadInterval evaluates. It is set at the first complete read and
     * cleared by logReadInterval.
     */
    public long intervalStartTime=0;
    /**
     * Limits the zero-read reopen in recordAudio to one per recorder.
     */
    public boolean reopenedOnZeroRead=false;
    /**
     * While less than 60 s have passed since this time, recordAudio skips reading and sleeps 1 ms.
     * A clock that moved backwards makes the difference negative, and that also ends the pause.
     */
    public long pausedAt=0;
    /**
     * Set by openInner from engine.alternativeDevice when the device cannot be opened. A positive
     * value lets silence frames be built and sent without an open device, and values above 2 force
     * the silence path even when opened.
     */
    public int hangoverCount = 0;
    public int zeroReadTotal=0;
    /**
     * Becomes 3 the first time the endpoint is seen in states 12..14, so engine.checkpoint is
     * called only once per recorder.
     */
    public int recorderState=0;
    /**
     * Bytes of an incomplete read already in audioBuffer. The next read appends at this offset and
     * asks only for the remaining bufferSize − bufOffset bytes.
     */
    public int bufOffset=0;
    /**
     * Progress marker printed by handleReadError together with openProgress to show where a block
     * failed.
     */
    public int stage = 0;
    /**
     * End time of the last read or silence step. Silence pacing sleeps for packetInterval minus
     * the time since then.
     */
    public long lastLoopTime=0;
    public long lastReadDurationMs=0;
    public int lastReadBytes=0;
    /**
     * Anchor and frame count for silence pacing during playback. A frame n is due at firstSendTime
     * + n × packetInterval.
     */
    public long firstSendTime = 0;
    public long sendFrameCount=0;
    public int gotErrCbTime=0;
    /**
     * One-shot log switch shared by several waiting and caching messages, so a repeating condition
     * is logged once rather than on every loop.
     */
    public boolean logOnceCache = true;
    public int bytesRead=0;

    public boolean firsttry = true;

    public int audioState = 0;

    public Provider provider = null;

    /**
     * Last device name used for an open, returned by getOpenedDeviceName when building the name
     * fails.
     */
    public String lastDeviceName = "";
    /**
     * Label of the capture source chosen by openExtra, such as MIC or DEFAULT, used in logs and in
     * the device name.
     */
    public String audioSource = "";
    public boolean failed = false;

    /**
     * Handoff flag between openExEx and the recording thread. openExEx sets it to 1 after storing
     * the fields below, and then polls it every 50 ms for up to 200 rounds.
     */
    public int openstage = 0;
    /**
     * Parameters of a deferred open. recordAudio passes them to openInner as mediaport,
     * audiodevice_rec and srestart, so opensample ends up as the number of open attempts.
     */
    public SipEndpoint pendingEndpoint=null;
    public int openmin = 0;
    public int openbit = 999;
    public int opensample = 999;

    /**
     * Progress code set throughout the open code, printed when an open or a read fails. After a
     * recovered start it holds the number of the step that succeeded.
     */
    public volatile int openProgress = 0;

    public int index = 0;
    public long acc = 0L;
    public int minbuffsize = 0;
    public int frameIndex = 0;
    public int dropindex = 0;
    public long rectime = 0L;
    public int levelCount = 0;
    public int lastLevel = -1;

    public int lastSN = -1;
    /**
     * Errors counted by handleReadError: more than 4 sets engine.errTerminate, more than 6 stops
     * retrying. Each packet sent by sendRtpPacket lowers it by 2 while it is positive, so after a
     * single error it can end at -1.
     */
    public int exceptionCount = 0;

    public boolean firstPayload = true;
    public boolean enabled = true; // log the first occurrence only

    public boolean finished = false;
    public boolean active = false;
    /**
     * How many of checkReadIntervalStat's two checkpoints have run (0, 1 or 2).
     */
    public int intervalCheckCount = 0;
    public long startTimeMs = 0L;
    /**
     * Audio path from engine.getAudioPath, read once by queueFrame when audioMode is 1 and cached
     * here; -1 means not read yet.
     */
    public int lastState = -1;
    public int bufferIndex = -1;

    /**
     * Start of the current VAD silence window. While it lasts (up to 25 s) preprocess drops blocks
     * and only advances the timestamp. After that the window ends, one block is sent and the next
     * silent block opens a new window.
     */
    public long silenceStartTime = 0L;
    /**
     * Packets counted since lastEventTime. Compared with the elapsed time in sendRtpPacket to
     * measure drift.
     */
    public long sentPacketCount = 0L;
    /**
     * Signed drift score: it rises while sending runs ahead of real time and falls while it lags.
     * It is halved when the direction flips. Beyond fixRtpSkew × 20 a packet is skipped; below
     * fixRtpSkew × -10 one is doubled or the timestamp jumps.
     */
    public int rtpSkew = 0;
    public int headerWord;

    /**
     * Last keep-alive time for a muted endpoint in sendRtpPacket; silence is sent once per
     * engine.rtpKeepAliveInterval.
     */
    public long lastKeepAliveTime = 0;
    /**
     * Marker bit for the next header. It is set for the first packet of an RFC 2833 digit and
     * cleared as soon as it is written.
     */
    public int markerBit = 0;
    /**
     * packetInterval seen at the previous skew check. A change restarts drift measurement, because
     * earlier packets had a different length.
     */
    public long lastFrameMs = 0;
    /**
     * 1 when the header gets an extension block; written into the X bit of the first header word.
     */
    public int extraHeaderFlag;

    /**
     * Builds a recorder for ep. The engine comes from ep. assignEndpoint may accept ep, pick
     * another endpoint or none, and reporter comes from whichever endpoint ends up assigned. init
     * then numbers the recorder and picks the starting payload.
     */
    public AudioRecorder(SipEndpoint ep)
    {
        super();

        engine=ep.engine;

        // Must exist before assignEndpoint, because setEndpoint and assignToBestEp iterate this
        // list and add to it.
        endpoints=Collections.synchronizedList(new LinkedList<>());
        assignEndpoint(ep);
        if (endpoint!=null) reporter=endpoint.accountConfig;

        init();
    }

    /**
     * Builds a recorder with no endpoint. reporter comes from the engine, and an endpoint is
     * attached later through assignEndpoint, setEndpoint or openExtra.
     */
    public AudioRecorder(SipEngine ac)
    {
        super();
        engine=ac;
        reporter=ac.accountConfig;
        endpoints=Collections.synchronizedList(new LinkedList<>());
        if (endpoint!=null) endpoint=null;

        init();
    }

    /**
     * Resets open state and timing, takes the channel count and device name from the engine, picks
     * the initial payload and assigns recorderId. Errors are logged rather than thrown, so the
     * constructors always complete.
     */
    public final void init()
    {
        try
        {
            this.setName("AudioRecorder");

            opened=false;

            createdTime=(SipEngine.nowMillis());
            lastCheckTime=(SipEngine.nowMillis());
            SystemClock.elapsedRealtime();
            openTime=(SipEngine.nowMillis());
            idleCount=0;

            channelCount =engine.channels;
            engine.recorderFailed=false;
            currentDevice=engine.audioDeviceName;

            // engine.forcedCodec of -1 means none is forced. A forced payload is used only when
            // the engine reports that it supports it; otherwise the preferred codec stays.
            payloadType = engine.getPreferredCodec();
            if (engine.forcedCodec!=-1 && engine.isCodecSupported(engine.forcedCodec)) payloadType = engine.forcedCodec;

            // Engine-wide count of recorders ever created. It is raised here and no method in this
            // class lowers it.
            engine.recorderCount++;
            recorderId =++uid;

            if (uidback==0) uidback=engine.randomInt(0,7);
            uidback++; if (uidback>=10) uidback=1;

            log(5, "EVENT,new audiorecorder created (" + engine.describe(this) + ")" );
            if (endpoint!=null)
            {
                // The endpoint's recorder priority is copied to the engine only when an endpoint
                // was attached during construction.
                engine.recPriority=endpoint.recPriority;
            }
            return;
        }
        catch (Throwable t)
        {
            engine.logError(3, "audiorecorder.ctor ", t);
        }
    }

    /**
     * Closes the recorder for ep_partner. It shuts down the three queues and flushes the read
     * statistics. When closeRecorderMode is 3 or more, it also detaches ep_partner and keeps the
     * device running if another listed endpoint is still in state 10..14. Otherwise it marks the
     * recorder stopped and closes line and codecs.
     */
    public final void terminate(SipEndpoint ep_partner)
    {
        // Re-entry guard: a call within 60 s of a start that has not yet reset last_terminate is
        // ignored. A negative difference (clock moved back) does not block.
        if (last_terminate!=0 && SipEngine.nowMillis()-last_terminate<60000 && (SipEngine.nowMillis()-last_terminate>=0)) return;
        last_terminate=SipEngine.nowMillis();

        {
           // The queues are shut down even when the device stays open. queueFrame, encodeExtern
           // and sendExternal recreate them lazily on the next frame.
           if (queue!=null)
           { try { queue.shutdown(); } catch (Throwable ignore){} queue=null;}

           if (preprocessQueue!=null)
           { try { preprocessQueue.shutdown(); } catch (Throwable ignore){} preprocessQueue=null;}

           if (extqueue!=null)
           { try { extqueue.shutdown(); } catch (Throwable ignore){} extqueue=null;}
        }

        logReadInterval();
        // The same as closeRecorderMode ≥ 3: only these modes hand the recorder on to a remaining
        // endpoint.
        if (engine.closeRecorderMode==3 || engine.closeRecorderMode>3)
        {
            removeEndpoint(ep_partner);
            // Keeping the device open is only considered when no fatal error, stop or engine
            // shutdown is pending.
            if (!bFatalError && !terminated && !stopRequested && !engine.exiting && !engine.terminating)
            {
                //keep recording while another endpoint is still in a call
                boolean keepOpen=false;
                try
                {
                    Iterator iterator=endpoints.iterator();
                    while (iterator.hasNext())
                    {
                        SipEndpoint ep=(SipEndpoint) iterator.next();
                        // A remaining endpoint other than ep_partner in state 10..14 is enough to
                        // keep the device open. removeEndpoint has already taken ep_partner out of
                        // the list, so this also excludes any duplicate entry.
                        if (ep!=null && ep.state<15 && ep.state>=10 && ep!=ep_partner)
                        {
                            keepOpen=true;
                            break;
                        }
                    }
                }
                catch (Throwable t)
                {
                    engine.logError(3, "audiorecorder.HasBestEp ", t);
                }

                if (keepOpen)
                {
                    log(5,"EVENT,not closing audio rec on terminate b");
                    // Clearing the guard lets the next terminate for the remaining endpoint run at
                    // once instead of waiting 60 s.
                    last_terminate=0;
                    return;
                }
            }
        }

        // Set before and after closeRecorder, so stopRequested is true once terminate returns.
        stopRequested=true;
        closeRecorder();
        stopRequested=true;
        last_terminate=0;
    }

    /**
     * Passes one encoded payload on to sendRtpPacket, directly or through extqueue. The first call
     * without a queue fixes externalQueueMode from engine.useSendQueue: below 1 direct, above 1
     * queued, exactly 1 queued only with 6 or more active calls. Empty input (unless
     * sendEmptyPackets is set), null data, engine termination and errors all return true. Only a
     * missing queue returns false, which stops the caller.
     */
    public final boolean sendExternal(int len, byte[] data)
    {
        int i=1; //step reached, reported on error
        try
        {
            // A zero-length payload goes on only when engine.sendEmptyPackets is at least 1, and
            // sendRtpPacket then sends a header-only packet.
            if ((len<1 && engine.sendEmptyPackets<1) || data==null) return true;

            if (engine.terminating) return true;

            i=11;
            // The field is read once into a local, so a concurrent terminate that nulls extqueue
            // does not affect the null check that follows.
            AudioQueue current=extqueue;
            i=4;
            if (current==null)
            {
                i=12;
                boolean useQueue=false;
                // externalQueueMode 0 means the decision was direct, so later calls skip the
                // settings lookup; 1 means queued.
                if (externalQueueMode!=0)
                {
                    if (externalQueueMode==1) useQueue=true;
                    else
                    {
                        int setting=engine.useSendQueue;
                        if (setting<1) externalQueueMode=0;
                        else if (setting>1) { externalQueueMode=1; useQueue=true; }
                        else if (engine.getActiveCallCount()>=6) { externalQueueMode=1; useQueue=true; }
                        else externalQueueMode=0;
                    }
                }

                if (!useQueue)
                {
                    i=122;
                    return sendRtpPacket(len,data);
                }

                i=3;
                // The new queue is stored in the field before it is started, so the packet below
                // can be queued on it in the same call.
                AudioQueue created=extqueue=new AudioQueue(null,this,4);
                i=31;
                created.start();
                i=4;
            }

            i=2;
            if (extqueue==null)
            {
                if (engine.logLevel >=5) { log(5,"WARNING, no audio rec queue3"); }
                return false;
            }

            i=4;
            AudioPacket packet=new AudioPacket();
            i=41;
            packet.endpoint=endpoint;
            i=42;
            packet.length=len;
            i=43;
            // The payload is copied because encodeBuffer is overwritten by the next frame while
            // the packet waits in the queue. The 64 spare bytes match the other queueing paths.
            byte[] buf=packet.data=new byte[len+64];
            i=5;
            System.arraycopy(data,0,buf,0,len);
            i=6;
            extqueue.addData(packet);
            return true;
        }
        catch (Throwable t)
        {
            // i is the last step reached, so the error log shows which statement failed.
            engine.logError(3, TextJoiner.appendIntToString(i, new StringBuilder("audioplayer.ARecord_SendeExtern ("), ")"), t);
        }
        return true;
    }

    /**
     * Level 1 and below are always logged; higher levels only up to engine.logLevel. Below level 2
     * the message goes out bare while engine.logLevel is 5 or less. Every other message gets a
     * suffix with recorderId, open or closed, terminated, payload and codec names, readCount and
     * bytesPending.
     */
    public final void log(int loglevel, String message)
    {
        if (engine == null)
            return;
        if (loglevel <= 1 || loglevel <= engine.logLevel)
        {
            if (loglevel < 2 && engine.logLevel <= 5)
                engine.log(loglevel, message, false);
            else
                engine.log(loglevel, message + " [audiorecorder " + Integer.toString(recorderId) + " " + (opened ? "opened " : "closed ") + (stopRequested ? "terminated " : "") + ""+", codec: "+engine.getPayloadName(payloadType)+"/"+engine.getCodecName(codec,0) + ", read: " + Long.toString(readCount) + ", failed: " + Integer.toString(bytesPending) + "]", false);
        }
    }

    /**
     * Returns "A_" + engine.audioSourceMode + "_" + audioSource; for example mode 6 with source
     * VOICE_COMMUNICATION gives "A_6_VOICE_COMMUNICATION". If building the name throws,
     * lastDeviceName is returned instead.
     */
    public final String getOpenedDeviceName()
    {
        String s = "";
        try
        {
            s = "A_" + Integer.toString(engine.audioSourceMode) + "_" + audioSource;
        }
        catch (Throwable e)
        {
            engine.logException(2, "audiorecorder.GetOpenedDeviceName", e);
            return lastDeviceName;
        }
        return s;
    }

    /**
     * Advances the endpoint's RTP timestamp by 160 and stamps lastSentTime for a frame that is not
     * sent (silence suppression, empty AEC output, muted drop, reopen). The receiver then sees a
     * gap in time rather than a shifted stream. Without an endpoint it does nothing.
     */
    public final void addFrame()
    {
        if (this.endpoint == null)
            return;
        if (checkSkew)
            this.endpoint.rtpTimestamp += 160;
        else
            this.endpoint.rtpTimestamp += 160;

        this.endpoint.lastSentTime = SipEngine.nowMillis();
    }

    /**
     * Sizes the work buffers from the current frame layout. For example 2 × 320 = 640 bytes gives
     * 2 × 640 + 128 = 1408, raised to the 3600 floor, while 6 × 640 = 3840 gives 7808. The arrays
     * are replaced, so it must run after any change to frameCount or frameSize, as reopen and run
     * do.
     */
    public final void allocBuffers()
    {
        try
        {
            bufferSize = frameCount * frameSize;

            lastBytesRead = bufferSize;
            allocSize = bufferSize*2+128;
            if (allocSize < 3600) allocSize = 3600;

            audioBuffer = new byte[allocSize];
            encodeBuffer = new byte[allocSize];
            m_out = new byte[allocSize];

            // Cached partial bytes are dropped because they were sized for the old frame layout.
            // cacheBuffer itself is kept and grows again if needed.
            bufferCount = 0;
        }
        catch (Throwable e)
        {
            engine.logException(3, "audiorecorder.InitRunner", e);
        }
    }

    /**
     * Compares the measured time per read with packetInterval over the window since
     * intervalStartTime. With 20 ms and 1000 reads in 26000 ms, eival 1300 exceeds 1200: the
     * endpoint is flagged for reopen and, past 1000 reads, CPU counters rise (capped at 18 and
     * 10). In-range windows lower highRecorderCpuUsage by 5. The window always restarts
     * afterwards.
     */
    public final void logReadInterval()
    {
        // Fewer than 21 reads give too noisy an average; the counters are still reset at the end.
        if (readCount > 20 && intervalStartTime!=0 && packetInterval>0)
        {
            try
            {
                if (readIoCount>0 && engine.logLevel >= 5) log(5, "EVENT, stat packet read io avgtime: " + Long.toString(readIoTime / readIoCount));
                readIoCount = 0; readIoTime = 0;

                // from here on intervalStartTime holds the elapsed time since the first send
                intervalStartTime = SipEngine.nowMillis() - intervalStartTime;
                // Packets' worth of elapsed time; it is compared with the reads actually done,
                // within ±20 %.
                long eival = intervalStartTime / packetInterval;
                engine.recorderIntervalStat = " rival: " + Long.toString(intervalStartTime / readCount) + ", eival: " + Long.toString(packetInterval);
                if (eival > 1.2 * readCount || eival < 0.8 * readCount)
                {// > 1.2 or < 0.8
                    if (endpoint != null) endpoint.readIntervalBad = true;
                    if (endpoint != null) endpoint.audioReopenNeeded = true;
                    if (engine.logLevel >= 3) log(3, "WARNING, stat packet read frame ival is " + Long.toString(intervalStartTime / readCount) +
                                                   " instead of " + Long.toString(packetInterval) + " (" + Integer.toString(frameCount) + "/" + Integer.toString(engine.getFrameTime(codec))
                            + "/" + Integer.toString(bufferSize)+")");
                    if (readCount > 1000 && engine.highCpuUsage < 18)
                    {
                        // A negative stored value is lifted to 0 before counting, so the first
                        // slow window gives 1.
                        if (engine.highCpuUsage < 0) engine.highCpuUsage = 0;
                        engine.highCpuUsage++;
                        engine.saveSetting("subshighcpuusage2", Integer.toString(engine.highCpuUsage));
                    }
                    if (readCount > 1000 && engine.highRecorderCpuUsage < 10)
                    {
                        engine.highRecorderCpuUsage++;
                        engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highRecorderCpuUsage));
                    }
                } else
                {
                    if (engine.logLevel >= 5) log(5, "EVENT, stat packet read frame ival is " + Long.toString(intervalStartTime / readCount) +
                                                   ". precalc was: "+Long.toString(packetInterval)+" ("+ Integer.toString(frameCount) +"/"+Integer.toString(engine.getFrameTime(codec))
                            + "/" + Integer.toString(bufferSize)+")");
                    if (readCount > 1000 && engine.highRecorderCpuUsage > 0)
                    {
                        engine.highRecorderCpuUsage -= 5;
                        if (engine.highRecorderCpuUsage < 0) engine.highRecorderCpuUsage = 0;
                        engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highRecorderCpuUsage));
                    }
                }
            }
            catch (Throwable e)
            {
                engine.logException(1, "audiorecorder.LogRIValStat", e);
            }
        }
        intervalStartTime = 0;
        readCount = 0;
    }

    /**
     * Runs PCM through a Speex encoder and collects the output in dst. With one frame per packet,
     * or input not longer than one frame, the whole buffer goes in at once. Otherwise it is fed
     * frameSize bytes at a time: 640 bytes with frameSize 320 become two calls, then a single
     * getProcessedData. Returns the encoded byte count, or 0 after an error.
     */
    public final int encodeSpeex(SpeexEncoder coder, byte[] src, int srclen, byte[] dst)
    {
        int subrun = 1, i;
        try
        {
            if (frameCount < 2 || srclen <= frameSize)
            {
                subrun = 2;
                coder.processData(src, 0, srclen);
                subrun = 3;
                return coder.getProcessedData(dst, 0);
            } else
            {
                // feed the encoder one frame at a time
                for (i = 0; i < srclen; i += frameSize)
                {
                    subrun = 6;
                    coder.processData(src, i, frameSize);
                }
                subrun = 8;
                return coder.getProcessedData(dst, 0);
            }
        }
        catch (Throwable e)
        {
            engine.logException(3, "audiorecorder.SpeexEncode (" + Integer.toString(subrun) + ")", e);
        }
        return 0;
    }

    /**
     * Rebuilds the device at the current sampleRate. Up to 7 openExtra calls pass the try index as
     * minRate and keepRate true, so the rate is not recomputed, with a 100 ms pause after the
     * third failure. If all fail above 9000 Hz, the same sequence runs at 8000 Hz with
     * channelCount -20. busy stays true throughout, so changePayload leaves framing alone. An
     * endpoint at state 15 or above ends the attempt.
     */
    public final void reopen(int reopencause)
    {
        try
        {
            reopenCount++;
            // From the 20th call on, reopen only logs (once) and returns, which stops endless
            // reopen loops.
            if (reopenCount >= 20)
            {
                if (reopenCount == 20)
                {
                    log(5, "ERROR,skipping reopen because too many");
                }
                return;
            }
            log(3, "EVENT,reopen audio recorder with samplerate " + Float.toString(sampleRate) + " old was " + Float.toString(openedSampleRate));
            busy = true;
            opening = false;
            engine.recorderReady = false;
            lastEventTime = 0;

            // The timestamp is advanced across the reopen gap, so the stream keeps moving while no
            // audio is read.
            addFrame();
            closeLine(false);
            System.gc();
            boolean lineOpened = false;
            if (this.endpoint != null && this.endpoint.state >= 15)
            {
                log(5, "EVENT,ep terminated");
                busy = false;
                return;
            }

            // A short pause before reopening when an old AudioRecord object is still referenced.
            if( audioRecord != null )
                SipEngine.sleep(1);
            for (int i = 0; i < 7; i++)
            {
                lineOpened = openExtra(i, reopencause, endpoint, true);
                if (lineOpened)
                {
                    allocBuffers();
                    break;
                } else if (this.endpoint != null && this.endpoint.state >= 15)
                {
                    log(5, "EVENT,ep terminated");
                    busy = false;
                    return;
                } else if (i == 2)
                    SipEngine.sleep(100);
            }
            if (this.endpoint != null && this.endpoint.state >= 15)
            {
                log(5, "EVENT,ep terminated");
                busy = false;
                return;
            }
            if (!lineOpened && sampleRate > 9000)
            {
                log(4, "WARNING,reopen retry with narrowband");
                // A non-positive channelCount makes openExtra map wideband codec ids to narrowband
                // and makes encodeFrame skip its wideband branches. The engine copy reports the
                // same state.
                channelCount = -20;
                engine.recorderChannelCount = -20;
                sampleRate = 8000;
                for (int i = 0; i < 7; i++)
                {
                    lineOpened = openExtra(i, reopencause, endpoint, true);
                    if (lineOpened)
                    {
                        allocBuffers();
                        break;
                    } else if (this.endpoint != null && this.endpoint.state >= 15)
                    {
                        log(5, "EVENT,ep terminated");
                        busy = false;
                        return;
                    } else if (i == 2)
                        SipEngine.sleep(100);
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

    /**
     * Applies payload type c, which must be 0..129. On an open recorder whose endpoint is active,
     * a payload needing another sample rate only flags opening, and preprocess reopens at the next
     * block. Otherwise the codec id and every framing value are recomputed here. A busy recorder
     * keeps its old framing. fromcode only labels the log.
     */
    public final void changePayload(int c, int fromcode, boolean forceSet)
    {
        // After the first accepted change, an unforced switch away from an existing payload needs
        // engine.isPayloadChangeAllowed.
        if (c < 0 || c >= 130 || (payloadSet && payloadType >= 0 && !forceSet && !engine.isPayloadChangeAllowed(c)))
        {
            if (engine.logLevel >= 7) log(7, "EVENT,audio recorder change payload change B from " + Integer.toString(payloadType) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            return;
        }
        payloadSet = true;
        // Re-applying the same payload is a no-op unless forceSet, so frequent calls from
        // setEndpoint do not reset framing.
        if (payloadType == c && !forceSet)
        {
            if (engine.logLevel >= 11) log(11, "EVENT,audio recorder change payload change A from " + Integer.toString(payloadType) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            return;
        }
        try
        {
            if (engine.logLevel >= 4) log(4, "EVENT,audio recorder change payload from " + Integer.toString(payloadType) + " to " + Integer.toString(c) + " fromcode: " + Integer.toString(fromcode));
            payloadType = c;
            if (opened && !busy && engine.isActiveEndpoint(endpoint) && engine.audioRecordMode > 1)
            {
            	float rate = engine.getSampleRate(payloadType, false);
            	// A recorder forced to narrowband (channelCount ≤ 0) that already runs below 9000
            	// Hz keeps 8000 Hz even for a wideband payload, so no reopen is flagged.
            	if(rate>9000 && channelCount<=0 && sampleRate<9000) rate = 8000;
            	// On a sample rate change only payloadType is updated, and opening is flagged. codec
            	// and the framing fields keep their old values.
            	if (!SipEngine.isSameRate(sampleRate, rate))
            	{
            		if (engine.logLevel >= 4) log(4, "EVENT,audio recorder change sample with reopen rate from " + Float.toString(sampleRate) + " to " + Float.toString(rate));
            		opening = true; //nem lezarni, csak changeolni
            		return;
            	}
            }
            // Reached when the rate is unchanged or the endpoint is not the active one; only codec
            // framing is updated, without touching the device.
            if (opened && !busy && engine.audioRecordMode > 1)
            {
                int codec_own = engine.payloadToCodec(payloadType, true);
                if (codec_own != codec)
                {
                    log(4, "EVENT,audio recorder change codec to " + engine.getCodecName(codec, 0) + " to " + engine.getCodecName(codec_own, 0));

                    codec = codec_own;

                    // A negotiated packetSamples that is a multiple of 160 sets the frame count
                    // when the preferred payload maps to this codec. For example 320 with frame
                    // size 160 gives 2 frames. 480 with frame size 320 is not a multiple, so
                    // frameCount stays 0 and the codec default is used.
                    if( engine.ptimeMode >0 && engine.packetSamples > 0 && engine.payloadToCodec(engine.preferredPayload,false) == codec && engine.packetSamples%160 == 0 ){
                        frameSize = engine.getFrameSize(codec);
                        frameCount = 0;
                        if (engine.packetSamples % frameSize == 0)
                            frameCount = engine.packetSamples/frameSize;
                        if( frameCount < 1 || frameCount > 6 )
                            frameCount = engine.getFramesPerPacket(codec);
                    }
                    else{
                        frameSize = engine.getFrameSize(codec);
                        frameCount = engine.getFramesPerPacket(codec);
                    }

                    // The same codec-to-bufferMode mapping as in openExtra, so the send threshold
                    // does not depend on which path set the codec.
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

                    blockSize = engine.getBlockSize(codec);
                    // For example 3 frames of 20 ms give a 60 ms interval, which all pacing and
                    // skew checks then use.
                    packetInterval = frameCount * engine.getFrameTime(codec);
                    bitsPerPacket = frameCount * 8 * engine.getFrameBytes(codec);
                    checkSkew = true;
                    // engine.packetBytes of 10 or more overrides the timing for codec ids above
                    // -109. For example 160 bytes with 20-byte frames gives 8 frames, outside
                    // 1..6, so the codec default is used, and 2 if that is also out of range.
                    if (engine.packetBytes >= 10 && codec > -109)
                    {
                        bitsPerPacket = engine.packetBytes * 8;
                        frameCount = engine.packetBytes / engine.getFrameBytes(codec);
                        if (frameCount < 1 || frameCount > 6)
                        {
                            frameCount = engine.getFramesPerPacket(codec);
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
            engine.logException(3, "audiorecorder.SetPayload ", e);
        }
    }

    /**
     * Uses ep directly when its state is 7..14 and it is not on hold. If ep is outside that range,
     * or nothing is assigned yet, assignToBestEp looks for any candidate. An on-hold ep in range
     * leaves an existing endpoint in place, and a null ep changes nothing.
     */
    public final void assignEndpoint(SipEndpoint ep)
    {
        try
        {
            if (ep != null)
            {
                if (ep.state < 15 && ep.state >= 7 && !ep.isOnHold())
                {
                    setEndpoint(ep);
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

    /**
     * Releases the device and detaches the endpoint's audio sink and echo canceller. With
     * engine.asyncAudioClose the release runs in an AsyncTaskThread, and the caller waits up to
     * 500 ms while the app is active or 2200 ms otherwise. stoprequested is passed to that task
     * and is dropped when more than two players are running. Errors are logged, and lastCloseTime
     * is always cleared at the end.
     */
    public final void closeLine(boolean stoprequested)
    {
        try
        {
            // lastCloseTime is non-zero only while a close runs, so this returns for a nested or
            // concurrent close within 4 s of its start.
            if (lastCloseTime!=0 && SipEngine.nowMillis() - lastCloseTime < 4000) {
                return;
            }
            lastCloseTime = SipEngine.nowMillis();
            opened = false;
            boolean logFinish = true;
            if (stoprequested)
            {
                if (engine.playingCount > 2)
                    stoprequested = false;  //abandon, vagy delayelve

            }
                // The async path needs an existing AudioRecord; without one, or without async
                // close, the synchronous closeLine() runs below.
                if (audioRecord != null && engine != null && engine.asyncAudioClose)
                {
                    AsyncTaskThread task = new AsyncTaskThread(engine);
                    task.taskType = 16;
                    task.payload = this;
                    task.playback = stoprequested;
                    task.start();
                    if (engine.appActive) //app hallgat
                        task.waitWithTimeout(500);
                    else
                        task.waitWithTimeout(2200); //mas ag statuszban hallgat
                } else {
                    closeLine();
                    // logFinish only decides whether the finish event is logged.
                    logFinish = false;
                }
            // The endpoint's audioSink is detached whenever the line closes, and the finish event
            // is then logged as well.
            if (this.endpoint != null && this.endpoint.audioSink != null)
            {
                this.endpoint.audioSink = null;
                logFinish = true;
            }
            // The echo canceller belongs to the endpoint but is released here, since it is tied to
            // the capture stream. Errors from release are ignored and the reference is cleared
            // either way.
            if (this.endpoint != null && this.endpoint.echoCanceller != null)
            {
                try
                {
                    this.endpoint.echoCanceller.release();
                }
                catch (Throwable e)
                {
                }
                this.endpoint.echoCanceller = null;
                logFinish = true;
            }
            opened = false;
            if (logFinish) {
                log(5, "EVENT,audiorecorder closeline finished");
            }
        }
        catch (Throwable e)
        {
            if (this.engine != null) this.engine.logException(2, "audiorecorder.CloseLine", e);
        }
        lastCloseTime = 0;
    }

    /**
     * Sends one finished RTP packet, src[0..frames) with the payload at rtpPos, to the endpoints.
     * In multi-endpoint mode 3 or more, every listed endpoint in state 10..14 gets its own copy.
     * The assigned endpoint is sent separately only if the list walk never met it. Early media is
     * held back while engine.mediaState is low and the endpoint is below 12. Nothing is returned;
     * errors are logged with the step code.
     */
    public final void rtpReceive(byte[] src, int frames, int rtpPos, boolean mark)
    {
        // step code reported when an exception is logged
        int log=1;
        try {
            if( this.stopRequested )
                return;
            // Early media is dropped when media state is below 4, multi-endpoint mode is below 3
            // and the endpoint is still setting up (state 7..11).
            if (this.engine.mediaState < 4 && this.engine.multiEndpointMode < 3 && endpoint!=null && endpoint.state < 12 && endpoint.state >= 7) {
                if (engine.logLevel >= 12) log(12,"EVENT, ignore early media "+Integer.toString(engine.mediaState)+"/"+Integer.toString(engine.multiEndpointMode)+"/"+Integer.toString(endpoint==null?-1:endpoint.state));
                return;
            }
            log=10;
            // In latency test mode on transport type 1, a "seq,time," text is written over the
            // start of the payload, so the far end can match packets and measure delay.
            if(engine.latencyTestMode>0 && endpoint != null && endpoint.transportType == 1 && endpoint.state>=13 && frames > 0 && rtpPos > 0) {
                log=11;
                // stamp sequence number and send time into the packet
                byte[] buf = SipEngine.stringToBytes(Integer.toString(++sequence)+","+Long.toString(SystemClock.elapsedRealtime())+",");
                System.arraycopy(buf, 0, src, rtpPos, buf.length );
            }
            ++packetCount;
            // The copy buffer grows to at least allocSize so it is rarely reallocated, and is
            // replaced only when a packet is larger.
            if( earlyMediaBuffer == null || earlyMediaBuffer.length < frames )
            {
                log=12;
                int copySize = frames >= allocSize?frames:allocSize;
                earlyMediaBuffer = new byte[copySize];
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
                    // Set as soon as the assigned endpoint is met in the list, even if it is then
                    // skipped for its state, so it is not tried a second time below.
                    if( cur_endpoint == endpoint )
                        cur_thisendp_processed = true;
                    if (cur_endpoint == null || cur_endpoint.state >= 15 || cur_endpoint.state < 10)
                        continue;
                    // With engine.mediaState below 3, endpoints that have not reached state 12 get
                    // no audio yet.
                    if (engine.mediaState < 3 && cur_endpoint.state < 12) {
                        if (engine.logLevel >= 9)
                            log(9,"EVENT, recorded early media a "+Integer.toString(engine.mediaState)+" "+Integer.toString(cur_endpoint.state));
                        continue;
                    }
                    log=143;
                    System.arraycopy(src, 0, earlyMediaBuffer, 0, frames);
                    log=144;
                    // Each endpoint gets a fresh copy in earlyMediaBuffer rather than src itself.
                    // processed becomes true if any endpoint accepted the packet.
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
            if( engine.logLevel >= 12 ) log(12,"EVENT, ignore media B "+Integer.toString(engine.mediaState)+"/"+Integer.toString(engine.multiEndpointMode)+"/"+Integer.toString(endpoint==null?-1:endpoint.state));
        } catch (Throwable e) {
            engine.logException(3,"audiorecorder.RTPReceive "+Integer.toString(log), e);
        }
    }

    /**
     * One step of the recording loop; it returns false only to stop the thread. In order: the idle
     * and playback gate, pause, deferred open, open and hangover gates, start of playback. Then
     * either a device read or a zero-filled silence frame paced to packetInterval. Complete
     * buffers go to queueFrame, partial reads build up in bufOffset, and failed reads back off and
     * may reopen at 8000 Hz.
     */
    public final boolean recordAudio(){
        int step = 100001;
        try
        {
            if (stopRequested) return false;

            stage = 4205;

            if (engine.logLevel>=11) log(11, "EVENT, try to record audio packet");

            // With engine.audioState 0 or 1 the loop idles for 100 ms, unless engine memory
            // playback, endpoint block playback, or unfinished playback data still needs frames to
            // be produced.
            if (engine.audioState == 0 || engine.audioState == 1) {
                step = 100002;
                // nothing to send unless a memory playback or a blocked endpoint playback is pending
                if (!((engine.playMode == 2 && engine.memEndpoint != null && (engine.memEndpointId < 1 || (endpoint!=null && endpoint.counter == engine.memEndpointId)))
                        || (engine.memEndpoint != null && engine.playMode > 1 && engine.memCounter + bytesRead < engine.memLimit && engine.memLimit>0)
                        || (endpoint != null && endpoint.blockplay!=null && endpoint.recordMode > 1 && endpoint.memBytes+bytesRead < endpoint.endpointMemId && endpoint.endpointMemId>0 && endpoint.state<15))) {

                    stage = 3;

                    if (engine.logLevel>=9) log(5, "EVENT, record audio packet ret 0");

                    SipEngine.sleep(100L);
                    return true;
                }
            }

            // Paused: no read happens, the loop sleeps 1 ms and comes back. A negative difference
            // (clock moved back) ends the pause.
            if (pausedAt != 0 && SipEngine.nowMillis()-pausedAt < 60000 && SipEngine.nowMillis()-pausedAt >=0) {
                step = 100003;
                stage = 4201;
                SipEngine.sleep(1);
                return true;
            }

            // A deferred open is done on this thread. openstage becomes 2 while the open runs, 3
            // on success and 4 on failure, so it is attempted only once per request.
            if (openstage == 1) {
                step = 100004;
                stage = 4;
                openstage = 2;
                if (openInner(openmin,openbit,opensample,pendingEndpoint)) {
                    failed = false;
                    openstage = 3;
                } else {
                    failed = true;
                    openstage = 4;
                }
            }

            // Three cases: closed with hangoverCount ≤ 0 waits for the open; opened with
            // hangoverCount ≤ 2 goes on to read the device; hangoverCount above 2, or 1..2 while
            // closed, takes the silence pacing branch.
            if (hangoverCount<=2 && (opened || hangoverCount<=0)) {

                if (opened) {
                    // An open device with an endpoint that is not ready and no playback pending
                    // skips reading for a moment, so no stale audio builds up.
                    if (!engine.isEndpointReady(endpoint) && hangoverCount<1 && engine.playMode<1 && (endpoint==null || endpoint.recordMode<1)) {
                        if (logOnceCache){
                            logOnceCache=false;
                            log(5, "EVENT, audio recording skip at useaudiodevicerecord false "+SipEngine.intToString(hangoverCount));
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
                        if (engine.logLevel>=5) log(5, "EVENT, audio recording run wait for open. opened: "+SipEngine.boolToString(opened) + ", supressed: "+SipEngine.boolToString(false));
                    } else {
                        if (engine.logLevel>=9) log(9, "EVENT, audio recording run wait for open x. opened: "+SipEngine.boolToString(opened) + ", supressed: "+SipEngine.boolToString(false));
                    }

                    Thread.sleep(0, 1);
                    return true;
                }
            } else {
                step = 100005;
                // pace the frames when sending without an opened device
                if ((idleCount>=12 && hangoverCount<=1) || idleCount >= (SipEngine.nowMillis() - openTime) / packetInterval) {
                    // With hangoverCount 1 and a configured engine.recordGapMs, a frame is counted
                    // once the gap since lastCheckTime has passed, for up to 500 frames.
                    if (hangoverCount==1 && idleCount<500 && engine.recordGapMs!=0 && SipEngine.nowMillis() - lastCheckTime>=engine.recordGapMs)
                        idleCount++;
                    else {
                        if (engine.playMode <= 0 && (endpoint==null || endpoint.recordMode <= 0)) {
                            if (logOnceCache){
                                logOnceCache=false;
                                log(5, "EVENT, audio recording run wait for sendrtpifopenfail "+SipEngine.intToString(hangoverCount));
                            }

                            stage = 5;
                            Thread.sleep(0, 1);
                            return true;
                        }
                        idleCount++;
                    }
                }
                else idleCount++;
                lastCheckTime = SipEngine.nowMillis();
            }

            stage = 10;
            step = 100008;
            if (engine.playMode != 3 && (endpoint==null || endpoint.recordMode != 3)) {
                step = 100009;
                // Memory playback in mode 2 starts here: under playLock it switches to mode 3 and
                // rewinds the counters, so preprocess feeds playback data from the start and
                // silence pacing starts a new timeline.
                if (engine.playMode == 2 && engine.memEndpoint != null && (engine.memEndpointId < 1 || (endpoint!=null && endpoint.counter == engine.memEndpointId))) {

                    log(5, "EVENT, voice playback to remote started from mem "+ SipEngine.intToString(engine.memLimit));
                    synchronized (engine.playLock){
                        firstSendTime=0;
                        sendFrameCount=0;
                        engine.playMode = 3;
                        engine.memCounter = 0;
                    }
                }
                else if (endpoint!=null && endpoint.recordMode == 2 && endpoint.blockplay!=null && endpoint.state < 15) {

                    logEvent(5, "EVENT, voice playback to remote started from ep mem "+ SipEngine.intToString(endpoint.endpointMemId));
                    synchronized (engine.playLock){
                        firstSendTime=0;
                        sendFrameCount=0;
                        endpoint.recordMode = 3;
                        endpoint.memBytes = 0;
                    }

                }

                // While playback is streaming to the remote side, the endpoint's echo canceller is
                // released under aecLock (checked again inside the lock) and its voice detector is
                // dropped.
                if (endpoint!=null && (engine.playMode == 3 || (endpoint.recordMode == 3 && endpoint.state < 15))) {
                    step = 100010;
                    if (endpoint.echoCanceller!=null) {
                        if (engine.logLevel>=4) log(4,"EVENT, destroying playside aec on stream on voice playback streaming");
                        synchronized (engine.aecLock) {
                            if (endpoint.echoCanceller!=null){
                                try { endpoint.echoCanceller.release(); } catch (Throwable e) { }
                                endpoint.echoCanceller = null;
                            }
                        }
                    }

                    if (endpoint.voiceDetector!=null) {
                        step = 100011;
                        endpoint.voiceDetector = null;
                    }
                }
            }

            stage = 4206;
            step = 100012;

            // Not opened and no hangover: wait briefly instead of building frames.
            if (!opened && hangoverCount<1) {
                stage = 11;
                step = 100013;
                Thread.sleep(0,1);
                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run wait for sendrtpifopenfailB "+SipEngine.intToString(hangoverCount));
                }
                return true;
            }

            // A close is in progress (lastCloseTime is only non-zero during closeLine), so the
            // device must not be read.
            if (lastCloseTime != 0 && SipEngine.nowMillis()-lastCloseTime < 4000){
                stage = 12;
                Thread.sleep(0,1);
                return true;
            }

            // Silence frames replace device reads when hangover forces it, when the device is
            // closed under hangover, or when the endpoint is not ready even though the device is
            // open.
            if (hangoverCount>2 || (!opened && hangoverCount>0) || !engine.isEndpointReady(endpoint)) {
                // no device data: send silence frames
                stage = 13;
                lastBytesRead = bytesRead = bufferSize;
                bufOffset = 0;
                // The whole packet is zeroed, so queueFrame receives exactly bufferSize bytes of
                // silence.
                for (int i=0; i<bytesRead; i++) audioBuffer[i]=0;

                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run sendrtpifopenfail "+SipEngine.intToString(hangoverCount) +" with ival: "+packetInterval);
                }

                endpointIndex++;

                if (!engine.isEndpointReady(endpoint) && (engine.endpointCount>=3 || engine.memEndpoint!=null || engine.playMode>0 || endpoint!=null && (endpoint.recordMode>0 || endpoint.blockplay!=null))) {
                    // keep the frames on the timeline relative to the first sent frame
                    sendFrameCount++;
                    // Example: packetInterval 20 and 52 frames since firstSendTime give an
                    // expected 1040 ms. If 1000 ms have passed, it sleeps 40 ms. A drift outside
                    // ±1600 ms starts a new timeline from now.
                    if (firstSendTime == 0){
                        firstSendTime = SipEngine.nowMillis();
                        sendFrameCount=1;
                        // The first frame sleeps the rest of the interval since lastLoopTime. A
                        // remainder over 1000 ms (lastLoopTime in the future) or one that is not
                        // positive sleeps a full interval.
                        long delta = packetInterval - (SipEngine.nowMillis() - lastLoopTime);
                        if (delta>1000)
                            Thread.sleep(packetInterval, 0);
                        else if (delta>0)
                            Thread.sleep(delta, 0);
                        else
                            Thread.sleep(packetInterval, 0);
                    } else {
                        long rtpendtime =  (SipEngine.nowMillis() - firstSendTime);
                        long expectedtime = (sendFrameCount) * packetInterval;
                        long timediff = expectedtime - rtpendtime;
                        if (timediff >=-1600 && timediff <=1600 ){
                            if (timediff>0)
                                Thread.sleep(timediff, 0);
                            else
                                Thread.sleep(0, 1);
                        }
                        else {
                            firstSendTime = SipEngine.nowMillis();
                            sendFrameCount=1;
                            long delta = packetInterval - (SipEngine.nowMillis() - lastLoopTime);
                            if (delta>1000)
                                Thread.sleep(packetInterval, 0);
                            else if (delta>0)
                                Thread.sleep(delta, 0);
                            else
                                Thread.sleep(packetInterval, 0);
                        }
                    }

                } else {
                    // Without playback only the rest of the interval is slept. When already late
                    // it does not sleep at all, so the silent stream catches up.
                    long delta = packetInterval - (SipEngine.nowMillis() - lastLoopTime);
                    if (delta>1000)
                        Thread.sleep(packetInterval, 0);
                    else if (delta>0)
                        Thread.sleep(delta, 0);
                }
            } else {
                stage = 14;
                step = 100014;
                readStartTime = SipEngine.nowMillis();

                stage = 15;
                // The read asks only for the rest of one packet after any partial data kept at
                // bufOffset. From API 23 on it blocks explicitly until that amount or an error.
                if (SipEngine.sdkVersion>=23 ){
                    bytesRead = audioRecord.read(audioBuffer, bufOffset, bufferSize-bufOffset, AudioRecord.READ_BLOCKING); //csak api23>=
                } else bytesRead = audioRecord.read(audioBuffer, bufOffset, bufferSize-bufOffset);

                stage = 16;
                step = 100015;
                // Read timing and readIoCount are only recorded at log level 5 or more, so
                // logReadInterval's average appears only then.
                if (engine.logLevel>=5) {
                    lastReadDurationMs = SipEngine.nowMillis() - readStartTime;
                    if (endpointIndex>1 && lastReadDurationMs > 800) {
                        log(3, "WARNING, audio read io send took "+SipEngine.longToString(lastReadDurationMs)+" msec for "+SipEngine.intToString(bytesRead)+" bytes ("+SipEngine.longToString(readIoCount)+" "+SipEngine.longToString(readIoTime)+" "+SipEngine.intToString(bufOffset)+" "+SipEngine.intToString(bufferSize)+")");
                    }
                    readIoCount++;
                    readIoTime += lastReadDurationMs;
                }
                lastBytesRead = bytesRead;

                if (stopRequested) return false;

                // A pause that began during the blocking read discards what was just read.
                if (pausedAt != 0 && SipEngine.nowMillis()-pausedAt < 60000 && SipEngine.nowMillis()-pausedAt >=0 ) {
                    stage = 4202;
                    SipEngine.sleep(1);
                    return true;
                }

                endpointIndex++;

                if (engine.logLevel>=5) {
                    if (endpointIndex < 6)
                        log(5, "EVENT, first audio read "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    else if (lastReadBytes != bytesRead && bytesRead>0 && lastReadBytes>0)
                        log(5, "EVENT, audio read "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    else if (engine.logLevel>=9) log(5, "EVENT, audio read cont "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                }
                if (bytesRead > 0) {
                    lastReadBytes = bytesRead;
                    engine.recordedFrames++;
                }
            }

            stage = 17;
            step = 100016;
            lastLoopTime = SipEngine.nowMillis();
            // failures while handling the read result are reported as step 4
            step = 4;

            // A read counts only if the device is open or hangover is active. Zero and negative
            // results (platform error codes) take the failure branch below.
            if (bytesRead >= 1 && (opened || hangoverCount > 0) ){
                if (bytesRead>0 && engine.logLevel>=12) log(5, "EVENT, audio recording read succ "+SipEngine.intToString(bytesRead));

                // Partial read: with bufferSize 640 a first read of 400 leaves bufOffset 400 and
                // returns. The next read asks for 240, and when those arrive the packet is
                // complete at 640 bytes.
                if (bufOffset+bytesRead < bufferSize) {
                    stage = 19;
                    if (engine.logLevel>=5) log(5, "EVENT, not enough rec data available."+SipEngine.intToString(bufOffset)+" "+SipEngine.intToString(bytesRead)+" "+SipEngine.intToString(bufferSize));
                    bufOffset+=bytesRead;
                    // Backs off with short sleeps that grow once emptyReadCount passes 3, 64 and
                    // 128, so a device that delivers slowly does not make the thread spin.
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
                    bytesRead = bufOffset + bytesRead;
                    bufOffset = 0;
                }

                stage = 20;
                step = 100017;
                if (recorderState < 3 && (endpoint!=null && endpoint.state>=12 && endpoint.state<15)){
                    recorderState=3;
                    engine.checkpoint("rec2");
                }
                lastReadTime=SipEngine.nowMillis();
                emptyReadCount=0;

                // An odd byte count is cut by one so the block holds whole 16-bit samples.
                if (bytesRead % 2 != 0 ) {
                    if (engine.logLevel>=7) log(7, "EVENT, audio rec is not even "+SipEngine.intToString(bytesRead));
                    bytesRead--;
                }

                expectedFrameTime++;
                readCount++;
                if (firstPacketTime == 0 ) firstPacketTime=SipEngine.nowMillis();
                if (intervalStartTime == 0 ) intervalStartTime=SipEngine.nowMillis();

                // Both frame counters are advanced just before this, so the interval check sees
                // the current frame.
                checkReadIntervalStat();
                if (stopRequested) return false;
                // A false from queueFrame (missing queue or copy failure) ends the recording
                // thread.
                if (!queueFrame(bytesRead,audioBuffer)) return false;

                return true;

            } else { //fail audio read

                stage = 18;

                if (logOnceCache){
                    logOnceCache=false;
                    log(5, "EVENT, audio recording run wait for count "+SipEngine.intToString(bytesRead));
                }

                if (engine.logLevel >= 12 && bytesRead<1) log(12,"EVENT, fail read "+ SipEngine.intToString(bytesRead) + " " + SipEngine.intToString(hangoverCount) + " "+SipEngine.boolToString(opened));

                boolean reopened = false;
                emptyReadCount++;

                // Wideband capture that has failed more than 200 times and produced nothing for
                // over 3 s is reopened at 8000 Hz, with channelCount -24 marking forced
                // narrowband.
                if (sampleRate>9000 && emptyReadCount>200 && SipEngine.nowMillis()-lastReadTime > 3000){
                    log(5, "EVENT, no rec data availableB. reopen with narrowband "+SipEngine.intToString(emptyReadCount)+" opened: "+SipEngine.boolToString(opened)+", count: "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                    channelCount=-24;
                    sampleRate=8000;
                    reopen(2);
                    emptyReadCount=0;
                    reopened = true;
                } else
                if ( ( engine.logLevel >= 7 || emptyReadCount<5 || (emptyReadCount > 50 && (emptyReadCount%60==0)) ) && bytesRead<1 && engine.packetLossLevel > 2 ) {

                    // More than 50 failures trigger a single narrowband reopen per recorder;
                    // reopenedOnZeroRead stops it from repeating.
                    if (emptyReadCount > 50 && !reopenedOnZeroRead)
                    {
                        log(2, "WARNING, audio recording read zero. reopen. ("+ SipEngine.intToString(zeroReadTotal) + " " + SipEngine.intToString(emptyReadCount)+")");
                        log(5, "WARNING, audio recording read zero. reopen. opened: "+SipEngine.boolToString(opened)+", count: "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : ""));
                        reopenedOnZeroRead = true;
                        channelCount=-25;
                        if (endpoint != null) endpoint.forceNarrowband(false);
                        sampleRate = 8000;
                        reopen(555);
                        reopened = true;
                    }
                    else if (emptyReadCount > 4)
                    {
                        log(5, "WARNING, audio recording read zero ("+ SipEngine.intToString(zeroReadTotal) + " " + SipEngine.intToString(emptyReadCount) + "). opened: "+SipEngine.boolToString(opened)+", count: "+SipEngine.intToString(bytesRead)+" for buffsize "+SipEngine.intToString(bufferSize)+", allocsize: "+SipEngine.intToString(allocSize)+", offset: "+SipEngine.intToString(bufOffset)+", max: "+SipEngine.intToString(bufferSize-bufOffset)+", state: "+SipEngine.intToString(audioRecord.getState())+", ep: "+(endpoint!=null ? endpoint.callId3 : "")+" "+SipEngine.intToString(emptyReadCount));
                    }
                    else
                    {
                        zeroReadTotal++;
                        if ((zeroReadTotal<4 || zeroReadTotal%20==0) && engine.logLevel>=5){
                            log(5, "EVENT, audio recording read zero ("+ SipEngine.intToString(zeroReadTotal) + " " + SipEngine.intToString(emptyReadCount) + ") "+SipEngine.intToString(bytesRead));
                        }
                    }
                }

                stage=181;

                // The backoff is skipped right after a reopen so the new device is read at once.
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
            // An exception anywhere in the step is counted by handleReadError; its false answer
            // stops the thread.
            if (!handleReadError("ARecord_Read ("+ SipEngine.intToString(step) + ")",e)) return false;
        }

        return true;
    }

    /**
     * Opens the recorder either on the calling thread or by handing the request to the recording
     * thread. minRate 5 first tries the device from engine.getRecordDevice(0), by swapping
     * audioDeviceName and calling itself with minRate 0; the old name comes back on failure. In
     * callState 1 or 3 the request is deferred. Otherwise openExtra runs here with minBit, and
     * busy brackets the call.
     */
    public final boolean openExEx(int minRate, int minBit, int sample, SipEndpoint ep) {
        try {
            openProgress = 309401;

            currentDevice = engine.audioDeviceName;
            rectime = 0L;

            if (minRate == 5) {
                openProgress = 309402;
                String device = engine.getRecordDevice(0);
                // Only a device different from the current one is tried; an empty name skips the
                // swap.
                if (device.length() > 0 && !device.equals(engine.audioDeviceName)) {
                    openProgress = 309403;
                    String oldsource = engine.audioDeviceName;
                    engine.audioDeviceName = device;
                    log(5, "EVENT,try using audio recording device ".concat(device));
                    lastDeviceName = device;
                    openProgress = 309404;
                    boolean rec = openExEx(0, minBit, sample, ep);
                    openProgress = 309405;
                    if (rec) return rec;
                    engine.audioDeviceName = oldsource;
                    lastDeviceName = oldsource;
                }
            }

            openProgress = 3094016;
            int callState = engine.callState;
            // In call states other than 1 and 3 the open runs synchronously on this thread and
            // sample is not used.
            if (callState != 1 && callState != 3) {
                busy = true;
                openProgress = 309409;
                boolean res = openExtra(minRate, minBit, ep, false);
                openProgress = 309410;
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
            openProgress = 309407;
            SystemClock.elapsedRealtime();
            // The deferred open is stored for recordAudio, which passes these fields to openInner,
            // where opensample becomes the number of attempts.
            pendingEndpoint = ep;
            openmin = minRate;
            openbit = minBit;
            opensample = sample;
            openstage = 1;
            openProgress = 309408;
            // Waits up to 200 × 50 ms = 10 s, leaving early on abort, termination or once
            // openstage reports a result (3 or 4).
            for (int i = 0; i < 200; i++) {
                SipEngine.sleep(50L);
                if (engine.aborted || engine.terminated || openstage > 2) break;
            }
            // A timeout leaves openstage at 1 or 2 and falls through to return false with busy
            // cleared.
            if (openstage == 3) return true;

        } catch (Throwable err) {
            engine.logException(3, "audiorecorder.OpenExExEx", err);
        }

        busy = false;
        return false;
    }

    /**
     * Synchronized open of the capture device. It attaches ep, recomputes sampleRate (unless
     * keepRate) and all framing, and returns early when already open at the same rate. It resolves
     * headset, route and speaker modes, closes any old line, then creates an AudioRecord with
     * fallbacks when initialisation or start fails. On API 16+ platform effects are attached.
     * minRate selects the strategy and minBit only appears in the log.
     */
    public final boolean openExtra(int minRate, int minBit, SipEndpoint ep, boolean keepRate) {
        synchronized (this) {
            try {

                openProgress = 1;
                opening = false;
                engine.echooff = false;

                busy = true;

                // Switching endpoints applies the new endpoint's payload before any framing is
                // computed, so codec and rate match it.
                if (ep != null && endpoint != ep) {
                    log(5, "EVENT,set audio recording2 as ep " + ep.endpointId);
                    endpoint = ep;
                    changePayload(ep.getPayload(true), 2, false);
                }

                // Evaluates as (endpoint set and at state 15 or above) or engine terminated;
                // either one aborts before the device is touched.
                if (endpoint != null && endpoint.state >= 15 || engine.terminated) {
                    log(5, "EVENT,ep terminated while opening");
                    return false;
                }

                log(3, "EVENT,open audio recorder try " + SipEngine.intToString(minRate) + " from " + SipEngine.intToString(minBit)
                        + " (" + engine.describe(this) + ")");

                engine.recorderInfo = "";

                // A new open cancels an earlier stop, so a recorder that was terminated can be
                // brought back.
                if (stopRequested) {
                    stopRequested = false;
                    log(5, "WARNING,recorder was already terminated before");
                }

                float newsamplerate;
                // keepRate yields the sentinel -2, so sampleRate is kept and never overwritten
                // by the positive-only check below.
                if (!keepRate) newsamplerate = engine.getSampleRate(payloadType, keepRate);
                else newsamplerate = -2.0F;

                audioState = 0;
                float wantedRate = newsamplerate < 0.0F ? sampleRate : newsamplerate;

                // Reuse check: with engine.rateCheckMode below 2, any open recorder is accepted.
                // Otherwise the opened rate must be within 2 Hz of the wanted one, for example
                // 16000 vs 16001.5 passes and 8000 vs 16000 reopens.
                if (engine.instanceState >= 3 && opened) {
                    if (engine.rateCheckMode < 2) {
                        log(3, "EVENT,open audio recorder already opened");
                        return true;
                    }
                    float diff = openedSampleRate - wantedRate;
                    if (diff > -2.0F && diff < 2.0F) {
                        log(3, "EVENT,open audio recorder already opened");
                        return true;
                    }
                    log(3, "EVENT,reopen audio recorder with different samplerate. old: "
                            + SipEngine.floatToStr(openedSampleRate) + " new: " + SipEngine.floatToStr(wantedRate));
                } else {
                    log(4, "EVENT,open new audio instance " + SipEngine.intToString(engine.instanceState));
                }

                if (newsamplerate > 0.0F)
                    sampleRate = newsamplerate;

                // minRate 2 and above mark engine.recorderTrick for the rest of the engine's life;
                // no code in this class clears it.
                if (minRate > 1)
                    engine.recorderTrick = true;

                acc = SipEngine.nowMillis();
                minbuffsize = 0;

                int newCodec = engine.payloadToCodec(payloadType, true);
                codec = newCodec;
                // channelCount is only non-positive after the high-rate failure below. In that
                // case codecs -104/-105 become -101 and -1011..-1013 become -109 before any frame
                // sizing is done.
                if (channelCount <= 0) {
                    if (newCodec == -104 || newCodec == -105) {
                        codec = -101;
                    } else if (newCodec == -1011 || newCodec == -1013 || newCodec == -1012) {
                        codec = -109;
                    }
                }

                bufferCount = 0;
                cacheBuffer = null;
                rectime = 0L;

                // When an earlier recording used the same codec with a frame size that is a
                // multiple of 160 bytes, its layout is reused. For example 640 bytes with frame
                // size 320 gives 2 frames, and a result outside 1..6 uses the codec default.
                if (engine.recCount > 0 && engine.lastRecFrameBytes > 0
                        && engine.payloadToCodec(engine.lastRecPayload, false) == codec
                        && engine.lastRecFrameBytes % 160 == 0) {
                    log(5, "EVENT,audio recorder set frame size after last rec "
                            + SipEngine.intToString(engine.lastRecFrameBytes) + " " + SipEngine.intToString(engine.lastRecPayload));
                    frameCount = 0;
                    frameSize = engine.getFrameSize(codec);
                    if (engine.lastRecFrameBytes % frameSize == 0)
                        frameCount = engine.lastRecFrameBytes / frameSize;
                    if (frameCount < 1 || frameCount > 6)
                        frameCount = engine.getFramesPerPacket(codec);
                } else {
                    frameSize = engine.getFrameSize(codec);
                    frameCount = engine.getFramesPerPacket(codec);
                }

                // Sets the minimum encoded size that encodeFrame will send; it must match the
                // mapping in changePayload.
                if (codec == -109) {
                    bufferMode = 3;
                } else if (codec == -102 || codec == -101) {
                    bufferMode = 20;
                } else if (codec == -1013 || codec == -1012 || codec == -1011 || codec == -1010) {
                    bufferMode = 3;
                } else {
                    bufferMode = 1;
                }

                blockSize = engine.getBlockSize(codec);
                // With frame 2 and a frame time of 20, bitsPerPacket is 2 × 8 × 20 = 320, and the log
                // prints 320 / 8 = 40.
                packetInterval = frameCount * engine.getFrameTime(codec);
                bitsPerPacket = frameCount * 8 * engine.getFrameBytes(codec);
                checkSkew = true;
                int bitperse = engine.bitperse;
                // A configured bitperse of 10 or more overrides the timing. For example, bitperse
                // 60 with frame time 20 gives bitsPerPacket 480 and frame 3. A frame count outside 1..6
                // falls back to the codec default, and then to 2.
                if (bitperse >= 10 && codec > -109) {
                    bitsPerPacket = bitperse * 8;

                    frameCount = bitperse / engine.getFrameBytes(codec);
                    if (frameCount < 1 || frameCount > 6) {
                        frameCount = engine.getFramesPerPacket(codec);
                        if (frameCount < 1 || frameCount > 6)
                            frameCount = 2;
                    }
                }

                frameIndex = 0;
                dropindex = 1;
                openTime = SipEngine.nowMillis();
                idleCount = 0L;

                openProgress = 2;
                openProgress = 3;

                String venstr = "";
                if (engine.audioDeviceName == null) engine.audioDeviceName = "";
                if (endpoint != null) {
                    openProgress = 384417;
                    venstr = " payload: " + SipEngine.intToString(endpoint.getPayload(true)) + " codec:  "
                            + engine.getCodecName(engine.payloadToCodec(endpoint.getPayload(true), false), 0)
                            + " starting with rtp cseq " + SipEngine.intToString(endpoint.audioOut);
                }

                openProgress = 384418;
                if (engine.audioDeviceName.length() > 0) lastDeviceName = engine.audioDeviceName;

                log(3, "EVENT,open audio recorder instance: " + SipEngine.intToString(engine.instanceId)
                        + " device: " + engine.audioDeviceName + " samplerate: " + SipEngine.floatToStr(sampleRate) + " timing: "
                        + SipEngine.msToStr(bitsPerPacket / 8) + " (" + engine.getFrameBytes(codec) + ") frames: " + SipEngine.intToString(frameCount)
                        + " ival: " + SipEngine.intToString(packetInterval) + " (" + SipEngine.intToString(engine.getFramesPerPacket(codec)) + ") pcmbuff: "
                        + SipEngine.intToString(frameCount * frameSize) + " (" + SipEngine.intToString(frameSize) + ") min: "
                        + SipEngine.intToString(blockSize) + " " + venstr);

                // Any earlier line is closed before the new device is created; minRate above 1
                // passes the stop flag on to the close.
                if (minRate > 1) closeLine(true);
                else closeLine(false);

                openProgress = 501;
                log(5, "EVENT,audiorec open 100...");

                // openedSampleRate remembers the rate the device was opened with. The reuse check
                // compares against it on the next call.
                openedSampleRate = sampleRate;

                // "audio" is the platform's audio service name; am may be null and every use below
                // checks it or is caught.
                AudioManager am = (AudioManager) engine.getSystemService("audio");

                // A pending headset check (recHeadset 1) is resolved once: 0 with a wired headset
                // plugged in, 2 without.
                if (!engine.headsetChecked && engine.recHeadset == 1) {

                    openProgress = 502;

                    log(6, "EVENT, check devisheadset");
                    if (engine.audioDeviceName == null)
                        engine.audioDeviceName = "";

                    int is;
                    if (SipEngine.sdkVersion >= 5 && am != null && am.isWiredHeadsetOn()) {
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

                // headsetState 1 is resolved once. With the speaker on, headset and route both
                // become 0. Otherwise route setting 1 picks routeMode 0 with a headset (unless it
                // is already 2), or, without one, 1 or 2 depending on whether the device metric is
                // below 4000.
                if (!engine.headsetChecked && engine.headsetState == 1) {
                    openProgress = 503;
                    if (engine.speakerOn) {
                        engine.headsetState = 0;
                        engine.routeMode = 0;
                    } else {

                        openProgress = 504;

                        log(6, "EVENT, check devisheadset2");

                        if (engine.audioDeviceName == null)
                            engine.audioDeviceName = "";

                        int is;
                        if (SipEngine.sdkVersion >= 5 && am != null && am.isWiredHeadsetOn()) {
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

                // The headset checks above run only on the first open of the engine.
                engine.headsetChecked = true;
                openProgress = 505;
                // routeMode 3 is resolved on every open: 0 without a headset, otherwise 1 or 2 by
                // the same device metric threshold.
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

                // speakerMode 3 is resolved: 0 with no headset and no route, 1 when the route or
                // headset state is 1, 2 when the route is 2, otherwise 0.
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

                // When the engine says no physical recorder is used for this endpoint, the
                // recorder is marked opened without creating an AudioRecord, and index takes
                // engine.recorderIndex.
                if (!engine.usesPhysicalRecorder(endpoint)) {

                    log(3, "EVENT, not using audio physical recorder device");

                    openProgress = 506;
                    index = engine.recorderIndex;
                    opened = true;
                    return true;
                }

                openProgress = 507;

                try {
                    // Vendor parameters asking for noise suppression, gain control and echo
                    // cancellation; any failure here is ignored.
                    if (SipEngine.sdkVersion >= 5 && am != null) {
                        openProgress = 508;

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
                if (SipEngine.sdkVersion >= 5 && minRate < 4) {
                    channel = 16;
                } else {
                    channel = 2;
                }

                openProgress = 509;
                int minBufferSize = AudioRecord.getMinBufferSize((int) sampleRate, channel, 2);
                openProgress = 510;

                // A result below 1 (the platform returns negative error codes) or above 32000
                // bytes is replaced by 320.
                if (minBufferSize < 1) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.intToString(minBufferSize));
                    minBufferSize = 320;
                } else if (minBufferSize <= 32000) {
                    log(5, "EVENT,audiorecorder min buffsize ret " + SipEngine.intToString(minBufferSize));
                } else {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.intToString(minBufferSize));
                    minBufferSize = 320;
                }

                // Buffer sizing example: frameCount 2 × frameSize 320 × multiplier 4 = 2560 bytes; with
                // min 640 the size stays 2560. Then minRate 2 gives 2560 (min × 4), 3 gives 5120,
                // 4 gives 1280 and 5 gives 1280 (min × 2). A size below min jumps to min × 2, and
                // the final clamp keeps it at least min.
                int min = minBufferSize;
                int bufferSize = frameCount * frameSize * engine.bufferMultiplier;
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
                openProgress = 511;
                if (bufferSize < min)
                    bufferSize = min;

                try {
                    // The platform microphone mute is cleared before recording, so a mute left
                    // from before does not silence capture.
                    am.setMicrophoneMute(false);
                } catch (Throwable err) {
                    engine.logError(2, "audiorecorder.setMicrophoneMuteOff", err);
                }

                boolean ok;

                try {

                    openProgress = 512;

                    // Picks the source option. minRate 1 turns sourceMode 1 into 0 (DEFAULT) and
                    // keeps any other mode. Every other minRate uses engine.audioSourceMode
                    // directly; for example mode 1 with minRate 0 asks SipEngine for the source.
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

                    openProgress = 513;
                    int source;
                    // Options that are not listed use the MIC source 1. Option 6 uses source 7
                    // only from API 11 on and DEFAULT before that.
                    switch (audiorecordtrycount) {
                        case 0:
                            audioSource = "DEFAULT";
                            source = 0;
                            break;
                        case 1:
                            source = SipEngine.getAudioSource();
                            audioSource = SipEngine.getAudioSourceName();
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
                            if (SipEngine.sdkVersion >= 11) {
                                audioSource = "VOICE_COMMUNICATION";
                                source = 7;
                                break;
                            }
                            audioSource = "DEFAULT";
                            source = 0;
                            break;
                    }

                    // On Samsung devices two audio parameters are set before opening, except on
                    // the minRate 5 path.
                    if (engine.isSamsung() && minRate != 5) {

                        openProgress = 514;

                        log(5, "EVENT,recorder samsung trick");

                        engine.setAudioParam(am, 2, 51);
                        engine.setAudioParam(am, 0, 52);
                    }

                    openProgress = 515;

                    // minRate 2, 3, 4 and 6 override the chosen source with MIC, DEFAULT,
                    // VOICE_UPLINK and DEFAULT; 3 and 4 also set extra audio parameters first. Any
                    // other minRate keeps the source chosen above.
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
                        if (SipEngine.sdkVersion >= 11) {
                            engine.setAudioParam(am, 3, 55);
                        }
                        recordsource = 2;
                    } else if (minRate != 6) {
                        recordsource = source;
                    } else {
                        audioSource = "DEFAULT";
                        recordsource = 0;
                    }

                    openProgress = 516;

                    String modeStr = SipEngine.intToString(am.getMode());
                    int mode = am.getMode();
                    log(5, "EVENT,audiorecorder opening with mode "
                            + SipEngine.intToString(audiorecordtrycount) + " " + modeStr
                            + " buffer " + SipEngine.intToString(min) + " "
                            + SipEngine.intToString(bufferSize) + " sample: "
                            + SipEngine.intToString((int) sampleRate) + " source: "
                            + SipEngine.intToString(recordsource) + " " + audioSource + "/"
                            + SipEngine.modeToStr(mode) + " channel: "
                            + SipEngine.intToString(1));

                    openProgress = 520;
                    audioRecord = new AudioRecord(recordsource, (int) sampleRate, channel, 2, bufferSize);
                    int usedSource = recordsource;

                    openProgress = 521;
                    int state = audioRecord.getState();
                    openProgress = 522;

                    // Waits up to 20 × 1 ms for the recorder to reach state 1 (initialized) before
                    // treating it as failed.
                    if (state != 1) {
                        for (int x = 0; x < 20; x++) {
                            SipEngine.sleep(1L);
                            state = audioRecord.getState();
                            if (state == 1) break;
                        }
                    }

                    boolean initialized;
                    if (state != 1) {
                        log(4, "WARNING,recorder state is " + SipEngine.intToString(state) + " (vs " + SipEngine.intToString(1) + ")");

                        openProgress = 523;
                        // Recovery after a failed initialisation is only tried for minRate 2 and
                        // 5; other strategies fail here and the caller moves on to the next one.
                        if (minRate == 2 || minRate == 5) {
                            int retryChannel;
                            if (SipEngine.sdkVersion >= 5) {
                                retryChannel = 16;
                            } else {
                                retryChannel = 2;
                            }

                            engine.audioError = true;
                            if (engine.audioErrorCode < 1)
                                engine.audioErrorCode = 451;

                            int retrySource;
                            if (audioRecord.getState() != 1) {

                                openProgress = 524;
                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }
                                // Swaps sources: anything but MIC retries with MIC (1), and MIC
                                // retries with source 7.
                                if (usedSource != 1) {
                                    retrySource = 1;
                                } else {
                                    retrySource = 7;
                                }
                                audioRecord = new AudioRecord(retrySource, (int) sampleRate, retryChannel, 2, bufferSize);
                            } else {
                                retrySource = usedSource;
                            }

                            // minRate 5 forces 8000 Hz and walks the sources 0, 1, 7, 5, 4, first
                            // with bufferSize and then again with the minimum size. Each step runs
                            // only while the state is still not 1, so the first source that
                            // initializes is kept. openProgress is left holding that step's number,
                            // which the recovery log prints.
                            if (minRate == 5) {
                                sampleRate = 8000.0F;

                                if (audioRecord.getState() != 1) {
                                    openProgress = 525;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 0;
                                    audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 526;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 1;
                                    audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 527;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 7;
                                    audioRecord = new AudioRecord(7, (int) sampleRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 528;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 5;
                                    audioRecord = new AudioRecord(5, (int) sampleRate, retryChannel, 2, bufferSize);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 529;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 4;
                                    audioRecord = new AudioRecord(4, (int) sampleRate, retryChannel, 2, bufferSize);
                                }

                                // same sources again with the minimum buffer size
                                if (audioRecord.getState() != 1) {
                                    openProgress = 530;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 0;
                                    audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 531;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 1;
                                    audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 532;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 7;
                                    audioRecord = new AudioRecord(7, (int) sampleRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 533;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 5;
                                    audioRecord = new AudioRecord(5, (int) sampleRate, retryChannel, 2, min);
                                }
                                if (audioRecord.getState() != 1) {
                                    openProgress = 534;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }
                                    retrySource = 4;
                                    audioRecord = new AudioRecord(4, (int) sampleRate, retryChannel, 2, min);
                                }
                            }

                            if (audioRecord.getState() == 1) {
                                log(4, "EVENT,recorder state recovered with " + SipEngine.intToString(openProgress));
                                openProgress = 535;
                            }
                            usedSource = retrySource;
                        }
                        initialized = audioRecord.getState() == 1;
                    } else {
                        initialized = true;
                    }

                    openProgress = 540;
                    // A recording state of 3 means recording has started. A failed start is
                    // retried at 8000 Hz with an alternative source, then source 0, then source 1
                    // with the minimum buffer size.
                    if (audioRecord != null && initialized) {
                        openProgress = 541;
                        audioRecord.startRecording();
                        openProgress = 542;
                        int recordingState = audioRecord.getRecordingState();
                        openProgress = 543;
                        if (recordingState != 3) {
                            openProgress = 544;
                            log(4, "WARNING,recorder start state is " + SipEngine.intToString(recordingState));

                            try {
                                audioRecord.release();
                            } catch (Throwable ignored) {
                            }

                            engine.audioError = true;
                            if (engine.audioErrorCode < 1)
                                engine.audioErrorCode = 452;
                            // The fallbacks change sampleRate to 8000, so encodeFrame later sees a
                            // narrowband rate and may reopen for a wideband payload.
                            sampleRate = 8000.0F;

                            int retryChannel;
                            if (SipEngine.sdkVersion >= 5) {
                                retryChannel = 16;
                            } else {
                                retryChannel = 2;
                            }
                            int retrySource = usedSource != 1 ? 1 : 7;
                            audioRecord = new AudioRecord(retrySource, (int) sampleRate, retryChannel, 2, bufferSize);
                            audioRecord.startRecording();
                            int retryState = audioRecord.getRecordingState();
                            if (retryState != 3) {

                                openProgress = 545;

                                try {
                                    audioRecord.release();
                                } catch (Throwable ignored) {
                                }

                                sampleRate = 8000.0F;
                                audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, bufferSize);
                                audioRecord.startRecording();
                                retryState = audioRecord.getRecordingState();

                                if (retryState != 3) {

                                    openProgress = 546;

                                    try {
                                        audioRecord.release();
                                    } catch (Throwable ignored) {
                                    }

                                    sampleRate = 8000.0F;
                                    audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, min);
                                    audioRecord.startRecording();
                                    retryState = audioRecord.getRecordingState();
                                }
                            }

                            if (retryState != 3) {
                                ok = false;
                            } else {
                                log(4, "EVENT,recorder start state recovered with " + SipEngine.intToString(openProgress));
                                ok = true;
                            }
                        } else {
                            ok = true;
                        }
                    } else {
                        ok = false;
                    }

                    openProgress = 550;

                } catch (Throwable err) {
                    // An exception anywhere in device creation is treated like a failed open, and
                    // firsttry is cleared.
                    ok = false;
                    engine.logException(2, "audiorecorder.OpendefaultX (" + SipEngine.intToString(openProgress) + ")", err);
                    firsttry = false;
                }

                // Success, or a failure that was already at narrowband, ends here. A wideband
                // failure goes on to the fallback below, which sets up a narrowband retry.
                if (ok || !(sampleRate > 9000.0F)) {
                    if (!ok) {
                        engine.audioError = true;
                        if (engine.audioErrorCode < 1)
                            engine.audioErrorCode = 55;

                        log(2, "ERROR,cannot open audio recorder device");
                        if (minRate > 1) closeLine(true);
                        else closeLine(false);

                        // Strategy 3 posts a notice and waits 150 ms before reporting failure.
                        if (minRate == 3) {
                            reporter.post(214);
                            SipEngine.sleep(150L);
                        }
                        return false;
                    }

                    // Platform effects need API 16. Each effect is attached when its setting is
                    // above 1, or above 0 with engine.effectMode not equal to 1, and only if the
                    // platform reports it as available.
                    if (SipEngine.sdkVersion >= 16) {
                        int aec = engine.echoCancel;
                        if (aec > 1 || aec > 0 && engine.effectMode != 1) {
                            try {
                                if (AcousticEchoCanceler.isAvailable()) {
                                    log(5, "EVENT,audiorec set hardware aec");
                                    AudioEffect effect = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                                    if (effect != null) {
                                        // echoCancel is raised to 3 once a platform echo canceller
                                        // has actually been created.
                                        engine.echoCancel = 3;
                                        effect.setEnabled(true);
                                    }
                                }
                            } catch (Throwable err) {
                                engine.logException(2, "audiorecorder.sethardwareaec", err);
                            }
                        }
                    }

                    if (SipEngine.sdkVersion >= 16) {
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

                    if (SipEngine.sdkVersion >= 16) {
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
                    openProgress = 9;
                    log(3, "EVENT,audiorecorder opened successfully");
                    return true;
                }

                // After a high-rate failure the rate is reset to 8000 Hz and channelCount is set
                // to -21. The next open then takes the codec remapping at channelCount <= 0. This
                // is skipped when the endpoint has already reached state 15.
                if (endpoint == null || endpoint.state < 15) {
                    log(2, "ERROR,cannot open audio recorder device with high sample rate");
                    sampleRate = 8000.0F;
                    channelCount = -21;
                    engine.sampleRateError = -21;
                }
                if (minRate > 1) closeLine(true);
                else closeLine(false);
                return false;

            } catch (Throwable err) {
                StringBuilder builder = new StringBuilder("audiorecorder.Open (");
                engine.logException(1, TextJoiner.appendIntToString(openProgress, builder, ")"), err);
                openProgress = 56149;
                if (minRate > 1) closeLine(true);
                else closeLine(false);
                return false;
            }
        }
    }

	/**
	 * Hands one processed PCM block to encodeFrame, either directly (playAsyncMode below 1 and no
	 * queue) or as a copy through queue, created with mode 3 on first use and kept afterwards.
	 * Empty input and engine.recorderDisabled return true without encoding. false means the block
	 * could not be queued or an error occurred, and preprocess then stops the thread.
	 */
	public final boolean encodeExtern(int size, byte[] raw) {
		int step = 1;
		try {
			boolean bsent = true;
			if (size >= 1 && raw != null) {
				if (!engine.recorderDisabled) {
					step = 11;
					int asyncMode = engine.playAsyncMode;
					if (asyncMode < 1 && queue == null) {
						step = 12;
						return encodeFrame(size, raw);
					}
					step = 2;
					if (queue == null && asyncMode > 0) {
						step = 3;
						AudioQueue newQueue = queue = new AudioQueue(null, this, 3);
						step = 31;
						newQueue.start();
						step = 32;
					}
				} else return true;

				if (null == queue) {
					if (engine.logLevel >= 5) log(5, "WARNING, no audio rec queue2");
					bsent = false;
				} else {
					step = 4;
					final AudioPacket item = new AudioPacket();
					step = 41;
					item.endpoint = endpoint;
					step = 42;
					item.length = size;
					step = 43;
					// A copy is queued because the caller's buffer is reused for the next block;
					// 64 spare bytes match the other queues.
					item.data = new byte[size + 64];
					step = 5;
					System.arraycopy(raw, 0, item.data, 0, size);
					step = 6;
					queue.addData(item);
				}
			}
			return bsent;
		} catch (Throwable e) {
			engine.logException(3, "audioplayer.ARecord_EncodeExtern (" + Integer.toString(step) + ")", e);
		}
		return false;
	}

	/**
	 * Queues RFC 2833 digits for sendRtpPacket and makes peer the sending endpoint through
	 * assignEndpoint. A queue already longer than 32 characters is discarded first, so 33 pending
	 * digits plus "5" leave only "5". Null or empty input returns false.
	 */
	public final boolean appendDtmf(SipEndpoint peer, String strDTMF) {
		if (strDTMF != null && strDTMF.length() >= 1) {
			assignEndpoint(peer);
			if (dtmfDigits.length() > 32) {
				if (engine.logLevel >= 4)
					log(4, "WARNING,too long rfc2833 dtmf: " + dtmfDigits);
				dtmfDigits = "";
			}
			dtmfDigits += strDTMF;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues digits for inband tone generation in preprocess, with the same 32-character reset as
	 * appendDtmf, but without changing the endpoint.
	 */
	public final boolean appendInfo(String strDTMF) {
		if (strDTMF != null && strDTMF.length() >= 1) {
			if (inbandDtmfDigits.length() > 32) {
				inbandDtmfDigits = "";
			}
			inbandDtmfDigits += strDTMF;
			return true;
		} else {
			return false;
		}
	}


	// Returns true if reading should be retried.
	public final boolean handleReadError(String data, Throwable e) {
		// Counts the error. More than 2 errors carrying the float-buffer message set errTerminate
		// -27, and more than 4 errors set -28. Within 500 ms of engine.audioStopTime the error is
		// logged as a plain event. Retrying continues while exceptionCount is at most 6 and no
		// stop happened in the last 500 ms; the 7th error, or any error 200 ms after a stop,
		// returns false. If this handler itself throws, it returns true.
		try {
			exceptionCount++;
			String msg = e.getMessage();
			if (msg == null) msg = "";
			if (exceptionCount > 2 && msg.indexOf("nsufficient float buffer to convert the sampl") >= 0) {
				engine.errTerminate = -27;
			}
			if (exceptionCount > 4) {
				engine.errTerminate = -28;
			}
			if (engine.audioStopTime != 0 && SipEngine.nowMillis() - engine.audioStopTime < 500 && e.getMessage() != null) {
				log(4, "EVENT, on audiorecorder.innerrunxa (" + Integer.toString(openProgress) + " " + Integer.toString(stage) + ") " + data + " " + e.getMessage());
			} else {
				engine.logException(2, "audiorecorder.innerrunxb (" + Integer.toString(openProgress) + " " + Integer.toString(stage) + ") " + data, e);
			}
			if (exceptionCount <= 6 && (engine.audioStopTime == 0 || SipEngine.nowMillis() - engine.audioStopTime < 0 || SipEngine.nowMillis() - engine.audioStopTime >= 500)) {
				return true; // continue trying
			} else return false;
		} catch (Throwable e2) {
		}
		return true;
	}

	public final void close() {
		// Detaching goes through assignToBestEp with no endpoint excluded, so the recorder moves
		// to the best remaining endpoint rather than to none.
		assignToBestEp(null);
	}

	/**
	 * Same filtering and suffix as log, but with an endpoint assigned the message goes through
	 * endpoint.logEvent so it appears in that call's log.
	 */
	public final void logEvent(int level, String text) {
		if (engine != null) {
			if (level <= 1 || level <= engine.logLevel) {
				if (level < 2 && engine.logLevel <= 5) {
					engine.log(level, text, false);
				} else {
					if (endpoint != null) {
						text += " [audiorecorder ";
						text += Integer.toString(recorderId) + " ";
						text += opened ? "opened " : "closed ";
						text += stopRequested ? "terminated " : "";
						text += "";
						text += ", codec: " + engine.getPayloadName(payloadType) + "/" + engine.getCodecName(codec, 0);
						text += ", read: " + readCount + ", failed: " + Integer.toString(bytesPending);
						text += "]";
						endpoint.logEvent(level, text);
					} else {
						text += " [audiorecorder ";
						text += Integer.toString(recorderId) + " ";
						text += opened ? "opened " : "closed ";
						text += stopRequested ? "terminated " : "";
						text += "";
						text += ", codec: " + engine.getPayloadName(payloadType) + "/" + engine.getCodecName(codec, 0);
						text += ", read: " + readCount + ", failed: " + Integer.toString(bytesPending);
						text += "]";
						engine.log(level, text, false);
					}
				}
			}
		}
	}

	/**
	 * Tries openExtra up to srestart times, passing the loop index as minRate and audiodevice_rec
	 * as minBit. It stops once peer reaches state 15 or recording is disabled, and after the third
	 * failure it sleeps 150 ms and posts a notice. mediaport is only logged. Success means the
	 * device opened or, with engine.alternativeDevice above 0, a switch to hangover mode.
	 */
	public final boolean openInner(int mediaport, int audiodevice_rec, int srestart, SipEndpoint peer) {
		boolean success = false;
		boolean isopen = false;
		try {
			busy = true;
			lastEventTime = 0;
			openProgress = 13;
			log(5, "EVENT,check start media 4009 " + Integer.toString(mediaport));

			for (int i = 0; i < srestart; i++) {
				openProgress = 14;
				log(5, "EVENT,check start media 4010 " + Integer.toString(i));

				if ((peer == null || peer.state < 15) && !engine.recorderDisabled) {
					if (openExtra(i, audiodevice_rec, peer, false)) {
						isopen = true;
						break;
					} else if (i == 2) {
						log(5, "EVENT,check start media 4011");
						SipEngine.sleep(150L);
						reporter.post(63);
					}
				} else break;
			}
			openProgress = 15;
			log(5, "EVENT,check start media 4012");

			busy = false;
			lastEventTime = 0;

			// A peer at state 15 or higher, or recorderDisabled, ends the recorder, and success stays false.
			if (peer != null && peer.state >= 15 || engine.recorderDisabled) {
				terminate(peer);
			} else if (isopen) {
				openProgress = 16;
				engine.recRestartTime = 0;
				log(5, "EVENT,check start media 4013");

				success = true;
			} else if ((!isopen && engine.recorderMode != 1 || engine.getActiveCallCount() <= 1) && (!isopen && (peer == null || peer.state < 15) && engine.alternativeDevice > 0)) {
				// retry later with the alternative device
				hangoverCount = engine.alternativeDevice;
				// 1000 × 60 × 60 = 3 600 000 ms, so the restart time is set one hour from now.
				engine.recRestartTime = 1000 * 60 * 60 + SipEngine.nowMillis();
				log(5, "EVENT,check start media 4014");

				success = true;
			}

		} catch (Throwable e) {
			engine.logException(3, "audiorecorder.OpenInnerEx (" + Integer.toString(openProgress) + ")", e);
		}
		busy = false;
		return success;
	}

    /**
     * Encodes one PCM block into encodeBuffer according to payloadType, then sends it through
     * sendExternal. Each codec checks the capture rate it needs; a mismatch sets that rate, calls
     * reopen and drops the block. Encoders are created lazily and kept. The configured payload
     * numbers are checked before the fixed 104..106 and 110..113. Unknown payloads use
     * AudioConvert.encodeDefault. Errors go through handleReadError.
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
            // G.711: one output byte per 16-bit sample, so 320 PCM bytes encode to 160 bytes.
            // Wideband capture is first reopened at 8000 Hz.
            if (payloadType == 0) {		// PCMU
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(5);
                    return true;
                }
                encodedSize = length / 2;
                location = 100520;
                AudioConvert.linearToUlaw(audioData, encodedSize, encodeBuffer);
                engine.opusActive = false;
            } else if (payloadType == 8) {		// PCMA
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(6);
                    return true;
                }
                encodedSize = length / 2;
                location = 100521;
                engine.opusActive = false;
                int alawMode = engine.alawMode;
                // engine.alawMode chooses among three A-law converters: 1 AlawConverter, 2
                // AlawByteConverter (given the byte count), any other value AudioConvert.
                if (alawMode == 1) {
                    AlawConverter.encode(audioData, encodedSize, encodeBuffer);
                } else if (alawMode == 2) {
                    if (alawByteConverter == null) {
                        alawByteConverter = new AlawByteConverter();
                    }
                    AlawByteConverter.convert(audioData, 2 * encodedSize, encodeBuffer);
                } else
                    AudioConvert.linearToAlaw(audioData, encodedSize, encodeBuffer);

            } else if (payloadType == 3 && engine.gsmUsage > 0) {		// GSM
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(7);
                    return true;
                }
                // fall back to the Java encoder when the native one fails to start
                if (gsmCodec == null && javaGsmCodec == null) {
                    // Native GSM is tried first. Only a failed init adds the Java encoder, which
                    // is then used for every later frame.
                    gsmCodec = new NativeGsmCodec(engine);
                    if (!gsmCodec.init(true)) {
                        javaGsmCodec = new JavaGsmCodec(engine);
                    }
                }
                // javaGsmCodec is checked first. After a failed native init, gsmCodec stays
                // non-null and the Java encoder must still take precedence. Because one of the two
                // fields is always set after the first frame, native init is tried only once.
                if (javaGsmCodec != null) {
                    location = 100522;
                    encodedSize = javaGsmCodec.encode(audioData, length, encodeBuffer);
                } else {
                    location = 100523;
                    encodedSize = gsmCodec.encode(audioData, length, encodeBuffer);
                }

            } else if (payloadType == 18 && engine.g729Usage > 0) {
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(8);
                    return true;
                }
                if (g729Codec == null) {
                    g729Codec = new G729Codec(engine);
                    g729Codec.init(true);
                    engine.opusActive = false;
                }
                location = 100525;
                encodedSize = g729Codec.encode(audioData, length, encodeBuffer);

            } else if (payloadType == engine.ilbcPayload && engine.ilbcUsage > 0) {		//ilbc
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

            } else if (payloadType == engine.speexNbPayload && engine.speexNbUsage > 0) {		// speex nb
                location = 100500;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(10);
                    return true;
                }
                if (speexEncoder == null) {
                    location = 100501;
                    speexEncoder = new SpeexEncoder();
                    // Narrowband Speex at 8000 Hz with engine-wide complexity; the configured
                    // payload and the fixed 104 share this encoder.
                    speexEncoder.init(0, 3, 8000, 1);
                    speexEncoder.getEncoder().setComplexity(SipEngine.speexOption);
                }
                location = 100502;
                encodedSize = encodeSpeex(speexEncoder, audioData, length, encodeBuffer);

            } else if (payloadType == engine.speexWbPayload && engine.speexWbUsage > 0 && channelCount > 0) {		//speex wb
                location = 7220;
                // Wideband Speex accepts 15..17 kHz capture; any other rate is set to 16000 and
                // the device reopened.
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    location = 7222;
                    if (encoderWide == null) {
                        location = 7223;
                        encoderWide = new SpeexEncoder();
                        location = 7224;
                        encoderWide.init(1, 6, 16000, 1);
                        location = 7225;
                        encoderWide.getEncoder().setComplexity(SipEngine.speexOption);
                    }
                    location = 110503;
                    if (length < 320)
                        log(5, "WARNING, passing " + SipEngine.intToString(length) + " bytes for speexwb");
                    encodedSize = encodeSpeex(encoderWide, audioData, length, encodeBuffer);

                } else {
                    location = 7221;
                    sampleRate = 16000.0f;
                    reopen(11);
                    return true;
                }

            } else if (payloadType == engine.speexUwbPayload && engine.speexUwbUsage > 0 && channelCount > 0) {		// speex uwb
                location = 7226;
                // Ultra-wideband accepts 31..33 kHz; any other rate reopens at 32000.
                if (sampleRate >= 31000.0f && sampleRate <= 33000.0f) {
                    if (encoderUltra == null) {
                        location = 7227;
                        encoderUltra = new SpeexEncoder();
                        encoderUltra.init(2, 8, 32000, 1);
                        encoderUltra.getEncoder().setComplexity(SipEngine.speexOption);
                    }
                    location = 100506;
                    encodedSize = encodeSpeex(encoderUltra, audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 32000.0f;
                    reopen(12);
                    return true;
                }

            } else if (payloadType == 104 && engine.speexNbUsage > 0) {		// speex nb
                location = 7228;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(13);
                    return true;
                }
                if (speexEncoder == null) {
                    location = 7229;
                    speexEncoder = new SpeexEncoder();
                    speexEncoder.init(0, 3, 8000, 1);
                    speexEncoder.getEncoder().setComplexity(SipEngine.speexOption);
                }
                location = 100508;
                encodedSize = encodeSpeex(speexEncoder, audioData, length, encodeBuffer);

            } else if (payloadType == 105 && engine.speexWbUsage > 0 && channelCount > 0) {		// speex wb
                location = 7230;
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    if (encoderWide == null) {
                        location = 7231;
                        encoderWide = new SpeexEncoder();
                        encoderWide.init(1, 6, 16000, 1);
                        encoderWide.getEncoder().setComplexity(SipEngine.speexOption);
                    }
                    location = 100510;
                    encodedSize = encodeSpeex(encoderWide, audioData, length, encodeBuffer);
                } else {
                    sampleRate = 16000.0f;
                    reopen(14);
                    return true;
                }

            } else if (payloadType == 106 && engine.speexUwbUsage > 0 && channelCount > 0) {		// speex uwb
                location = 7232;
                if (sampleRate >= 31000.0f && sampleRate <= 33000.0f) {
                    if (encoderUltra == null) {
                        location = 7233;
                        encoderUltra = new SpeexEncoder();
                        encoderUltra.init(2, 8, 32000, 1);
                        encoderUltra.getEncoder().setComplexity(SipEngine.speexOption);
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

            } else if (payloadType == engine.opus8Payload && engine.opus8Usage > 0) {		// OPUS8
                boolean z = SipEngine.opusOption;
                location = 7234;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(16);
                    return true;
                }
                if (opus8Codec == null) {
                    location = 7235;
                    opus8Codec = new OpusCodec();
                    opus8Codec.init(-109, engine, true);
                    engine.opusActive = true;
                }
                encodedSize = opus8Codec.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (payloadType == engine.opus16Payload && engine.opus16Usage > 0 && channelCount > 0) {		// OPUS16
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

            } else if (payloadType == engine.opus48Payload && engine.opus48Usage > 0 && channelCount > 0) {		// OPUS48
                boolean z = SipEngine.opusOption;
                location = 7238;
                // 48 kHz Opus accepts anything from 47000 up; a lower rate reopens at 48000.
                if (sampleRate < 47000) {
                    sampleRate = 48000.0f;
                    reopen(18);
                    return true;
                }
                if (opus48Codec == null) {
                    location = 7239;
                    log(5, "EVENT, (audiorecorder) create opus");
                    opus48Codec = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus");
                    opus48Codec.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus done");
                    engine.opusActive = true;
                }
                encodedSize = opus48Codec.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (payloadType == engine.opus24Payload && engine.opus24Usage > 0 && channelCount > 0) {		// OPUS24
                boolean z = SipEngine.opusOption;
                location = 7240;
                // 24 kHz Opus accepts 23..25 kHz; any other rate reopens at 24000.
                if (sampleRate >= 23000.0f && sampleRate <= 25000.0f) {
                    if (opus24Codec == null) {
                        location = 7241;
                        opus24Codec = new OpusCodec();
                        opus24Codec.init(-1012, engine, true);
                        engine.opusActive = true;
                    }
                    location = 7242;
                    encodedSize = opus24Codec.encode(audioData, length, encodeBuffer);
                    if (encodedSize >= bufferMode) {
                        if (opened || hangoverCount > 0) {
                        } else return true;
                    } else return true;
                } else {
                    sampleRate = 24000.0f;
                    reopen(19);
                    return true;
                }

            } else if (payloadType == 110 && engine.opus8Usage > 0) {		// OPUS8
                boolean z = SipEngine.opusOption;
                location = 7243;
                if (sampleRate > 9000.0f) {
                    sampleRate = 8000.0f;
                    reopen(20);
                    return true;
                }
                // Shares opus8Codec with the configured 8 kHz Opus payload. Unlike that branch, there
                // is no bufferMode or hangover return here, so the check at the common send step
                // decides.
                if (opus8Codec == null) {
                    location = 7244;
                    opus8Codec = new OpusCodec();
                    opus8Codec.init(-109, engine, true);
                    engine.opusActive = true;
                }
                location = 7245;
                encodedSize = opus8Codec.encode(audioData, length, encodeBuffer);

            } else if (payloadType == 111 && engine.opus16Usage > 0 && channelCount > 0) {		// OPUS16
                boolean z = SipEngine.opusOption;
                location = 7246;
                if (sampleRate >= 15000.0f && sampleRate <= 17000.0f) {
                    if (opusCodec == null) {
                        location = 7247;
                        opusCodec = new OpusCodec();
                        opusCodec.init(-1011, engine, true);
                        engine.opusActive = true;
                    }
                    encodedSize = opusCodec.encode(audioData, length, encodeBuffer);
                } else {
                    sampleRate = 16000.0f;
                    reopen(21);
                    return true;
                }

            } else if (payloadType == 112 && engine.opus48Usage > 0 && channelCount > 0) {		// OPUS48
                boolean z = SipEngine.opusOption;
                location = 7248;
                if (sampleRate < 47000.0f) {
                    sampleRate = 48000.0f;
                    reopen(22);
                    return true;
                }
                if (opus48Codec == null) {
                    location = 7249;
                    log(5, "EVENT, (audiorecorder) create opus2");
                    opus48Codec = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus2");
                    opus48Codec.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus2 done");
                    engine.opusActive = true;
                }
                location = 7250;
                encodedSize = opus48Codec.encode(audioData, length, encodeBuffer);
                if (encodedSize >= bufferMode) {
                    if (opened || hangoverCount > 0) {
                    } else return true;
                } else return true;

            } else if (payloadType == 113 && engine.opus24Usage > 0 && channelCount > 0) {		// OPUS24
                boolean z = SipEngine.opusOption;
                location = 7251;
                if (sampleRate >= 23000.0f && sampleRate <= 25000.0f) {
                    if (opus24Codec == null) {
                        location = 7252;
                        opus24Codec = new OpusCodec();
                        opus24Codec.init(-1012, engine, true);
                        engine.opusActive = true;
                    }
                    location = 7253;
                    encodedSize = opus24Codec.encode(audioData, length, encodeBuffer);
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
                // Fallback encoding writes one byte per sample, like G.711.
                encodedSize = length / 2;
                AudioConvert.encodeDefault(audioData, encodedSize, encodeBuffer);
            }
            location = 7255;
            stage = 50;
            // Common send step: output of at least bufferMode bytes is sent only while the device
            // is open or hangover is active; anything else is dropped with stage 51.
            if ((encodedSize >= bufferMode) && (opened || hangoverCount > 0)) {
                if (firstPayload) {
                    firstPayload = false;
                    log(3, "EVENT,recorder payload is " + SipEngine.intToString(payloadType) + " " + engine.getCodecName(engine.payloadToCodec(payloadType, false), 0));
                }
                location = 6621;
                if (stopRequested)
                    return false;
                // A false from sendExternal (missing queue) stops the caller's chain.
                if (!sendExternal(encodedSize, encodeBuffer)) return false;
            } else stage = 51;
        } catch (Throwable e) {
            if (!handleReadError("ARecord_Encode (" + SipEngine.intToString(location) + ")", e)) return false;
        }
        return true;
    }

    /**
     * Thread body. It registers with the engine, sizes buffers, warns when the input gain is not
     * positive, then calls recordAudio until that returns false, a stop is requested or the engine
     * terminates. Exceptions from a step go to handleReadError, which decides whether to continue.
     * On exit it clears the engine's active and secondary recorder references that point to it
     * when engineState is 3 or more, closes the line if a stop or shutdown is pending, and marks
     * itself stopped.
     */
    @Override
    public final void run() {
        int n = 0;
        try {
            engine.registerThread("AudioRecorder");

            // An endpoint already in state 12..14 at thread start is checkpointed here; otherwise
            // recordAudio does it on the first complete read.
            if (endpoint != null && endpoint.state >= 12 && endpoint.state < 15) {
                recorderState = 3;
                engine.checkpoint("rec1");
            }

            n = 1;
            // Buffers are sized from the frameCount and frameSize in effect when the thread
            // starts, normally set by an earlier openExtra.
            allocBuffers();
            n = 2;

            startTimeMs = SipEngine.nowMillis();
            lastReadTime = SipEngine.nowMillis();
            emptyReadCount = 0;

            float vol = endpoint != null ? endpoint.inputGain : engine.volumeIn;
            log(5, "EVENT, start audio recording run " + Float.toString(vol));

            stage = 1;
            vol = endpoint != null ? endpoint.inputGain : engine.volumeIn;
            if (vol <= 0) {
                log(3, "WARNING, volumein is " + Float.toString(endpoint != null ? endpoint.inputGain : engine.volumeIn));
            }

            stage = 2;
            // Silence pacing measures from here, so the time spent before the loop does not count
            // as frames owed.
            openTime = SipEngine.nowMillis();
            idleCount = 0;

            //RECORD LOOP
            n = 2;
            while (true) {
                if (stopRequested || engine.terminated) {
                    break;
                }

                boolean recorded;
                try {
                    n = 3;
                    recorded = recordAudio();
                } catch (Throwable error) {
                    n = 3;
                    if (handleReadError("ARecord_Run (" + Integer.toString(n) + ")", error)) {
                        continue;
                    }
                    break;
                }
                n = 3;
                if (!recorded) {
                    break;
                }
            }

            log(5, "EVENT, thread terminated");
        } catch (Throwable error) {
            if (engine.audioStopTime != 0 && SipEngine.nowMillis() - engine.audioStopTime < 500 && error.getMessage() != null)
                log(4, "EVENT, on audiorecorder.run (" + Integer.toString(n) + ") " + error.getMessage());
            else
                engine.logException(2, "audiorecorder.run ("+Integer.toString(n)+")", error);
        }

        finished = true;
        try {
            int state = engine.engineState;
            // engineState 3 or more; only references that still point to this recorder are
            // cleared, so a newer recorder is not unregistered.
            if ((state == 3 || state > 3) && this == engine.activeRecorder) engine.activeRecorder = null;
            if ((state == 3 || state > 3) && this == engine.secondaryRecorder) engine.secondaryRecorder = null;

            // The device is released only for an intended stop or engine shutdown. A loop ending
            // on errors alone leaves closing to terminate.
            if (stopRequested || engine.closing || engine.terminated)
                closeLine(true);
        } catch (Throwable ignored) {
        }
        stopRequested = true;
        active = false;
    }

    /**
     * Accepts ep only in state 7..14. It becomes the current endpoint, ep.audioRecorder points
     * back here, and ep is added to endpoints unless it, or a null entry, is already there or the
     * engine has terminated. ep's payload is then applied through changePayload with fromcode 1.
     * Returns false for a rejected ep or an error; npc shows in the error log how far it got.
     */
    public final boolean setEndpoint(SipEndpoint ep) {
        int npc = 1;
        try {
            if (ep == null || ep.state >= 15 || ep.state < 7) return false;

            npc = 2;
            if (endpoint != ep) {
                endpoint = ep;
                npc = 3;
                log(5, "EVENT,set audio recording as ep " + ep.callId3);
            } else {
                log(6, "EVENT,set audio recording same as old ep " + ep.callId3);
            }

            npc = 4;
            if (endpoint.audioRecorder != this) endpoint.audioRecorder = this;

            npc = 6;
            Iterator iterator = endpoints.iterator();
            npc = 61;
            boolean foundInList = false;
            while (iterator.hasNext())
                if ((SipEndpoint) iterator.next() == ep) {foundInList = true; break;}

            npc = foundInList ? 62 : 6;

            // a null entry in the list also keeps the endpoint from being added
            if (!foundInList)
                for (Object e : endpoints)
                    if ((SipEndpoint) e == null) {foundInList = true; break;}

            if (!foundInList && engine != null && !engine.terminated) {
                npc = 8;
                endpoints.add(endpoint);
            }
            npc = 9;
            changePayload(endpoint.getPayload(true), 1, false);

            return true;
        } catch (Throwable error) {
            if (engine != null) engine.logException(3, "audiorecorder.AssignEpIntern ("+Integer.toString(npc)+") ", error);
        }
        return false;
    }

    /**
     * Checks read timing on slower devices only: performance level below 6 with score at most
     * 5000, or level below 4. Two checkpoints compare elapsed time in packets with frames read.
     * With 20 ms packets and 101 frames over 2500 ms, ratio 125 exceeds 111.1, so reads are late.
     * Late reads with AEC release the endpoint's echo canceller and may switch processing off;
     * timely reads lower highCpuUsageCount.
     */
    public final void checkReadIntervalStat() {
        if (!(engine.getPerformanceLevel() < 6 && (engine.getPerformanceScore(true) <= 5000 || engine.getPerformanceLevel() < 4)))
            return;
        // Only two checkpoints ever run: the first after more than 2 s and over 100 frames, the
        // second after more than 7 s and over 700 frames; intervalCheckCount moves past each, and
        // firstPacketTime must be nonzero.
        if (!((intervalCheckCount == 0 && expectedFrameTime > 100 && SipEngine.nowMillis() - this.firstPacketTime > 2000 && firstPacketTime != 0 && packetInterval > 0) || (intervalCheckCount == 1 && expectedFrameTime > 700 && SipEngine.nowMillis() - this.firstPacketTime > 7000 && firstPacketTime != 0 && packetInterval > 0))) {
            return;
        }

        try {
            intervalCheckCount++;
            // firstPacketTime is reused to hold the elapsed duration, and both counters are
            // cleared at the end so the next checkpoint measures a fresh window.
            firstPacketTime = SipEngine.nowMillis() - firstPacketTime;
            // Long division happens before widening to double, so any remainder is dropped, for
            // example 2519 / 20 gives 125.
            double ratio = firstPacketTime / packetInterval;
            if (ratio > 1.1 * expectedFrameTime) {
                if (engine.highCpuUsageCount < 10) engine.saveSetting("subshighrecordercpuusage", Integer.toString(++engine.highCpuUsageCount));

                //too high load on record thread cpu, turn off aec temporarily - only if applied
                if (endpoint != null && endpoint.echoCanceller != null) {
                    log(3,"WARNING, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + " instead of " + Long.toString(packetInterval)+" with aec");

                    //turn aec off for this call
                    synchronized (engine.aecLock) {
                        SipEndpoint ep = endpoint; //recheck because of synch
                        if (ep != null) {
                            AEC echoCanceller = ep.echoCanceller;
                            if (echoCanceller != null) {
                                try {
                                    ep.audioActive = true;
                                    echoCanceller.release();
                                } catch (Throwable ignored) {
                                }
                                ep.echoCanceller = null;
                            }
                        }
                    }

                    // From the second late checkpoint, AEC is switched off engine-wide for 4
                    // minutes (240 000 ms).
                    if (engine.highCpuUsageCount > 1) {
                        log(3,"WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                        if (engine.aecOffLevel < 1) engine.aecOffLevel = 1;
                        engine.aecOffUntil = SipEngine.nowMillis() + 1000 * 60 * 4;

                        //ha tartosan magas a cpu load, az egesz elet kikapcsolasa
                        if (engine.highCpuUsageCount > 4) {
                            engine.aecOffLevel = 2;
                            if (engine.aecOffUntil == 0 || engine.aecOffUntil < SipEngine.nowMillis()) {
                                engine.aecOffForProcess = true;
                                if (engine.doAecCalculated < 1 && engine.aecMode > 0) {
                                    log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                    engine.doAecCalculated = 1;
                                    engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                    engine.saveSetting("note_highload3", SipEngine.getTimeStamp());
                                } else {
                                    if (engine.doAecCalculated == 2) {
                                        log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                        engine.doAecCalculated = 0;
                                        engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                        engine.saveSetting("note_highload4", SipEngine.getTimeStamp());
                                    } else {
                                        log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                    }
                                    engine.aecMode = 0;
                                }
                            }
                            // When any processing mode is still on, the modes are cleared. On the
                            // next occasion, with the modes already 0, the processing levels and
                            // flags are cleared too.
                            if (engine.aecMode > 0 || engine.denoiseMode > 0 || engine.agcMode > 0 || engine.audioFilterMode > 0) {
                                engine.aecMode = engine.denoiseMode = engine.agcMode = 0;
                            } else {
                                engine.audioProcessingOn = false;
                                engine.aecLevel = engine.denoiseLevel = engine.agcLevel = engine.processingFlags = 0;
                            }
                            if (!(engine.filterSetting == 1)) engine.audioFilterMode = engine.filterLevel = engine.filterFlags = 0;
                            // Extends the AEC-off period to 65 minutes (3 900 000 ms).
                            engine.aecOffUntil = SipEngine.nowMillis() + 1000 * 60 * 65;
                        }
                    }
                } else {
                    log(3,"WARNING, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + " instead of " + Long.toString(packetInterval)+" without aec");
                }

            } else {
                // Timely reads lower the stored counter by 1, and by 2 at the second checkpoint
                // (over 700 frames), never below 0.
                if (engine.highCpuUsageCount > 0) {
                    --engine.highCpuUsageCount;
                    if (expectedFrameTime > 700) --engine.highCpuUsageCount;
                    if (engine.highCpuUsageCount < 0) engine.highCpuUsageCount = 0;
                    engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highCpuUsageCount));
                }

                log(6,"EVENT, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + ". precalc was: " + Long.toString(packetInterval));
            }
            firstPacketTime = 0;
            expectedFrameTime = 0;
        } catch (Throwable err) {
            engine.logException(1, "audiorecorder.CheckRIValStat", err);
        }
    }

    /**
     * Passes run from strictest to loosest and the first endpoint that setEndpoint accepts
     * ends the search; curep is skipped in all of those passes, and muteState 1, 3 and 4 count as
     * muted.
     */
    public final void assignToBestEp(SipEndpoint curep) {
        // block tells in the error log how far the search got
        int block = 1;
        try {
            // endpoints beyond state 16 are dropped from the list
            Iterator iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep == null) continue;

                if (ep.state > 16) {
                    iterator.remove();
                    continue;
                }

                // Pass 1: listed endpoints in state 12..14 that are not muted (muteState 1, 3, 4)
                // and not an active call. Each later pass relaxes one condition.
                if (ep != curep && ep.state >= 12 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    // ep is taken from endpoints, so setEndpoint finds it there and never adds
                    // to the list being iterated.
                    block = 2; if (setEndpoint(ep)) return;
                }
            }

            if (!engine.terminated) {
                block = 3;
                // Pass 2: the same conditions over every endpoint known to the engine's call
                // manager.
                iterator = engine.callManager.endpoints.iterator();
                block = 4;
                while (iterator.hasNext()) {
                    SipEndpoint ep = (SipEndpoint) iterator.next();
                    if (ep != null && ep != curep && ep.state >= 12 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                        block = 5; if (setEndpoint(ep)) return;}
                }
            }

            // Pass 3: listed endpoints from state 10, still unmuted.
            block = 6; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 7;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 10 && ep.state < 15 && ep != curep && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    block = 8; if (setEndpoint(ep)) return;}
            }

            // same states again, muted endpoints allowed
            block = 9; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 10;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 12 && ep.state < 15 && ep != curep && !ep.isActiveCall()) {
                    block = 11; if (setEndpoint(ep)) return;}
            }

            // Pass 5: listed endpoints from state 10, muted ones allowed.
            block = 12; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 13;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 10 && ep.state < 15 && ep != curep && !ep.isActiveCall()) {
                    block = 14; if (setEndpoint(ep)) return;}
            }

            // Pass 6: call manager endpoints in state 10..14 that are not muted.
            block = 15; if (engine.terminated) return;
            iterator = engine.callManager.endpoints.iterator();
            block = 16;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 17;
                if (ep != null && ep != curep && ep.state >= 10 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    block = 18; if (setEndpoint(ep)) return;}
            }

            // Passes 7 and 8: any listed, then any managed, endpoint in state 7..15 that is not an
            // active call.
            block = 19; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 20;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state < 16 && ep.state >= 7 && ep != curep && !ep.isActiveCall()) {
                    block = 21; if (setEndpoint(ep)) return;}
            }

            block = 22; iterator = engine.callManager.endpoints.iterator();
            block = 23;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 24;
                if (ep != null && ep != curep && ep.state >= 7 && ep.state < 16 && !ep.isActiveCall()) {
                    block = 25; if (setEndpoint(ep)) return;}
            }

            // nothing could be assigned: only switch the endpoint reference, unless the current one is kept
            block = 26; if (this.endpoint != null && this.endpoint.state <= 16) return;

            // These passes bypass setEndpoint, so the chosen endpoint is not added to the list,
            // its audioRecorder and the payload are left unchanged, and no state limit other than
            // the one shown applies.
            block = 27; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 28;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 7 && ep.state < 16 && !ep.isActiveCall()) {
                    block = 29; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            // This pass, unlike the others, also accepts endpoints that are active calls.
            iterator = engine.callManager.endpoints.iterator();
            block = 30;
            while (iterator.hasNext()) {
                block = 31;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 7 && ep.state < 16) {
                    block = 32; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            // The last two passes accept any state up to 16, including endpoints below 7.
            block = 33; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 34;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state <= 16) {
                    block = 35; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            block = 36; iterator = engine.callManager.endpoints.iterator();
            block = 37;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 38;
                if (ep != null && ep.state <= 16) {
                    block = 39; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }
        } catch (Throwable error) {
            // block shows in the error report which pass and step the search reached.
            ErrorReporter.report(block, new StringBuilder("audiorecorder.AssignToBestEp "), engine, 3, error);
        }
    }

    /**
     * Routes one complete PCM read to preprocess. It calls directly when no preprocessQueue exists
     * and either audioMode is below 1, or audioMode is 1 and the cached audio path is below 2.
     * Otherwise a copy goes through preprocessQueue (mode 2), created on first use, because
     * audioBuffer is overwritten by the next read. Empty input and engine shutdown return true; a
     * missing queue or a copy error returns false and stops the thread.
     */
    public final boolean queueFrame(int numBytesRead, byte[] readbuffer)
    {
        if (numBytesRead < 1 || readbuffer==null) return true;
        // step marks the stage reached and is reported if something fails
        int step = 1;
        try
        {
            if (engine.shuttingDown) return true;
            step = 11;

            if (this.preprocessQueue==null && engine.audioMode<1)
            {
                step = 12;
                return preprocess(numBytesRead, readbuffer);
            }

            if (this.preprocessQueue==null && (engine.audioMode==1))
            {
                step = 12;
                // The audio path is read from the engine only once per recorder; a later change of
                // path does not move processing onto the queue.
                if (lastState < 0) lastState = engine.getAudioPath();
                if (lastState < 2) return preprocess(numBytesRead, readbuffer);
            }
            step = 2;

            if (this.preprocessQueue==null && engine.audioMode>0)
            {
                step = 3;
                preprocessQueue = new AudioQueue(null, this, 2);
                step = 31;
                preprocessQueue.start();
                step = 32;
            }

            if (preprocessQueue==null)
            {
                if (engine.logLevel >= 5) log(5, "WARNING, no audio rec queue1");
                return false;
            }
            step = 4;

            AudioPacket packet = new AudioPacket();
            step = 41;
            packet.endpoint = endpoint;
            step = 42;
            packet.length = numBytesRead;
            step = 43;
            packet.data = new byte[numBytesRead + 64];
            step = 5;
            System.arraycopy(readbuffer, 0, packet.data, 0, numBytesRead);
            step = 6;

            preprocessQueue.addData(packet);

        }
        catch(Throwable e)
        {
            engine.logException(3, "audioplayer.ARecord_PreprocessExtern ("+step+")",e);
            return false;
        }
        return true;
    }

	/**
	 * Final close. It clears busy, flushes read statistics, and detaches the endpoint before
	 * closeLine, so closeLine leaves the endpoint's audio sink and echo canceller alone. It then
	 * releases the line and destroys the Opus encoders, clearing engine.audioActive for each one
	 * present. The other encoders stay allocated.
	 */
	public final void closeRecorder()
	{
		try
		{
			log(5, "EVENT,audiorecorder close");


            busy = false;
            logReadInterval();

            endpoint = null;
			closeLine(false);

			if (opus8Codec != null)
			{
				opus8Codec.destroy(); opus8Codec = null;
				engine.audioActive = false;
			}
			if (opusCodec != null)
			{
				opusCodec.destroy(); opusCodec = null;
				engine.audioActive = false;
			}
			if (opus24Codec != null)
			{
				opus24Codec.destroy(); opus24Codec = null;
				engine.audioActive = false;
			}
			if (opus48Codec != null)
			{
				opus48Codec.destroy(); opus48Codec = null;
				engine.audioActive = false;
			}
		}
		catch(Throwable ex)
		{
            engine.logException(2, "audiorecorder.Close", ex);
		}
	}

	// --------------------- Remove ----------------------
	public final void removeEndpoint(SipEndpoint ep)
	{
		// First picks the best endpoint other than ep. Then it removes every entry for ep from the
		// list and drops ep as current if it is still assigned. If nothing is assigned afterwards
		// and the engine is not shutting down, it searches again now that ep is out of the list.
		assignToBestEp(ep);

		if (ep != null)
		{
			try
			{
                for (Iterator it = endpoints.iterator(); it.hasNext(); )
				{
					SipEndpoint item = (SipEndpoint)it.next();
					if (item == ep)
					{
						log(5, "EVENT,terminate audio recording for ep " + ep.callId3); 
						it.remove();
					}
				}
			}
			catch(Throwable e)
			{ 
				engine.logException(3, "audiorecorder.RemoveEp ", e); 
			}    		

			if (endpoint == ep)
			{
				log(5, "EVENT,terminate audio recording for ep " + ep.callId3); 

				endpoint = null;
			}
		}

		if (endpoint == null && engine != null && !engine.shuttingDown)
		{
			assignToBestEp(ep);
		}
	}

    /**
     * Turns one PCM block into what is sent. In order: playback injection with resampling, waiting
     * for an endpoint, muting before answer or on hold, a pending reopen, VAD silence suppression,
     * software AEC, merging cached short blocks, gain and fast-AEC ducking, inband DTMF and local
     * recording. It then calls encodeExtern, or sends raw narrowband PCM to rtpReceive when the
     * endpoint needs mixing. Returns false only to stop.
     */
    public final boolean preprocess(int nbread, byte[] buffer) {
        int errorCode = 0;
        try {
            if (stopRequested) return false;
            errorCode = 5;
            // Engine playback replaces the microphone block while at least one more block of data
            // remains. Under playLock it copies nbread bytes, or resamples from playSampleRate,
            // advancing playPos by the source bytes used.
            if (engine.playData != null && engine.playMode > 1 && engine.playLength > 0) {
                synchronized (engine.playLock) {
                    if (engine.playPos + nbread < engine.playLength) {
                        if (engine.playSampleRate > 0 && !SipEngine.isSameRate(engine.playSampleRate, sampleRate)) {
                            // consume is the number of source bytes handed to resample; nbread
                            // becomes the number of converted bytes written into buffer.
                            int consume = SipEngine.convertLength(nbread, SipEngine.toSampleRate(sampleRate), engine.playSampleRate);
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with covert from " + SipEngine.intToString(engine.playSampleRate) + " to " + SipEngine.intToString(SipEngine.toSampleRate(sampleRate)) + " on line: main (must: " + SipEngine.intToString(engine.playMode) + ", pos: " + SipEngine.intToString(engine.playPos) + ", count: " + SipEngine.intToString(nbread) + ", len: " + SipEngine.intToString(engine.playLength) + ", consume: " + SipEngine.intToString(consume) + ")");
                            nbread = SipEngine.resample(engine.playData, engine.playPos, consume, buffer, engine.playSampleRate, SipEngine.toSampleRate(sampleRate)); //convert
                            engine.playPos += consume;
                        } else {
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with noconvert on line: main (must: " + SipEngine.intToString(engine.playMode) + ", pos: " + SipEngine.intToString(engine.playPos) + ", count: " + SipEngine.intToString(nbread) + ", len: " + SipEngine.intToString(engine.playLength) + ")");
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
                                    if (engine.logLevel >= 5) log(5, "EVENT, realtime voice playback followup " + SipEngine.intToString(followup) + " bytes");
                                    engine.playPos += followup;      //followup silence fragment
                                }
                            }
                        }
                    } else {
                        // Once fewer than nbread bytes are left, playback ends: PLAYREADY is
                        // announced for the endpoint or globally, mode 3 returns to 0 and skew
                        // measurement restarts. The current block is left as captured and is sent
                        // as usual.
                        if (engine.logLevel >= 5) log(5, "EVENT, voice playback to remote finished. must: " + SipEngine.intToString(engine.playMode) + ", pos: " + SipEngine.intToString(engine.playPos) + ", count: " + SipEngine.intToString(nbread) + ", length: " + SipEngine.intToString(engine.playLength) + ", capacity: " + SipEngine.intToString(engine.playCapacity));
                        if (endpoint != null) {
                            engine.notifyEvent(210, "PLAYREADY," + SipEngine.intToString(endpoint.counter) + "," + endpoint.callId3);
                        } else {
                            engine.notifyEvent(211, "PLAYREADY,null,global");
                        }
                        if (engine.playMode == 3) engine.playMode = 0;
                        engine.playLength = 0;
                        engine.playPos = 0;
                        lastEventTime = 0L;
                        sentPacketCount = 0L;
                    }
                }
            } else if (endpoint != null && endpoint.playPcm != null && endpoint.recordMode > 1 && endpoint.playLength > 0) {
                synchronized (engine.playLock) {
                    if (endpoint.playPos + nbread < endpoint.playLength && endpoint.state < 15) {
                        // endpoint.playRate is used as the source sample rate here.
                        if (endpoint.playRate > 0 && !SipEngine.isSameRate(endpoint.playRate, sampleRate)) {
                            int consume = SipEngine.convertLength(nbread, SipEngine.toSampleRate(sampleRate), endpoint.playRate);
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with convert from " + SipEngine.intToString(endpoint.playRate) + " to " + SipEngine.intToString(SipEngine.toSampleRate(sampleRate)) + "Hz on line: " + SipEngine.intToString(endpoint.counter) + " (must: " + SipEngine.intToString(engine.playMode) + ", pos: " + SipEngine.intToString(engine.playPos) + ", count: " + SipEngine.intToString(nbread) + ", consume: " + SipEngine.intToString(consume) + ", len: " + SipEngine.intToString(engine.playLength) + ", allocsize: " + SipEngine.intToString(allocSize) + ")");

                            nbread = SipEngine.resample(endpoint.playPcm, endpoint.playPos, consume, buffer, endpoint.playRate, SipEngine.toSampleRate(sampleRate)); //convert
                            endpoint.playPos += consume;
                        } else {
                            if (engine.logLevel >= 9) logEvent(9, "EVENT, voice playback to remote with noconvert on line: " + SipEngine.intToString(endpoint.counter) + " (must: " + SipEngine.intToString(engine.playMode) + ", pos: " + SipEngine.intToString(engine.playPos) + ", count: " + SipEngine.intToString(nbread) + ", len: " + SipEngine.intToString(engine.playLength) + ", format: " + SipEngine.intToString(endpoint.playRate) + ", samplerate: " + SipEngine.floatToStr(sampleRate) + ")");

                            System.arraycopy(endpoint.playPcm, endpoint.playPos, buffer, 0, nbread);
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
                                    if (engine.logLevel >= 5) logEvent(5, "EVENT, realtime voice playback ep followup " + SipEngine.intToString(followup) + " bytes");

                                    endpoint.playPos += followup;      //followup silence fragment
                                }
                            }
                        }
                    } else {
                        logEvent(5, "EVENT, voice playback to remote finished from ep. must: " + SipEngine.intToString(endpoint.recordMode) + ", pos: " + SipEngine.intToString(endpoint.playPos) + ", count: " + SipEngine.intToString(nbread) + ", length: " + SipEngine.intToString(endpoint.playLength) + ", capacity: " + SipEngine.intToString(endpoint.playCapacity));
                        engine.notifyEvent(212, "PLAYREADY," + SipEngine.intToString(endpoint.counter) + "," + endpoint.callId3);

                        if (endpoint.recordMode == 3) endpoint.recordMode = 0;
                        endpoint.playLength = 0;
                        endpoint.playPos = 0;
                        lastEventTime = 0L;
                        sentPacketCount = 0L;
                    }
                }
            }

            stage = 21;
            errorCode = 5501;

            // With phoneState 3 or more and no endpoint, close() tries to assign one; if none is
            // found, the block is dropped and the loop waits.
            if (endpoint == null && engine.phoneState >= 3) {
                close();
                if (endpoint == null) {
                    stage = 22;
                    if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for ep"); }
                    Thread.sleep(0L, 1);
                    return true;
                }
            }

            // Before the call is set up (low SIP and phone state, endpoint in 7..11), the block is
            // zeroed so nothing is heard, unless the voice recorder is active.
            if (engine.sipState < 5 && engine.phoneState < 3 && endpoint != null && endpoint.state < 12 && endpoint.state >= 7 && !engine.voiceRecorder.isActive()) {
                for (int i = 0; i < nbread; i++) {
                    buffer[i] = 0;
                }
            } else {
                // With playToCalls and a muted or held endpoint, an empty payload goes to
                // sendExternal, which passes it on only when empty packets are enabled.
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
            // A reopen requested by changePayload or the engine happens here, on the thread that
            // owns the device; this block is dropped.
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
            // would skew it. The detector is created lazily on endpoint.voiceDetector and kept across
            // blocks.
            if ((endpoint == null || !endpoint.bypassAudio) && (engine.isVadEnabled() || engine.vadLevel > 2)
                    && engine.playData == null && endpoint != null && endpoint.playPcm == null) {
                // VAD runs only without engine or endpoint playback and when the player's rate
                // matches capture, the call is in state 12..14 and not a test user, hangover is
                // below 3, and (unless vadMode is above 1) the call is not muted or held. The
                // detector lives on the endpoint and is created on first use.
                AudioPlayer player = endpoint.audioPlayer;
                if (player != null && sampleRate == player.sampleRate && endpoint.state >= 12 && endpoint.state < 15
                        && (engine.vadMode > 1 || (endpoint.muteState < 1 && endpoint.holdState < 1))
                        && !endpoint.userPart.contains("-test") && hangoverCount < 3
                        && (endpoint == null || endpoint.state < 15)) {
                    stage = 26;
                    if (endpoint.voiceDetector == null) {
                        endpoint.voiceDetector = new VoiceActivityDetector(true, engine, 1, "rec");
                    }
                    VoiceActivityDetector vad = endpoint.voiceDetector;
                    if (vad != null) {
                        vad.processFrame(nbread, buffer);
                        if (endpoint.voiceDetector.isTalking()) {
                            // engine.speaking mirrors the local detector; speakingChanged is
                            // raised on every change of direction for the engine to read.
                            if (!engine.speaking) {
                                engine.speakingChanged = true;
                                engine.speaking = true;
                            }
                        } else if (engine.speaking) {
                            engine.speakingChanged = true;
                            engine.speaking = false;
                        }
                        // After 20 iterations, silent blocks are dropped while silence suppression
                        // or noise suppression is on. Each dropped block advances the RTP
                        // timestamp. After 25 s of silence one block is let through and a new
                        // window starts.
                        if (endpointIndex > 20 && !endpoint.voiceDetector.isTalking() && (engine.silenceSuppression > 0 || engine.noiseSuppression > 0)) {
                            stage = 27;
                            if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for isspeaking silencesupress"); }
                            if (silenceStartTime == 0L) {
                                silenceStartTime = SipEngine.nowMillis();
                                addFrame();
                                return true;
                            }
                            if (SipEngine.nowMillis() - silenceStartTime <= 25000L) {
                                addFrame();
                                return true;
                            }
                            silenceStartTime = 0L;
                        }
                    }
                    vadDone = true;
                }
            }
            if (!vadDone && silenceStartTime != 0L) {
                silenceStartTime = 0L;
            }

            boolean runAec = false;
            // Software AEC runs only without playback, after engine.aecStartTime (unless start
            // mode 1), for an idle endpoint in state 13..14 that is not muted, held or recording,
            // whose player runs at the capture rate, while the engine has not marked AEC as
            // failed.
            if (endpoint != null && !endpoint.bypassAudio
                    && (engine.agc > 0 || engine.denoise > 0 || engine.aec > 0 || engine.noiseSuppression > 0)
                    && engine.playData == null && endpoint.playPcm == null
                    && (engine.aecStartMode == 1 || engine.aecStartTime == 0L || SipEngine.nowMillis() > engine.aecStartTime)
                    && endpoint != null && !endpoint.isBusy()) {
                AudioPlayer player = endpoint.audioPlayer;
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
                    // An echo canceller created for another rate is released under aecLock,
                    // checked again inside the lock, and then created anew below.
                    if (echoCanceller != null && sampleRate != echoCanceller.sampleRate) {    //recreate aec state if samplerate has changed
                        errorCode = 3202;
                        if (engine.logLevel >= 4) log(4, "EVENT, destroying aec on rec with samplerate " + SipEngine.intToString((int) endpoint.echoCanceller.sampleRate));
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
                    // The canceller is created once per endpoint, except for test users. Its init
                    // gets the engine's AEC, denoise, AGC and noise settings, the input gain, the
                    // rate and frameCount × frameSize bytes per block.
                    if (endpoint.echoCanceller == null && endpoint.userPart.indexOf("-test") < 0) {
                        stage = 29;
                        synchronized (engine.aecLock) {
                            stage = 102;
                            if (endpoint.echoCanceller == null) { //create it the first time
                                stage = 30;
                                if (engine.logLevel >= 4) log(4, "EVENT, creating aec on rec with samplerate " + SipEngine.intToString((int) sampleRate));
                                errorCode = 3206;
                                endpoint.echoCanceller = new AEC(endpoint, "rec");
                                errorCode = 3207;
                                SipEndpoint ep = endpoint;
                                AEC created = ep.echoCanceller;
                                created.sampleRate = sampleRate;
                                int res;
                                try {
                                    res = created.init(0, engine.aec, engine.denoise, engine.agc, engine.noiseSuppression, ep.inputGain, SipEngine.toSampleRate(sampleRate), frameCount * frameSize);
                                } catch (Throwable t) {
                                    errorCode = 3208;
                                    throw t;
                                }
                                // A failed init or start sets engine.aecFailed, which turns AEC
                                // off for every later block in the engine.
                                if (res < 1) {
                                    errorCode = 3209;
                                    engine.aecFailed = true;
                                } else {
                                    try {
                                        endpoint.echoCanceller.start();
                                    } catch (Throwable th) {
                                        errorCode = 32081;
                                        engine.logError(4, "audiorecorder failed to start aec (" + SipEngine.intToString(32081) + ")", th);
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
                        int newSize = active.process(nbread, buffer);
                        // The canceller may return a different byte count; the rest of preprocess
                        // uses the new length.
                        if (newSize != nbread) {
                            if (engine.logLevel > 4) log(5, "EVENT, aec modified size from " + SipEngine.intToString(nbread) + " to " + SipEngine.intToString(newSize));
                            nbread = newSize;
                        }
                    }
                    // No output from AEC: nothing is sent, but the RTP timestamp still advances by
                    // one frame.
                    if (nbread < 1) {
                        errorCode = 3212;
                        stage = 32;
                        if (enabled) { enabled = false; log(5, "EVENT, audio recording run wait for aec"); }
                        addFrame();
                        return true;
                    }
                } catch (Throwable t) {
                    // Any exception in AEC disables it engine-wide; the block itself goes on
                    // unprocessed.
                    engine.aecFailed = true;
                    if (engine.logLevel > 4) engine.logException(3, "audiorecorder.aec (" + SipEngine.intToString(errorCode) + ")", t);
                }
            }

            errorCode = 7201;   //restore from cache
            if (bufferCount > 0 && cacheBuffer != null) {
                errorCode = 7202;
                if (buffer == null) log(5, "EVENT, nulllll buffer!");
                // Cached bytes are appended after the new block, not before it. For example 400
                // cached bytes and a new 640-byte block give 1040 bytes, which the allocSize
                // margin holds.
                System.arraycopy(cacheBuffer, 0, buffer, nbread, bufferCount);
                nbread += bufferCount;
                bufferCount = 0;
            }

            // Blocks shorter than blockSize are cached (see the else branch) until enough bytes
            // have arrived.
            if (nbread >= blockSize) {
                errorCode = 7205;
                stage = 33;   //volume gain

                volumeGain = endpoint != null ? endpoint.inputGain : engine.volumeIn;

                if (audioSession == null) {
                    audioSession = new AudioSession(engine, 55L, "VADrecorder");
                }

                // suppress the mic while only the remote side is speaking
                boolean suppress = false;
                // Ducking applies when the local speaker is silent, the remote side is talking,
                // the call is not muted or held, both detectors exist at matching rates and
                // audioSession.lastTime is 0.
                if (endpoint != null && endpoint.voiceDetector != null && !endpoint.isBusy()
                        && (engine.isVadEnabled() || engine.fastAec > 1 || engine.agc > 1 || engine.echoMode > 1)
                        && endpoint.state < 15) {
                    AudioPlayer player = endpoint.audioPlayer;
                    if (player != null && sampleRate == player.sampleRate && endpoint == player.endpoint && !endpoint.voiceDetector.isTalking()) {
                        VoiceActivityDetector remoteVad = endpoint.audioPlayer.vad;
                        if (remoteVad != null && remoteVad.isTalking() && endpoint.muteState < 1 && endpoint.holdState < 1 && audioSession.lastTime == 0L) {
                            suppress = true;
                        }
                    }
                }

                if (suppress) {
                    errorCode = 7206;
                    stage = 34;   //set fast aec

                    // Ducking factor: fastAecDivider 4 with fast AEC on divides the gain by 4, and
                    // a divider below 1 multiplies it by 0.01. Without a divider the gain is
                    // multiplied by 0.2 or 0.3 (fast AEC above 1), 0.4 or 0.6 (fast AEC on) or 0.6
                    // or 0.8 (a gain already off 1). The smaller factor applies to deviceType 2.
                    if (engine.fastAecDivider != 1 && engine.fastAec > 0) {
                        if (engine.fastAecDivider < 1) volumeGain *= 0.01F;
                        else volumeGain /= engine.fastAecDivider;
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
                    // With fastAec above 1, a gain already outside 0.9..1.1 but within 0.5..10 is
                    // raised by 1.2, or 1.3 for deviceType 2, while only the local side is
                    // talking.
                    if (engine.fastAec > 1 && (volumeGain < 0.9F || volumeGain > 1.1F) && volumeGain > 0.5F && volumeGain < 10.0F
                            && endpoint != null && endpoint.voiceDetector != null && !endpoint.isBusy() && endpoint.state < 15) {
                        AudioPlayer player = endpoint.audioPlayer;
                        if (player != null && sampleRate == player.sampleRate && endpoint == player.endpoint && endpoint.voiceDetector.isTalking()) {
                            VoiceActivityDetector remoteVad = endpoint.audioPlayer.vad;
                            if (remoteVad != null && !remoteVad.isTalking() && endpoint.muteState < 1 && endpoint.holdState < 1) {
                                if (engine.deviceType == 2) volumeGain *= 1.3F;
                                else volumeGain *= 1.2F;
                            }
                        }
                    }
                }

                // Gain is applied only when it differs from 1 by more than 10 %. Each sample is
                // clamped to -32767..32766; for example gain 2.0 on 20000 gives 40000, written as
                // 32766.
                if (volumeGain < 0.9F || volumeGain > 1.1F) {

                    stage = 36;   //set volume
                    try {
                        for (int ux = 0; ux < nbread / 2; ux++) {
                            short sample = (short) SampleIo.readSample(ux * 2, buffer);
                            int gain = Math.round(volumeGain * sample);
                            if (gain <= -32768) gain = -32767;  //limiter
                            else if (gain >= 32767) gain = 32766;
                            SampleIo.writeSample(gain, buffer, ux * 2);
                        }
                    } catch (Throwable t) {
                        errorCode = 7207;
                        engine.logException(3, "audiorecorder.setvolume (" + SipEngine.intToString(errorCode) + ")", t);
                    }
                }

                stage = 39;   //inband dtmf
                errorCode = 6;
                // Inband DTMF timing in milliseconds: below 45 silence, from 45 the tone, and from
                // 195 the next digit. With 20 ms blocks that is 3 silent blocks and 7 tone blocks
                // per digit.
                if (inbandDtmfDigits.length() > 0 && (dtmfDelayEnd == 0L || SipEngine.nowMillis() > dtmfDelayEnd)) {
                    stage = 554;
                    errorCode = 55101;

                    String mDtmfDigit = inbandDtmfDigits.substring(0, 1).trim();

                    // A separator or blank character starts a pause of engine.dtmfPause ms. The
                    // character is consumed and this block is dropped without being sent.
                    if (mDtmfDigit.length() < 1 || (mDtmfDigit.charAt(0) == ',' || mDtmfDigit.charAt(0) == ';') || mDtmfDigit.charAt(0) == ' ' || mDtmfDigit.charAt(0) == '\t' || mDtmfDigit.charAt(0) == '\r' || mDtmfDigit.charAt(0) == '\n') {
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf space");
                        dtmfDelayEnd = SipEngine.nowMillis() + engine.dtmfPause;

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
                        dtmfGenerator = new DtmfTone(engine, mDtmfDigit);
                    }
                    if (counter < 45) { // silence before the tone
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage silence " + SipEngine.intToString(counter) + " char: " + mDtmfDigit + " packet len: " + SipEngine.intToString(nbread));

                        for (int i = 0; i < nbread / 2; i++) {
                            SampleIo.writeSample(0, buffer, i * 2);
                        }
                    } else {            //send dtmf tone (signal)
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage signal " + SipEngine.intToString(counter) + " char: " + mDtmfDigit + " packet len: " + SipEngine.intToString(nbread));

                        for (int i = 0; i < nbread / 2; i++) {
                            SampleIo.writeSample((short) dtmfGenerator.nextSample(sampleRate), buffer, i * 2);
                        }
                    }

                    // The counter advances by the duration of the last read, not of nbread, so AEC
                    // size changes do not affect digit length.
                    counter += SipEngine.bytesToMs(lastBytesRead, sampleRate);

                    if (counter >= 195) {
                        if (engine.dtmfLogLevel > 8) log(9, "EVENT,sending last inband dtmf packet (" + mDtmfDigit + ") " + inbandDtmfDigits);

                        // The generator is dropped so the next digit builds a new DtmfTone with its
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
                    // Without an open device or hangover, the tone block is generated but not
                    // sent.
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

                // Endpoints that do not need mixing take the normal path: optional engine
                // recording, then encodeExtern.
                if (endpoint == null || endpoint.computeNeedMix(false) <= 0) {
                    if (engine.isRecording(1, false)) {
                        int mixFormat = engine.mixFormat;
                        // Engine recording converts to the mix format: 2 → 8 kHz from wideband; 3
                        // or 6 → 16 kHz from rates outside 9..17 kHz; 8000 or more → that exact
                        // rate; 5 → 16 kHz with transformSamples. Any other format records the
                        // native rate. scratchBuffer is a 40 000-byte buffer allocated on first
                        // use.
                        if (mixFormat != 1) {
                            VoiceRecording recording = endpoint != null ? endpoint.recording : null;
                            if (recording == null || recording.mode == 3) {
                                if (mixFormat == 2 && sampleRate > 9000.0F) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.toSampleRate(sampleRate), 8000);
                                    engine.recordAudio(1, endpoint, false, scratchBuffer, len, null, 8000, 6);
                                } else if ((mixFormat == 3 || mixFormat == 6) && (sampleRate < 9000.0F || sampleRate > 17000.0F)) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.toSampleRate(sampleRate), 16000);
                                    engine.recordAudio(1, endpoint, false, scratchBuffer, len, null, 16000, 7);
                                } else if (mixFormat >= 8000 && sampleRate > 6000.0F && SipEngine.toSampleRate(sampleRate) != engine.mixFormat) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.toSampleRate(sampleRate), engine.mixFormat);
                                    engine.recordAudio(1, endpoint, false, scratchBuffer, len, null, engine.mixFormat, 303);
                                } else if (engine.mixFormat == 5) {
                                    if (scratchBuffer == null) scratchBuffer = new byte[40000];
                                    int len;
                                    if (sampleRate >= 9000.0F && sampleRate <= 17000.0F) {
                                        System.arraycopy(buffer, 0, scratchBuffer, 0, nbread);
                                        len = nbread;
                                    } else {
                                        len = SipEngine.resample(buffer, 0, nbread, scratchBuffer, SipEngine.toSampleRate(sampleRate), 16000);
                                    }
                                    SampleIo.transformSamples(len / 2, scratchBuffer);
                                    engine.recordAudio(1, endpoint, false, scratchBuffer, len, null, 16000, 71);
                                } else {
                                    engine.recordAudio(1, endpoint, false, buffer, nbread, null, SipEngine.toSampleRate(sampleRate), 8);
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

                // Mixing path: the block is sent as raw narrowband PCM. Wideband Speex is switched
                // to the preferred codec, or to payload 0, and wideband Opus to the 8 kHz Opus
                // payload. A wideband capture rate is reopened at 8000 Hz before anything is sent.
                stage = 40;
                errorCode = 7210;
                if (payloadType == engine.speexWbPayload || payloadType == engine.speexUwbPayload) { //speex wb (to nb netsend)
                    log(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");

                    if (engine.getPreferredCodec() != engine.speexWbPayload && engine.getPreferredCodec() != engine.speexUwbPayload) {
                        payloadType = engine.getPreferredCodec();
                    } else if (engine.preferredCodec != engine.speexWbPayload && engine.preferredCodec != engine.speexUwbPayload) {
                        payloadType = engine.preferredCodec;
                    } else {
                        payloadType = 0;
                    }
                    codec = engine.payloadToCodec(payloadType, false);
                }
                if (payloadType == engine.opus16Payload || payloadType == engine.opus24Payload || payloadType == engine.opus48Payload) { //opus wb (to nb netsend)
                    log(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");
                    codec = -109;
                    payloadType = engine.opus8Payload;
                    if (sampleRate > 9000.0F) {
                        sampleRate = 8000.0F;
                        log(4, "WARNING, wideband rec samplerate on conf a");
                        reopen(4);
                        return true;
                    }
                    // Buffers are resized for the Opus framing only when the rate is already
                    // narrowband and no reopen follows.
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
                // For a muted endpoint with keep-alive enabled, one zeroed block (kept as captured
                // when the voice recorder is active) is sent every engine.rtpKeepAliveInterval ms
                // instead of the voice stream.
                if ((opened || hangoverCount > 0) && endpoint != null && endpoint.muteState >= 3
                        && !engine.playIncomingOnly && !engine.isPlayingTo(endpoint) && engine.rtpKeepAliveInterval != 0L) {
                    long elapsed = SipEngine.nowMillis() - lastSendTime;
                    long keepAlive = engine.rtpKeepAliveInterval;
                    if (elapsed > keepAlive) { //send silence instead of the voice stream
                        stage = 41;
                        if (keepAlive != 0L) lastSendTime = SipEngine.nowMillis();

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
                if (!opened && hangoverCount <= 0) {
                    return true;
                }
                // Other blocks of a muted endpoint are not sent unless playback is going to it.
                if (endpoint != null && endpoint.muteState >= 3 && !engine.playIncomingOnly && !engine.isPlayingTo(endpoint)) {
                    return true;
                }
                stage = 42;
                errorCode = 7212;
                if (engine.rtpKeepAliveInterval != 0L) lastSendTime = SipEngine.nowMillis();
                // The raw block goes out with rtpPos 0; no RTP header is added here.
                rtpReceive(buffer, nbread, 0, false);
                return true;

            } else {
                // A block shorter than blockSize is stored in cacheBuffer (allocSize bytes) and
                // joined with the next block.
                errorCode = 7204;   //store audio buffer to cache
                stage = 321;
                if (logOnceCache) {
                    logOnceCache = false;
                    log(5, "EVENT, audio recording rec only " + SipEngine.intToString(nbread) + " but the minimum is " + SipEngine.intToString(blockSize) + ". caching.");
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
            if (handleReadError("ARecord_PreprocessIntern (" + SipEngine.intToString(errorCode) + ")", t)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Stops and releases the AudioRecord, ignoring errors from either call, lowers
     * audioRecordCount and clears opened. lastCloseTime is cleared even if this was called from
     * closeLine(boolean).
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

    /**
     * Paces outgoing RTP audio, fills in the RTP header and extra header, and sends RFC 2833 DTMF packets.
     */
    public final boolean sendRtpPacket(int dataLength, byte[] data) {
        // Only sends while an endpoint is assigned. Pending RFC 2833 digits take priority over
        // voice and turn drift correction off. Otherwise drift between packets sent and elapsed
        // time is corrected by skipping sequence numbers, sending a packet twice or advancing the
        // timestamp. Voice, DTMF and keep-alive packets all leave through rtpReceive. errPos marks
        // the step for handleReadError.
        int errPos = 1;
        try {
            if(stopRequested||endpoint==null){ stage=52; return true; }
            stage=53;
            errPos = 7256;
            headerWord = 0;
            errPos = 6622;
            if(dtmfDigits.length()>0){
                errPos = 6623;
                // the sequence number moves on when a packet goes out (SipEndpoint.sendRtp), events too
                // For the first packet of a digit, once any pause is over, this sets the marker
                // bit and a timestamp one packet later. This method does not move the timestamp
                // for the digit's following packets, so they share it.
                if(counter==0&&(dtmfDelayEnd==0||SipEngine.nowMillis()>dtmfDelayEnd)) {
                    markerBit=1;
                    endpoint.rtpTimestamp+=bitsPerPacket;
                    endpoint.lastSentTime=SipEngine.nowMillis();
                    if(dtmfDelayEnd!=0) dtmfDelayEnd=0;
                }else if(dtmfDelayEnd!=0&&SipEngine.nowMillis()<=dtmfDelayEnd) {
                    endpoint.rtpTimestamp+=bitsPerPacket;
                    endpoint.lastSentTime=SipEngine.nowMillis();
                }
                lastEventTime=0;
            }else if(engine.fixRtpSkew>0&&checkSkew&&engine.canFixRtpSkew(endpoint)){
                sentPacketCount++;	//sentPacketCount == number of packets sent so far

                // Measurement needs an anchor and an unchanged packet interval; otherwise the else
                // branch re-anchors at this packet.
                if(lastEventTime!=0&&lastFrameMs==packetInterval){
                    long elaspsedTime=SipEngine.nowMillis()-lastEventTime;
                    long sentTime=sentPacketCount*packetInterval;
                    // Example: interval 20 and fixRtpSkew 2, with 100 packets (2000 ms) sent in
                    // 1950 ms, gives diff 50, more than 40, so ahead. After more than 80 packets,
                    // each ahead result raises rtpSkew, and once it passes 40 one sequence number
                    // is skipped and this packet dropped.
                    long diffTime=sentTime-elaspsedTime; //diff > 0  too fast   && diff < 0  too slow && diff==0  OK


                    if(diffTime>=-1600&&diffTime<=1600){
                        if((diffTime>packetInterval*engine.fixRtpSkew||(bytesPending>0&&diffTime>packetInterval&&diffTime*3>packetInterval*engine.fixRtpSkew))&&(sentPacketCount>engine.fixRtpSkew*40||rtpSkew>0||bytesPending>0)){	//ahead of real time -> skip a sequence number now and then
                            if(rtpSkew<0) rtpSkew/=2;
                            rtpSkew++;
                            if(rtpSkew>engine.fixRtpSkew*20){
                                if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - skip one packet - because audio recv is too fast and we are ahead. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence));
                                // The dropped packet is not counted. The sequence number jumps by
                                // one and wraps from 65535 to 0, leaving a one-packet gap.
                                bytesPending=1;
                                sentPacketCount--;
                                endpoint.rtpSequence++;
                                if(endpoint.rtpSequence>65535) endpoint.rtpSequence=0;
                                return true;
                            }else if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime<-packetInterval*engine.fixRtpSkew){ //behind real time -> send the packet twice or move the timestamp forward
                            if(rtpSkew>0) rtpSkew/=2;
                            if(--rtpSkew<engine.fixRtpSkew*-10){
                                long rounto=frameCount*engine.getFrameTime(codec);
                                long packets=(-diffTime)/rounto;
                                if(packets>0){
                                    // Doubling is allowed when doubleSendLimit is positive and at
                                    // least the missing packets, or negative and the gap is at
                                    // most 2. The copy is sent first through a recursive call,
                                    // then this packet.
                                    if(engine.doubleSendLimit!=0&&((engine.doubleSendLimit>0&&packets<=engine.doubleSendLimit)||(engine.doubleSendLimit<0&&packets<=2))){
                                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - send twice - because audio recv is too slow and we are behind. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence)+", roundto: "+SipEngine.longToString(rounto)+", packets: "+SipEngine.longToString(packets));
                                        rtpSkew/=2;
                                        byte[] packetCopy=new byte[dataLength+64];
                                        System.arraycopy(data, 0, packetCopy, 0, dataLength);
                                        sendRtpPacket(dataLength, packetCopy);
                                    }else{
                                        sentPacketCount+=packets;
                                        // Otherwise the timestamp jumps by packet ms × packets ×
                                        // 8, for example 20 × 6 × 8 = 960, and those packets count
                                        // as sent.
                                        long inctime=rounto*packets*8;
                                        endpoint.rtpTimestamp+=inctime;
                                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - increase timestamp - because audio recv is too slow and we are behind. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence)+", roundto: "+SipEngine.longToString(rounto)+", packets: "+SipEngine.longToString(packets)+", inctime: "+SipEngine.longToString(inctime));
                                        rtpSkew=0;
                                    }
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime*3>-packetInterval*engine.fixRtpSkew&&diffTime*3<packetInterval*engine.fixRtpSkew){ //close to real time -> normalize rtp skrew
                            if(rtpSkew!=0){
                                if(rtpSkew!=0) rtpSkew/=2;
                                if(engine.logLevel>=5&&rtpSkew==0&&bytesPending!=0){
                                    log(5, "EVENT, rtp skrew - normalized A. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence));
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime>-packetInterval&&diffTime<packetInterval){ //within one packet of real time -> normalize rtp skrew
                            if(rtpSkew!=0){
                                if(diffTime>=0&&rtpSkew<0) rtpSkew++;
                                if(diffTime<=0&&rtpSkew>0) rtpSkew--;
                                if(engine.logLevel>=5&&rtpSkew==0&&bytesPending!=0){
                                    log(5, "EVENT, rtp skrew - normalized B. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence));
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(bytesPending!=0){
                            if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                            bytesPending=0;
                        }
                    }else{
                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - reset on too high diff. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", elaspsedtime: "+SipEngine.longToString(elaspsedTime)+", senttime: "+SipEngine.longToString(sentTime)+", difftime: "+SipEngine.longToString(diffTime)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpsrew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence));

                        lastEventTime=SipEngine.nowMillis();
                        sentPacketCount=1;
                        rtpSkew=0;
                        bytesPending=0;
                    }
                }else{
                    if(engine.logLevel>=5&&(engine.logLevel>=10||(rtpSkew!=0&&bytesPending!=0))){
                        log(5, "EVENT, rtp skrew - reset. rtpstream_sentpackets: "+SipEngine.longToString(sentPacketCount)+", realframetimeival: "+SipEngine.intToString(packetInterval)+", rtpstream_skrew: "+SipEngine.intToString(rtpSkew)+", rtpstream_skrewing: "+SipEngine.intToString(bytesPending)+", fixrtpskew: "+SipEngine.intToString(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.intToString(endpoint.rtpSequence));
                    }
                    lastEventTime=SipEngine.nowMillis();
                    sentPacketCount=1;
                    rtpSkew=0;
                    bytesPending=0;
                }
                lastFrameMs=packetInterval;
            }

            errPos = 6624;
            // The first header word is built by shifting fields in from the left: rtpVersion (2
            // bits), padding 0 (1 bit), extension flag (1 bit), CSRC count 0 (4 bits), marker
            // markerBit (1 bit), payload type (7 bits) and sequence (16 bits), 32 bits in all.
            // For example 2, X=1, M=0, type 8 and seq 7 give 0x90080007.
            headerWord = (rtpVersion|headerWord)<<2;

            // This must choose the same source as the extension block below: endpoint.rtpExtraHeader when
            // it is non-empty, else engine.rtpExtraHeader. The flag is set only when that source
            // has at least 4 bytes, which is exactly when the block writes an extension.
            if(endpoint!=null&&endpoint.rtpExtraHeader!=null&&endpoint.rtpExtraHeader.length>0) extraHeaderFlag=(endpoint.rtpExtraHeader.length>=4?1:0); else extraHeaderFlag=(engine.rtpExtraHeader!=null&&engine.rtpExtraHeader.length>=4?1:0);
            // The extension flag takes the bit after padding, then five shifts leave room for the
            // four CSRC-count bits and the marker bit.
            headerWord = ((extraHeaderFlag|headerWord)<<5);

            headerWord = headerWord|markerBit;
            if(markerBit>0) markerBit=0;

            headerWord = headerWord<<7;	//room for the payload type
            // This uses the same condition as the digit branch below; during a pause the normal
            // payload type is sent.
            if(dtmfDigits.length()>0&&(dtmfDelayEnd==0||SipEngine.nowMillis()>dtmfDelayEnd)){
                headerWord |= engine.dtmfPayloadType;
            }else if(engine.extensionMode>0&&dataLength<1){
                headerWord |= 123;
            }else{
                headerWord |= payloadType;
            }
            if(stopRequested) return true;
            if(endpoint==null) return true;

            // The sequence number is only read here; it moves on when the packet goes out.
            headerWord = (headerWord<<16)|endpoint.rtpSequence;	//new rtp seq used
            SipEngine.writeInt(headerWord, fixedHeader);

            // Empty packets in extension mode (payload type 123 above) put rtpSsrc+1 in the
            // SSRC slot and 0 in the timestamp.
            if(engine.extensionMode>0&&dataLength<1){
                SipEngine.writeInt((int)(endpoint.rtpSsrc+1), ssrcBytes);
                SipEngine.writeInt(0, timestampBytes);
            }else {
                SipEngine.writeInt((int) endpoint.rtpSsrc, ssrcBytes);
                SipEngine.writeInt((int) endpoint.rtpTimestamp, timestampBytes);
            }
            // From here headerLength is the write offset into m_out, i.e. the header length so far.
            headerLength = 0;
            System.arraycopy(fixedHeader, 0, m_out, 0, fixedHeader.length);	//rtp fix header

            headerLength+=fixedHeader.length;
            System.arraycopy(timestampBytes, 0, m_out, headerLength, timestampBytes.length);	// rtp timestamp
            headerLength+=timestampBytes.length;
            System.arraycopy(ssrcBytes, 0, m_out, headerLength, ssrcBytes.length);	// rtp ssrc
            headerLength+=ssrcBytes.length;


            errPos = 6625;
            // An extension block is written when the endpoint has one, or when the engine has any,
            // even a short one. Shorter than 4 bytes only logs.
            if((endpoint!=null&&endpoint.rtpExtraHeader!=null&&endpoint.rtpExtraHeader.length>0)||engine.rtpExtraHeader!=null){
                if(endpoint!=null&&endpoint.rtpExtraHeader!=null&&endpoint.rtpExtraHeader.length>0){
                    errPos = 7101;
                    // keyLength and rtpExtraHeaderCount are counted down once per packet while
                    // they are positive.
                    if((endpoint.keyLength)>0) endpoint.keyLength--;
                    if(endpoint.rtpExtraHeader.length<4){
                        if(engine.logLevel>=12) log(12, "EVENT, not set rtp extra header ep "+SipEngine.intToString(endpoint.rtpExtraHeader.length));
                    }else{
                        errPos = 7102;
                        if(engine.logLevel>=12) log(12, "EVENT, set rtp extra header ep. count (in words. one word is 32-bit/4-bytes): "+SipEngine.intToString(endpoint.rtpExtraHeader.length/4)+", length (bytes): "+SipEngine.intToString(endpoint.rtpExtraHeader.length)+", data: "+SipEngine.intToString(endpoint.rtpExtraHeader[0])+" "+SipEngine.intToString(endpoint.rtpExtraHeader[1])+" "+SipEngine.intToString(endpoint.rtpExtraHeader[2])+" "+SipEngine.intToString(endpoint.rtpExtraHeader[3]));

                        // With extension mode on and profile 103 or 359, bit 0x80 of byte 3 is set
                        // while activity happened within the key rate, otherwise cleared. The rate
                        // comes from rtpKeepAliveInterval; values outside 20..1000 ms use 300.
                        if(engine.extensionMode>0&&(engine.rtpExtraHeaderProfile==103||engine.rtpExtraHeaderProfile==359)){
                            errPos = 7103;
                            long keyRate=engine.rtpKeepAliveInterval;
                            if(keyRate<20||keyRate>1000) keyRate=300;
                            if(((endpoint!=null&&SipEngine.nowMillis()-endpoint.lastCheckTime>keyRate)||(endpoint==null&&(SipEngine.nowMillis()-engine.lastActivityTime)>keyRate))){
                                endpoint.rtpExtraHeader[3] &= ~0x80;
                            }else{
                                endpoint.rtpExtraHeader[3] |= 0x80;
                            }
                        }

                        errPos = 7104;
                        byte[] header = new byte[4];
                        // The 4-byte extension header holds the profile and the length in 32-bit
                        // words, for example 2 for an 8-byte extension, followed by the extension
                        // bytes.
                        SipEngine.writeBytes(engine.rtpExtraHeaderProfile, header, 0, 2);
                        SipEngine.writeBytes(endpoint.rtpExtraHeader.length/4, header, 2, 4);	//# of extra headers
                        errPos = 7105;
                        System.arraycopy(header, 0, m_out, headerLength, 4);
                        headerLength+=4;
                        System.arraycopy(endpoint.rtpExtraHeader, 0, m_out, headerLength, endpoint.rtpExtraHeader.length);	//extra header
                        headerLength+=endpoint.rtpExtraHeader.length;
                    }
                }else{
                    errPos = 7110;
                    if(engine.rtpExtraHeaderCount>0) engine.rtpExtraHeaderCount--;
                    if(engine.rtpExtraHeader.length<4){
                        if(engine.logLevel>=12) log(12, "EVENT, not set rtp extra header global "+SipEngine.intToString(engine.rtpExtraHeader.length));
                    }else{
                        if(engine.logLevel>=12) log(12, "EVENT, set rtp extra header global. count (in words. one word is 32-bit/4-bytes): "+SipEngine.intToString(engine.rtpExtraHeader.length/4)+", length (bytes): "+SipEngine.intToString(engine.rtpExtraHeader.length)+", data: "+SipEngine.intToString(engine.rtpExtraHeader[0])+
                                " "+SipEngine.intToString(engine.rtpExtraHeader[1])+" "+SipEngine.intToString(engine.rtpExtraHeader[2])+" "+SipEngine.intToString(engine.rtpExtraHeader[3]));

                        if(engine.extensionMode>0&&(engine.rtpExtraHeaderProfile==103||engine.rtpExtraHeaderProfile==359)){
                            errPos = 7111;
                            long keyRate=engine.rtpKeepAliveInterval;
                            if(keyRate<20||keyRate>1000) keyRate=300;
                            errPos = 7112;
                            if(((endpoint!=null&&SipEngine.nowMillis()-endpoint.lastCheckTime>keyRate)||(endpoint==null&&(SipEngine.nowMillis()-engine.lastActivityTime)>keyRate))){
                                errPos = 7114;
                                engine.rtpExtraHeader[3] &= ~0x80;
                            }else{
                                errPos = 7113;
                                engine.rtpExtraHeader[3] |= 0x80;
                            }
                        }

                        errPos = 7115;
                        byte[] header = new byte[4];
                        SipEngine.writeBytes(engine.rtpExtraHeaderProfile, header, 0, 2);
                        SipEngine.writeBytes(engine.rtpExtraHeader.length/4, header, 2, 4);	//# of extra headers
                        System.arraycopy(header, 0, m_out, headerLength, 4);
                        headerLength+=4;
                        System.arraycopy(engine.rtpExtraHeader, 0, m_out, headerLength, engine.rtpExtraHeader.length);	//extra header
                        headerLength+=engine.rtpExtraHeader.length;
                    }
                }
            }

            errPos = 7116;
            // Same condition as the payload-type choice above, so the header already carries the
            // DTMF payload type when an event is built here.
            if(dtmfDigits.length()>0&&(dtmfDelayEnd==0||SipEngine.nowMillis()>dtmfDelayEnd)){
                stage=54;
                errPos = 7258;
                String curDtmfChar = dtmfDigits.substring(0, 1).trim();
                // A separator or blank character starts a pause of engine.dtmfPause ms. The
                // character is consumed and nothing is sent in this call.
                if(curDtmfChar.length()<1||curDtmfChar.charAt(0) == ',' || curDtmfChar.charAt(0) == ';' || curDtmfChar.charAt(0) == ' ' || curDtmfChar.charAt(0) == '\t' || curDtmfChar.charAt(0) == '\r' || curDtmfChar.charAt(0) == '\n'){
                    dtmfDelayEnd=SipEngine.nowMillis()+engine.dtmfPause;
                    counter=0;
                    if(dtmfDigits.length()>1){
                        dtmfDigits = dtmfDigits.substring(1);
                        if(dtmfDigits.length()<1){
                            if(engine.logLevel>=4) log(4, "EVENT,sending last rfc2833 dtmf digit delay ("+curDtmfChar+") "+dtmfDigits);
                        }
                    }else{
                        if(engine.logLevel>=4) log(4, "EVENT,finished sending rfc2833 dtmf digits delay "+dtmfDigits);
                        dtmfDigits = "";
                    }
                    return true;
                }else{
                    dtmfDelayEnd = 0;
                    // Each digit spans 8 packets. Packets 0..5 report durations 0, 1, 2, 3, 4 and
                    // 5 × bitsPerPacket, and packets 6 and 7 carry the end flag (135 is 7 with the
                    // top bit set) and 5 × bitsPerPacket. With 320 that gives 0, 320, 640, 960,
                    // 1280, 1600, 1600, 1600.
                    m_out[headerLength] = SipEngine.dtmfEventCode(curDtmfChar);
                    m_out[++headerLength] = (byte)((counter>=6)?135:7);		//end bit from the 7th packet on
                    m_out[++headerLength] = (byte)((counter>=6?(bitsPerPacket*5):counter*bitsPerPacket)>>8);	//event duration, high byte
                    m_out[++headerLength] = (byte)((counter>=6?(bitsPerPacket*5):counter*bitsPerPacket)&0xFF);	//event duration, low byte
                    headerLength++;
                    counter++;
                    // After the eighth packet, the next digit is taken from the queue, or the
                    // queue is emptied.
                    if(counter>=8){
                        counter=0;
                        if(dtmfDigits.length()>1){
                            dtmfDigits = dtmfDigits.substring(1);
                            if(dtmfDigits.length()<1){
                                if(engine.logLevel>=4) log(4, "EVENT,sending last rfc2833 dtmf packet ("+curDtmfChar+") "+dtmfDigits);
                            }
                        }else{
                            if(engine.logLevel>=4) log(4, "EVENT,finished sending rfc2833 dtmf digits "+dtmfDigits);
                            dtmfDigits = "";
                        }
                    }

                    errPos = 8;
                    // The event is sent only while the device is open or hangover is active. Its
                    // length is just the header plus the 4 event bytes, and the marker from the
                    // first packet goes with it.
                    if(opened||hangoverCount>0){
                        if(firstDtmfPacket){
                            firstDtmfPacket = false;
                            if(engine.logLevel>=4) log(4, "EVENT,sending first rfc2833 dtmf packet ("+curDtmfChar+") "+dtmfDigits);
                        }
                        if(engine.logLevel>=12) log(12, "EVENT,sending rfc2833 dtmf packet. stage: "+SipEngine.intToString(counter)+" char: "+curDtmfChar+", all: "+dtmfDigits);
                        rtpReceive(m_out, headerLength, headerLength, true);
                    }
                    return true;
                }
            }else{
                stage=55;
            }

            if(dataLength>0){
                errPos = 7259;
                System.arraycopy(data, 0, m_out, headerLength, dataLength);    //voice data
            }
            errPos = 78;
            // Without an open device or hangover, the packet is built but not sent.
            if(!opened&&hangoverCount<=0) return true;

            errPos = 7260;
            // Engine recording in mode 1 takes the whole RTP packet, and mode 4 only the encoded
            // payload, when no per-call recording is in progress or it is in mode 3.
            if(engine.isRecording(1, false)&&dataLength>0&&(engine.recordMode==1||engine.recordMode==4)&&(endpoint.recording==null||endpoint.recording.mode==3)){
                if(engine.recordMode==1){
                    engine.recordAudio(1, endpoint, false, m_out, dataLength+headerLength, null, SipEngine.toSampleRate(sampleRate), 9);
                }else{
                    engine.recordAudio(1, endpoint, false, data, dataLength, null, SipEngine.toSampleRate(sampleRate), 10);
                }
            }
            // A muted endpoint (muteState 3 or more) without sendWhenMuted sends a zeroed payload
            // once per keep-alive interval. Between keep-alives its packets are dropped, and only
            // the timestamp advances, unless the engine says RTP is needed.
            if(endpoint!=null&&endpoint.muteState>=3&&!engine.sendWhenMuted&&engine.rtpKeepAliveInterval!=0&&(SipEngine.nowMillis()-lastKeepAliveTime)>engine.rtpKeepAliveInterval&&engine.mediaState>0) {
                if(engine.rtpKeepAliveInterval!=0) lastKeepAliveTime = SipEngine.nowMillis();
                for(int i=headerLength;i<dataLength+headerLength;i++) m_out[i]=0;	//keep-alive packets carry silence
                errPos = 7261;
                if (engine.rtpLogLevel >= 12) log(12, "EVENT,sending keep-alive rtp packet "+SipEngine.intToString(headerLength)+" "+SipEngine.intToString(dataLength)+" "+SipEngine.intToString(endpoint.muteState)+" "+SipEngine.longToString(SipEngine.nowMillis()-lastKeepAliveTime)+" "+SipEngine.longToString(engine.rtpKeepAliveInterval));
                rtpReceive(m_out, headerLength+dataLength, headerLength, false);
            }else if(endpoint!=null&&endpoint.muteState>=3&&!engine.sendWhenMuted&&!engine.needsRtp(endpoint)){
                addFrame();
                if(engine.rtpLogLevel>=12) log(12, "EVENT,packet dropped because muted and rtpkeepaliveival not reached yet "+SipEngine.intToString(headerLength)+" "+SipEngine.intToString(dataLength)+" "+SipEngine.intToString(endpoint.muteState)+" "+SipEngine.longToString(SipEngine.nowMillis()-lastKeepAliveTime)+" "+SipEngine.longToString(engine.rtpKeepAliveInterval));
            }else{
                errPos = 7262;
                if(engine.rtpKeepAliveInterval!=0) lastKeepAliveTime = SipEngine.nowMillis();
                rtpReceive(m_out, headerLength+dataLength, headerLength, false);
            }
            errPos = 79;
            // Each sent packet lowers the error count by 2 while it is positive, so occasional
            // errors never reach the limits in handleReadError.
            if(exceptionCount>0) exceptionCount-=2;
            return true;
        } catch (Throwable e) {
            if(handleReadError("ARecord_Send ("+SipEngine.intToString(errPos)+")",e)) return true;else return false;
        }
    }
}
