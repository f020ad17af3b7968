package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.SpeexDecoder;

/**
 * The receive side of a line: decodes the RTP payloads of the far end and plays the PCM on an
 * AudioTrack.
 */
public final class AudioPlayer
{
    public SipEndpoint endpoint;
    public SipEngine engine;
    public float sampleRate = 0;
    public VoiceActivityDetector vad = null;
    public boolean playbackActive = false;
    public AudioTrack track = null;
    // received RTP waits here; the queue's thread decodes and plays it
    public AudioQueue queue = null;
    // the played PCM GetMedia has not taken yet, kept from its first call on
    public volatile java.io.ByteArrayOutputStream media = null;

    // decoders, made on the first packet of their payload
    private int codec = 0;
    private OpusCodec opus = null;
    private SpeexDecoder speex = null;
    private JavaGsmCodec gsm = null;
    private G729Codec g729 = null;
    private IlbcCodec ilbc = null;
    // 120 ms at 48 kHz, the longest Opus packet
    private final byte[] pcm = new byte[11520];

    public AudioPlayer(SipEndpoint endpoint)
    {
        this.endpoint = endpoint;
        this.engine = endpoint.engine;
    }

    public void log(int level, String msg)
    {
        this.engine.log(level, msg + " [audioplayer]", false);
    }

    // A received RTP payload goes into the play queue, started with the first one.
    public boolean addPacket(byte[] data, int payload, int source, int timestamp, int seq)
    {
        if (this.queue == null)
        {
            this.queue = new AudioQueue(this, null, 0);
            this.queue.setDaemon(true);
            this.queue.start();
        }
        AudioPacket pkt = new AudioPacket();
        pkt.data = data;
        pkt.length = data.length;
        pkt.endpoint = this.endpoint;
        pkt.kind = payload;
        pkt.sourceId = source;
        pkt.timestamp = timestamp;
        pkt.seq = seq;
        return(this.queue.addData(pkt));
    }

    // Decodes one RTP payload of the given payload type and plays it.
    public void playDecoded(byte[] data, int length, int payload, boolean valid, int source, int timestamp, boolean silent, int seq)
    {
        if (!valid || length < 1) return;
        int c = this.engine.payloadToCodec(payload, false);
        if (c != this.codec)
        {
            // a new payload: new decoders and, at another rate, a new track
            this.closeThread();
            this.codec = c;
            this.opus = null;
            this.speex = null;
            this.gsm = null;
            this.g729 = null;
            this.ilbc = null;
        }
        int n = 0;
        try
        {
            if (c == -100)
            {
                AudioConvert.ulawToLinear(data, length, this.pcm);
                n = 2 * length;
            }
            else if (c == -103)
            {
                AudioConvert.alawToLinear(data, length, this.pcm);
                n = 2 * length;
            }
            else if (c == -106)
            {
                if (this.gsm == null) this.gsm = new JavaGsmCodec(this.engine);
                n = this.gsm.decode(data, length, this.pcm);
            }
            else if (c == -107)
            {
                if (this.g729 == null) (this.g729 = new G729Codec(this.engine)).init(false);
                n = this.g729.decode(data, length, this.pcm);
            }
            else if (c == -102)
            {
                if (this.ilbc == null) (this.ilbc = new IlbcCodec(this.engine)).init(false);
                n = this.ilbc.decode(data, length, this.pcm);
            }
            else if (c == -101 || c == -104 || c == -105)
            {
                if (this.speex == null)
                {
                    this.speex = new SpeexDecoder();
                    this.speex.init(c == -101 ? 0 : (c == -104 ? 1 : 2), (int) this.engine.getSampleRate(payload, false), 1, false);
                }
                this.speex.processData(data, 0, length);
                n = this.speex.getProcessedData(this.pcm, 0);
            }
            else
            {
                if (this.opus == null)
                {
                    this.opus = new OpusCodec();
                    this.opus.init(c, this.engine, false);
                }
                byte[] packet = new byte[length];
                System.arraycopy(data, 0, packet, 0, length);
                n = this.opus.decode(0, packet, this.pcm.length, this.pcm, 0);
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(3, "audioplayer.PlayDecoded " + Integer.toString(payload), e);
            return;
        }
        this.sampleRate = this.engine.getSampleRate(payload, false);
        if (n < 1) return;
        // the far end's voice activity, while detection is on
        if (this.engine.isVadEnabled())
        {
            if (this.vad == null)
            {
                this.vad = new VoiceActivityDetector(false, this.engine, 1, "play");
                this.vad.levelStats = new CallContext();
                this.vad.levelStats.endpoint = this.endpoint;
            }
            this.vad.processFrame(n, this.pcm);
        }
        if (this.endpoint.recordVoice > 0) this.endpoint.processVoiceRecording(false, this.pcm, n, false, (int) this.sampleRate, 1);
        this.writeAudio(n, this.pcm);
    }

    // Plays length bytes of 16-bit mono PCM at sampleRate.
    public void writeAudio(int length, byte[] data)
    {
        if (this.media != null) this.media.write(data, 0, length);
        if (this.track == null)
        {
            int rate = this.sampleRate < 1 ? 8000 : (int) this.sampleRate;
            int size = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 5);
            this.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            this.track.play();
            this.playbackActive = true;
        }
        this.track.write(data, 0, length);
    }

    // The PCM played since the last take (GetMedia); the first take starts the keeping.
    public byte[] takeMedia()
    {
        java.io.ByteArrayOutputStream kept = this.media;
        if (kept == null)
        {
            this.media = new java.io.ByteArrayOutputStream();
            return(new byte[0]);
        }
        synchronized (kept)
        {
            byte[] ret = kept.toByteArray();
            kept.reset();
            return(ret);
        }
    }

    public void closeThread()
    {
        // the play queue stops with the player, not when its own thread changes the codec
        if (this.queue != null && Thread.currentThread() != this.queue)
        {
            this.queue.shutdown();
            this.queue = null;
        }
        if (this.track != null)
        {
            try
            {
                this.track.stop();
                this.track.release();
            }
            catch (Throwable e)
            {
            }
        }
        this.track = null;
        this.playbackActive = false;
    }
}
