package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.feedTone;
import static com.lanmelio.jvoip.TestSupport.startStack;
import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.FtpUploadThread;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// Call recording to a WAV file and its upload to pyftpdlib (python3-pyftpdlib) on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private SipStack stack;
    private Process sipp;
    private Process ftpd;
    private File ftpRoot;
    private int ftpPort;
    private final List<SIPNotification> seen = new ArrayList<>();
    // a quarter second (at 8 kHz) of what the phone plays from the first loud block on
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        boolean loud = false;
        for (int k = 0; k + 1 < data.length; k += 2) loud |= Math.abs(b.getShort(k)) > 4000;
        synchronized (heard) {
            if ((loud || heard.size() > 0) && heard.size() < 4000) heard.write(data, 0, data.length);
        }
    };

    @Before
    public void startFtp() throws Exception {
        ftpRoot = Files.createTempDirectory("rec-ftp").toFile();
        new File(ftpRoot, "up").mkdir();
        try (ServerSocket s = new ServerSocket(0)) {
            ftpPort = s.getLocalPort();
        }
        // Debian's module lives under /usr/bin/python3, not a pyenv one
        ftpd = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(ftpPort), "-w", "-d", ftpRoot.getAbsolutePath(), "-u", "user", "-P", "pass")
                .redirectErrorStream(true).redirectOutput(new File("target/pyftpdlib-rectest.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", ftpPort)) {
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(ear);
        if (stack != null) stack.Stop(true, false, 0);
        if (sipp != null) {
            sipp.destroy();
            sipp.waitFor();
        }
        ftpd.destroy();
        ftpd.waitFor(10, TimeUnit.SECONDS);
        deleteTree(ftpRoot);
    }

    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }

    private List<SIPNotification.Vrec> vrecs() {
        List<SIPNotification.Vrec> out = new ArrayList<>();
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Vrec) out.add((SIPNotification.Vrec) n);
        }
        return out;
    }

    private boolean sawCdr() {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.CDR) return true;
        }
        return false;
    }

    @Test
    public void aRecordedCallIsAWavOfItsAudioAndIsUploaded() throws Exception {
        // a 440 Hz tone into the microphone; the far end plays speech
        feedTone(false);
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sf", new File("test-peers/sipp/uas-pcap.xml").getAbsolutePath(), "-p", "5190")
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-rectest.log")).start();
        TestSupport.waitForPort(5190);
        stack = startStack(seen);
        assertTrue(stack.SetParameter("voicerecupload", "ftp://user:pass@127.0.0.1:" + ftpPort + "/up/"));
        assertFalse(stack.VoiceRecord(1, 1, "call1.wav"));  // no call yet
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5190"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        assertTrue(stack.VoiceRecord(1, 1, "call1.wav"));
        String path = stack.GetLastRecFileName();
        assertEquals(new File(stack.GetWorkdir(), "call1.wav").getAbsolutePath(), new File(path).getAbsolutePath());
        // a second of audio at up to 16 kHz
        waitUntil(10000, () -> new File(path).length() > 44 + 32000);
        assertTrue(stack.VoiceRecord(0, 1, ""));
        assertTrue(stack.Hangup(-1));
        waitUntil(5000, this::sawCdr);

        // RIFF header, then 16-bit mono samples of the tone: about 880 zero crossings a second
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        assertEquals(1, b.getShort(22));
        int rate = b.getInt(24);
        int dataBytes = b.getInt(40);
        assertEquals(wav.length - 44, dataBytes);
        int samples = dataBytes / 2;
        assertTrue(samples > rate / 2);
        int crossings = 0;
        long energy = 0;
        int peak = 0;
        short prev = b.getShort(44);
        for (int k = 1; k < samples; k++) {
            short s = b.getShort(44 + 2 * k);
            if ((prev < 0) != (s < 0)) crossings++;
            energy += Math.abs(s);
            peak = Math.max(peak, Math.abs(s));
            prev = s;
        }
        assertTrue(energy / samples > 3000);
        // the far end's speech is mixed in: the tone alone peaks at 8000
        assertTrue("peak " + peak, peak > 12000);
        double hz = crossings / 2.0 / ((double) samples / rate);
        assertTrue("tone at " + hz, Math.abs(hz - 440) < 30);
        SIPNotification.Vrec saved = vrecs().get(0);
        assertEquals(SIPNotification.Vrec.STAGE_SAVED, saved.getStatus());
        assertEquals(SIPNotification.Vrec.TYPE_FILE, saved.getType());
        assertEquals(path, saved.getPath());
        assertTrue(saved.getCallID().endsWith("@jvoip"));

        // the pending recording goes up on request
        assertTrue(stack.RecFiles_Upload());
        File up = new File(ftpRoot, "up/call1.wav");
        waitUntil(15000, () -> vrecs().size() > 1);
        SIPNotification.Vrec done = vrecs().get(1);
        assertEquals(SIPNotification.Vrec.STAGE_SAVED, done.getStatus());
        assertEquals(SIPNotification.Vrec.TYPE_FTP, done.getType());
        assertEquals(SIPNotification.Vrec.SOURCE_USER, done.getSource());
        assertEquals("@127.0.0.1:" + ftpPort + "/up//call1.wav;type=i", done.getPath());
        assertArrayEquals(wav, Files.readAllBytes(up.toPath()));
        assertTrue(new File(path).exists());
        assertFalse(stack.RecFiles_Upload());  // nothing left
        assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void aFilePlayedIntoTheCallEndsWithPlayReady() throws Exception {
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sn", "uas", "-p", "5191", "-rtp_echo")
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-rectest2.log")).start();
        TestSupport.waitForPort(5191);
        ShadowAudioTrack.addAudioDataListener(ear);
        stack = startStack(seen);
        assertFalse(stack.PlayFile("tone.wav"));  // no call
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5191"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        // half a second of 16 kHz tone as a WAV in the work dir
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int k = 0; k < n; k++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 1000 * k / 16000)));
        Files.write(new File(stack.GetWorkdir(), "tone.wav").toPath(), b.array());
        assertTrue(stack.PlayFile("tone.wav"));
        waitUntil(5000, () -> {
            synchronized (seen) {
                for (SIPNotification x : seen) if (x instanceof SIPNotification.PlayReady) return true;
            }
            return false;
        });
        // the echo brings the tone back at its own pitch in the call's 8 kHz (PCMU)
        waitUntil(5000, () -> {
            synchronized (heard) {
                return heard.size() >= 4000;
            }
        });
        assertEquals(1000, pitch(8000), 50);
        // the loudspeaker and the volumes go through the AudioManager and the recorder's gain
        assertTrue(stack.SetSpeakerMode(true));
        assertTrue(stack.IsLoudspeaker());
        android.media.AudioManager am = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(stack.SetSpeakerMode(false));
        assertFalse(stack.IsLoudspeaker());
        assertTrue(stack.SetVolume(1, 100));
        assertEquals(100, stack.GetVolume(1));
        assertEquals(am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL));
        assertTrue(stack.SetVolumeIn(25));
        assertEquals(25, stack.GetVolume(0));
        assertTrue(stack.SetVolumeIn(50));
        assertTrue(stack.Hangup(-1));
        waitUntil(5000, this::sawCdr);
        assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
    }

    // Hz of the tone heard, from its zero crossings after the first loud sample.
    private double pitch(int rate) {
        ByteBuffer b;
        synchronized (heard) {
            b = ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        }
        int n = b.capacity() / 2, first = 0, crossings = 0;
        while (Math.abs(b.getShort(2 * first)) <= 4000) first++;
        for (int k = first; k + 1 < n; k++) if ((b.getShort(2 * k) < 0) != (b.getShort(2 * k + 2) < 0)) crossings++;
        return crossings / 2.0 / ((double) (n - 1 - first) / rate);
    }

    // One file waiting as a recording does, sent with the given url; returns the names that reached the server.
    private List<String> upload(String url, String name) throws Exception {
        assertTrue(stack.SetParameter("voicerecupload", url));
        File f = new File(stack.GetWorkdir(), name);
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
        int before = vrecs().size();
        SipEngine engine = stack.GetCommonObjIfExists();
        engine.pendingUploads += name + "," + f.getAbsolutePath() + ",";
        assertTrue(stack.RecFiles_Upload());
        waitUntil(15000, () -> vrecs().size() > before);
        List<String> names = new ArrayList<>();
        for (File g : new File(ftpRoot, "up").listFiles()) {
            names.add(g.getName());
            g.delete();
        }
        return names;
    }

    @Test
    public void uploadUrlTokens() throws Exception {
        stack = startStack(seen);
        String base = "ftp://user:pass@127.0.0.1:" + ftpPort + "/up/";
        // no token: the name is added after a slash
        assertEquals(List.of("a.wav"), upload("ftp://user:pass@127.0.0.1:" + ftpPort + "/up", "a.wav"));
        // FILENAME and THEFILE stand for the name
        assertEquals(List.of("x_b.wav"), upload(base + "x_FILENAME", "b.wav"));
        assertEquals(List.of("y_c.wav"), upload(base + "y_THEFILE", "c.wav"));
        // COUNTER in the url is the upload count
        List<String> got = upload(base + "COUNTER_FILENAME", "d.wav");
        assertEquals(List.of(SipEngine.intToString(SipEngine.uploadCounter) + "_d.wav"), got);
        // DATE is the GMT day; DATETIME is not cut by it
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(List.of(day.format(new Date()) + "_e.wav"), upload(base + "DATE_FILENAME", "e.wav"));
        got = upload(base + "DATETIME_FILENAME", "f.wav");
        assertTrue(got.toString(), got.size() == 1 && got.get(0).matches("\\d{14}_f\\.wav"));
        // a manual upload has no call: CALLID stays as it is
        assertEquals(List.of("CALLID_g.wav"), upload(base + "CALLID_FILENAME", "g.wav"));
        // SERVER is the host of the SIP server setting
        assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:5060"));
        assertEquals(List.of("127.0.0.1_s.wav"), upload("ftp://user:pass@SERVER:" + ftpPort + "/up/SERVER_FILENAME", "s.wav"));
        // the upload notifications parse with the call id field absent
        SIPNotification.Vrec v = vrecs().get(0);
        assertEquals(SIPNotification.Vrec.STAGE_SAVED, v.getStatus());
        assertEquals("", v.getCallID());
        assertEquals("uploaded 4 bytes", v.getReason());
    }

    // the upload is reported done when the server holds all of the file
    @Test
    public void anUploadIsReportedOnceTheServerHasAllOfIt() throws Exception {
        stack = startStack(seen);
        File up = new File(ftpRoot, "up/big.wav");
        List<Long> atReport = new ArrayList<>();
        assertTrue(stack.SetNotificationListener(n -> {
            synchronized (atReport) {
                if (n instanceof SIPNotification.Vrec) atReport.add(up.length());
            }
        }));
        assertTrue(stack.SetParameter("voicerecupload", "ftp://user:pass@127.0.0.1:" + ftpPort + "/up"));
        File f = new File(stack.GetWorkdir(), "big.wav");
        Files.write(f.toPath(), new byte[8 << 20]);
        stack.GetCommonObjIfExists().pendingUploads += "big.wav," + f.getAbsolutePath() + ",";
        assertTrue(stack.RecFiles_Upload());
        waitUntil(30000, () -> !vrecs().isEmpty());
        assertEquals(SIPNotification.Vrec.STAGE_SAVED, vrecs().get(0).getStatus());
        synchronized (atReport) {
            assertEquals(List.of(8L << 20), atReport);
        }
        assertTrue(f.delete());
    }

    // a recording kept on the phone stays there when its upload fails
    @Test
    public void aKeptRecordingStaysWhenItsUploadFails() throws Exception {
        stack = startStack(seen);
        assertTrue(stack.SetParameter("voicerecupload", "ftp://user:wrong@127.0.0.1:" + ftpPort + "/up"));
        SipEngine engine = stack.GetCommonObjIfExists();
        engine.pendingUploadMode = 1;
        File f = new File(stack.GetWorkdir(), "kept.wav");
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
        new FtpUploadThread(f.getAbsolutePath(), "kept.wav", engine, 2, false, true).run();
        assertEquals(SIPNotification.Vrec.STAGE_FAILED, vrecs().get(0).getStatus());
        assertTrue(f.exists());
    }

    @Test
    public void aFailedUploadIsReportedAndPendingFilesCanBeRemoved() throws Exception {
        stack = startStack(seen);
        // a wrong password: the failure comes as a VREC of stage failed
        assertEquals(List.of(), upload("ftp://user:wrong@127.0.0.1:" + ftpPort + "/up", "h.wav"));
        assertEquals(SIPNotification.Vrec.STAGE_FAILED, vrecs().get(0).getStatus());
        assertEquals(SIPNotification.Vrec.SOURCE_USER, vrecs().get(0).getSource());
        SipEngine engine = stack.GetCommonObjIfExists();
        File a = new File(stack.GetWorkdir(), "i.wav");
        Files.write(a.toPath(), new byte[] {1});
        engine.pendingUploads += "i.wav," + a.getAbsolutePath() + ",";
        // Clear forgets the list and keeps the file; Del removes the files too
        assertTrue(stack.RecFiles_Clear());
        assertEquals("", engine.pendingUploads);
        assertTrue(a.exists());
        assertFalse(stack.RecFiles_Upload());
        engine.pendingUploads += "i.wav," + a.getAbsolutePath() + ",";
        assertTrue(stack.RecFiles_Del());
        assertEquals("", engine.pendingUploads);
        assertFalse(a.exists());
    }
}
