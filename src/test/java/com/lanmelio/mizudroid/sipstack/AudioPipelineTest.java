/*
 * Exercises the audio path end to end. AudioRecorder captures from a shadowed microphone, encodes,
 * and sends RTP to a local UDP socket. AudioPlayer decodes what arrives into a shadowed
 * AudioTrack, whose writes collect in played. setUp installs a fresh engine with the listener, and
 * tearDown removes both the listener and the microphone source so no test feeds the next. The
 * other tests each check a single piece: Opus FEC decode counts, AudioQueue drops, the voice
 * activity detector's hold, file playback into a line, and recording with no line.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.opuspack.OpusCodec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPipelineTest {
    // G.711 samples and their mu-law and A-law codes
    private static final short[] SAMPLES = {0, 1000, -1000, 32767, -32768};
    /**
     * Index-matched to SAMPLES: the expected mu-law byte for each sample.
     */
    private static final int[] ULAW = {0xFF, 0xCE, 0x4E, 0x80, 0x00};
    /**
     * Index-matched to SAMPLES: the expected A-law byte for each sample.
     */
    private static final int[] ALAW = {0xD5, 0xFA, 0x7A, 0xAA, 0x2A};

    private SipEngine engine;
    /**
     * Every PCM byte written to any shadowed AudioTrack. It is locked on itself because the player
     * writes to it while the test reads it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        SipEngine.instance = null;
        engine = SipEngine.getInstance();
        engine.context = RuntimeEnvironment.getApplication();
        engine.logLevel = 5;
        engine.audioState = 2;
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Drops the source installed by feed() so it cannot reach later tests.
        ShadowAudioRecord.clearSource();
    }

    // Feeds the recorder at the device's pace: the G.711 samples over and over, or a 440 Hz tone.
    private static void feed(boolean g711) {
        // Every AudioRecord created from now on reads from this source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the tone or the five-sample cycle continues without
            // a jump between buffers.
            int n = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The condition i + 1 < size writes whole 16-bit samples only; an odd last byte is
                // left untouched.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    // For the tone, n divided by the rate is time in seconds; at 8000 Hz the peak
                    // is 8000.
                    int s = g711 ? SAMPLES[n % 5] : (int) (8000 * Math.sin(2 * Math.PI * 440 * n / record.getSampleRate()));
                    // Little-endian: the low byte comes first.
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // Sleeps as long as the bytes last at the record rate. For example, 320 bytes at
                // 8000 Hz is 160 samples, or 20 ms, so capture runs at real time.
                SipEngine.sleep(size * 1000L / 2 / record.getSampleRate());
                return size;
            }
        });
    }

    @Test
    public void eachCodecSendsRtpAndPlaysItBack() throws Exception {
        // payload type, RTP clock ticks per packet
        int[][] codecs = {{0, 160}, {8, 160}, {3, 160}, {18, 160}, {97, 240}, {104, 160}, {105, 320}, {111, 960}};
        for (int[] c : codecs) {
            int pt = c[0];
            // Only mu-law and A-law get the fixed samples, because their exact codes are checked;
            // every other codec gets the tone.
            feed(pt == 0 || pt == 8);
            // a far end of its own, so no packet of the codec before reaches it
            DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            peer.setSoTimeout(3000);
            SipEndpoint ep = new SipEndpoint(0, null, null, "127.0.0.1", "alice", "", 0);
            ep.state = 12;
            ep.payloadType = pt;
            ep.mediaHost = "127.0.0.1";
            // The recorder sends to the peer's ephemeral port.
            ep.mediaPort = peer.getLocalPort();
            // GSM goes through the preprocess, encode and send queues
            boolean queued = pt == 3;
            engine.audioMode = queued ? 2 : 0;
            engine.playAsyncMode = queued ? 1 : 0;
            engine.useSendQueue = queued ? 2 : 0;
            AudioRecorder rec = new AudioRecorder(ep);
            rec.changePayload(ep.getPayload(true), 0, false);
            assertTrue(rec.openExEx(0, 0, 0, ep));
            rec.start();
            AudioPlayer player = new AudioPlayer(ep);
            synchronized (played) {
                played.reset();
            }
            // Captured in finally before terminate, so the queue threads can still be joined
            // afterwards.
            Thread[] queues;
            // A seq of -1 marks that no packet has been seen yet, so the first packet sets the
            // baseline for the checks.
            int seq = -1;
            long ts = 0;
            int ssrc = 0;
            try {
                for (int i = 0; i < 5; i++) {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    peer.receive(p);
                    byte[] b = p.getData();
                    int len = p.getLength();
                    // The packet must be longer than the 12-byte RTP header, so some payload came.
                    assertTrue("pt " + pt + " length " + len, len > 12);
                    assertEquals(2, (b[0] & 0xff) >> 6);
                    assertEquals(pt, b[1] & 0x7f);
                    // Bytes 2-3 hold the sequence, 4-7 the timestamp and 8-11 the SSRC, all
                    // big-endian. The timestamp is built as a long so a set top bit stays
                    // positive.
                    int s = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                    long t = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                    int id = ((b[8] & 0xff) << 24) | ((b[9] & 0xff) << 16) | ((b[10] & 0xff) << 8) | (b[11] & 0xff);
                    if (seq >= 0) {
                        // Sequence numbers wrap at 16 bits (65535 + 1 gives 0) and timestamps at
                        // 32 bits, so the stream may wrap between packets.
                        assertEquals("pt " + pt, (seq + 1) & 0xffff, s);
                        assertEquals("pt " + pt, (ts + c[1]) & 0xffffffffL, t);
                        assertEquals(ssrc, id);
                    }
                    seq = s;
                    ts = t;
                    ssrc = id;
                    if (pt == 0 || pt == 8) {
                        // 160 payload bytes is one G.711 byte for each of 160 samples.
                        assertEquals(160, len - 12);
                        // 160 is a multiple of 5, so a packet that starts on a cycle boundary
                        // keeps its bytes in step with the ULAW or ALAW table.
                        for (int k = 0; k < 160; k++) assertEquals((pt == 0 ? ULAW : ALAW)[k % 5], b[12 + k] & 0xff);
                    }
                    byte[] payload = new byte[len - 12];
                    System.arraycopy(b, 12, payload, 0, payload.length);
                    // Each payload goes straight to the player with its header fields, so the
                    // played audio is the result of the codec round trip.
                    player.playDecoded(payload, payload.length, pt, true, id, (int) t, false, s);
                }
            } finally {
                queues = new Thread[] {rec.preprocessQueue, rec.queue, rec.extqueue};
                // Stops the capture thread. The player and both sockets are closed even when an
                // assertion above failed.
                rec.terminate(ep);
                rec.join(3000);
                player.closeThread();
                if (ep.rtpSocket != null) ep.rtpSocket.close();
                peer.close();
            }
            assertFalse(rec.isAlive());
            for (Thread q : queues) {
                if (q != null) q.join(3000);
                // Queued runs must have created all three queue threads and stopped them; other
                // runs must not have created any.
                assertTrue("pt " + pt, queued ? q != null && !q.isAlive() : q == null);
            }
            byte[] pcm;
            synchronized (played) {
                pcm = played.toByteArray();
            }
            long energy = 0;
            // The mean absolute sample must be above 100, which shows decoded sound and not
            // silence; the sources peak at 8000 or at full scale.
            for (int k = 0; k + 1 < pcm.length; k += 2) energy += Math.abs((short) ((pcm[k] & 0xff) | (pcm[k + 1] << 8)));
            assertTrue("pt " + pt + " played " + pcm.length, pcm.length > 0 && energy / (pcm.length / 2) > 100);
        }
    }

    // a 440 Hz tone at 8000 Hz, 16-bit little-endian
    private static byte[] tone(int samples, int amplitude) {
        // Two bytes per 16-bit sample.
        byte[] b = new byte[samples * 2];
        for (int n = 0; n < samples; n++) SampleIo.writeSample((int) (amplitude * Math.sin(2 * Math.PI * 440 * n / 8000)), b, n * 2);
        return b;
    }

    @Test
    public void opusFecDecodeCountsEachSampleOnce() {
        OpusCodec enc = new OpusCodec();
        // The third argument picks the side: true builds the encoder, and false builds the decoder
        // below.
        enc.init(111, engine, true);
        OpusCodec dec = new OpusCodec();
        dec.init(111, engine, false);
        byte[] out = new byte[1500];
        // 320 samples of tone, as 640 bytes of PCM, are encoded into one packet.
        int n = enc.encode(tone(320, 8000), 640, out);
        assertTrue(n > 2);
        // the packet sits at offset 1, as a normal decode there sets the FEC frame length
        byte[] from = new byte[n + 1];
        System.arraycopy(out, 0, from, 1, n);
        byte[] to = new byte[4000];
        // A last argument of 0 is the normal decode: 320 samples come back as 640 bytes.
        assertEquals(640, dec.decode(1, from, to.length, to, 0));
        // FEC (320 samples) and the packet itself (320 samples)
        assertEquals(1280, dec.decode(1, from, to.length, to, 1));
    }

    @Test
    public void aDropKeepingMoreThanQueuedGoesOnWhereItWas() {
        AudioQueue q = new AudioQueue(new AudioPlayer(new SipEndpoint(0, null, null, "127.0.0.1", "alice", "", 0)), null, 0);
        AudioPacket[] p = {new AudioPacket(), new AudioPacket(), new AudioPacket()};
        for (AudioPacket k : p) q.addData(k);
        // The first packet is taken out before the drop.
        assertSame(p[0], q.takePacket());
        // Asking to keep 5 when only 2 remain drops nothing, so the next take goes on with p[1].
        q.dropPackets(5, 0);
        assertSame(p[1], q.takePacket());
    }

    @Test
    public void aDropTakesTheOldestPacketsOutOfTheInput() {
        AudioQueue q = new AudioQueue(new AudioPlayer(new SipEndpoint(0, null, null, "127.0.0.1", "alice", "", 0)), null, 0);
        AudioPacket[] p = new AudioPacket[10];
        for (int i = 0; i < p.length; i++) q.addData(p[i] = new AudioPacket());
        // Keeping 2 of 10 packets drops the eight oldest, so p[8] comes next.
        q.dropPackets(2, 0);
        assertEquals(2, q.getPacketCount());
        assertSame(p[8], q.takePacket());
    }

    @Test
    public void silenceHoldsWhileTheProcessTimerRuns() throws Exception {
        VoiceActivityDetector vad = new VoiceActivityDetector(true, engine, 1, "test");
        byte[] loud = tone(80, 8000);
        byte[] quiet = new byte[160];
        // Each loud frame is 80 samples, 160 bytes; two of them are enough to switch to talking.
        vad.processFrame(160, loud);
        vad.processFrame(160, loud);
        assertTrue(vad.isTalking());
        // Waits up to three seconds for the process timer to reach zero before the quiet frames
        // start.
        long end = System.currentTimeMillis() + 3000;
        while (vad.processTimer.remaining != 0 && System.currentTimeMillis() < end) Thread.sleep(5);
        // talk ends after about 60 quiet frames; the next frame falls in the process timer
        for (int i = 0; i < 100 && vad.isTalking(); i++) vad.processFrame(160, quiet);
        // Talk must end within 100 quiet frames.
        assertFalse(vad.isTalking());
        // One more quiet frame, arriving while the process timer runs, must not switch talk back
        // on.
        vad.processFrame(160, quiet);
        assertFalse(vad.isTalking());
    }

    @Test
    public void lineFilePlaybackReadsAtItsOwnRate() {
        SipEndpoint ep = new SipEndpoint(0, null, null, "127.0.0.1", "alice", "", 0);
        // a 16 kHz file played into the line, captured at 8000 Hz
        ep.playPcm = new byte[32000];
        ep.playLength = ep.playPcm.length;
        // Record mode 2 mixes the file into the line; the file rate is set to 16000 Hz.
        ep.recordMode = 2;
        ep.playRate = 16000;
        AudioRecorder rec = new AudioRecorder(ep);
        rec.endpoint = ep;
        // 320 bytes at 8000 Hz is 20 ms, and 20 ms of the 16 kHz file is 640 bytes, so playPos
        // must advance by 640.
        rec.preprocess(320, new byte[4000]);
        // The endpoint may have opened an RTP socket, which is closed so it does not keep a port.
        if (ep.rtpSocket != null) ep.rtpSocket.close();
        assertEquals(640, ep.playPos);
    }

    @Test
    public void aRecordingWithoutALineKeepsTheMicrophone() throws Exception {
        File wav = File.createTempFile("rec", ".wav");
        try {
            assertTrue(engine.voiceRecorder.start(wav.getPath()));
            // A recorder built from the engine, with no endpoint.
            AudioRecorder rec = new AudioRecorder(engine);
            // Only the first 320 bytes are the 160-sample tone; the rest of the 4000-byte buffer
            // is zero padding.
            rec.preprocess(320, java.util.Arrays.copyOf(tone(160, 8000), 4000));
            engine.voiceRecorder.stop();
            // The 44-byte WAV header plus the 320 bytes, so exactly one microphone frame reached
            // the file.
            assertEquals(44 + 320, wav.length());
        } finally {
            // Stop runs again here so the recording is closed even when an assertion fails.
            engine.voiceRecorder.stop();
            wav.delete();
        }
    }
}
