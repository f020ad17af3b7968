/*
 * Runs SIPREC end to end against sipp processes on loopback and also checks SiprecSession's
 * metadata and SDP handling directly. Every test starts from a stack with user alice whose
 * notifications land in the notes queue, and next takes the wanted kind from that queue. sipp
 * records each peer process so tearDown can stop and reap it after the stack. The call tests start
 * sipp first and wait for its ports, set the recording server before Start, then follow the call's
 * session counters, the hidden line and the resulting SRS and VREC notifications.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.AudioConvert;
import com.lanmelio.mizudroid.sipstack.PeerEntry;
import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.SiprecSession;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// SIPREC through SipStack: a call recorded to a sipp recording server (SRC), a sipp recording client's
// session answered, reported and its two streams mixed into a file (SRS); then the metadata XML.
@RunWith(RobolectricTestRunner.class)
public class SiprecTest {
    private SipStack stack;
    /**
     * Holds every sipp started by a test, destroyed in tearDown and awaited for up to 5 s each.
     */
    private final List<Process> peers = new ArrayList<>();
    /**
     * Filled by the notification listener; the blocking queue lets next wait until a notification
     * arrives.
     */
    private final BlockingQueue<SIPNotification> notes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetNotificationListener(notes::add));
        assertTrue(stack.SetParameter("username", "alice"));
        TestSupport.feedTone(false);
    }

    @After
    public void tearDown() throws Exception {
        stack.Stop(true, false, 0);
        for (Process p : peers) {
            p.destroy();
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        }
    }

    private Process sipp(String log, String... args) throws Exception {
        // timeout kills sipp after 30 s if its own -timeout 25s has not ended it first. -m 1 ends
        // it after one call, -i pins it to loopback, and -nostdin stops it from reading the
        // terminal.
        List<String> cmd = new ArrayList<>(List.of("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin"));
        cmd.addAll(List.of(args));
        // Output goes to a per-peer log in target, which is also the working directory, so a
        // failed scenario can be read afterwards.
        Process p = new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-siprec-" + log + ".log")).start();
        peers.add(p);
        return p;
    }

    private static String scenario(String name) {
        // The path is made absolute because sipp runs with target as its working directory, where
        // the relative test-peers path would not resolve.
        return new File("test-peers/sipp/" + name).getAbsolutePath();
    }

    private <T extends SIPNotification> T next(Class<T> type) throws InterruptedException {
        return TestSupport.next(notes, type);
    }

    @Test
    public void aCallIsRecordedToTheRecordingServer() throws Exception {
        // sipp's built-in UAS on port 5590 echoes RTP back, so the call carries audio in both
        // directions.
        sipp("far", "-sn", "uas", "-p", "5590", "-rtp_echo");
        // the scenario checks Require, the multipart body, the two labels and the metadata
        Process srs = sipp("srs", "-sf", scenario("srs-siprec.xml"), "-p", "5591", "-rtp_echo");
        // Both peers must be listening before the stack dials or records to them.
        TestSupport.waitForPort(5590);
        TestSupport.waitForPort(5591);
        // This is set before Start so that the call below is recorded to the server on 5591.
        assertTrue(stack.SetParameter("siprecserver", "127.0.0.1:5591"));
        assertTrue(stack.Start());
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5590"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        // Endpoint 1 holds the user's call, and its siprec field is filled once recording starts.
        SipEndpoint call = stack.GetCommonObjIfExists().callManager.getEndpoint(1, false);
        // both directions of the call go to the server: the sent audio and sipp's echo of it
        waitUntil(10000, () -> call.siprec != null && call.siprec.sentCount > 60);
        assertTrue(call.siprec.describe().startsWith("SIPREC: SRC,sent: "));
        // the recording line is no call of the user's: it is the hidden line (0) until it ends
        assertEquals(1, stack.GetCurrentConnectedCallCount());
        assertEquals(0, stack.HiddenLine());
        assertTrue(stack.GetLastSentInvite().startsWith("INVITE sip:echo@127.0.0.1:5590 "));
        assertTrue(stack.Hangup(-1));
        // the recording line's BYE ends sipp's session as it expects
        assertTrue(srs.waitFor(15, TimeUnit.SECONDS));
        assertEquals(0, srs.exitValue());
        assertTrue(stack.GetLastCallDetails().startsWith("CDR,1,echo,"));
        // Once the recording has ended, the hidden line is no longer 0.
        assertEquals(-3, stack.HiddenLine());
    }

    @Test
    public void aRecordingSessionIsAnsweredReportedAndMixedIntoItsFile() throws Exception {
        assertTrue(stack.Start());
        // The engine's SIP port becomes the target of the sipp recording client, which addresses
        // user alice (-s) and uses 2000 ms as its pause length (-d).
        int port = stack.GetCommonObjIfExists().callManager.start() ? stack.GetCommonObjIfExists().localPort : 0;
        Process src = sipp("src", "-sf", scenario("src-siprec.xml"), "-p", "5592", "-s", "alice", "-d", "2000", "127.0.0.1:" + port);
        SIPNotification.SRS srs = next(SIPNotification.SRS.class);
        assertEquals(1, srs.getLine());
        assertEquals("c2Vzc2lvbjE=", srs.getSessionID());
        assertEquals("orig-call-42@10.0.0.1", srs.getCallID());
        assertEquals("ab30317f1a784dc48ff824d0d3715d86", srs.getSIPSessionID1());
        assertEquals("47755a9de7794ba387653f2099600ef2", srs.getSIPSessionID2());
        assertEquals("cGFydDE=", srs.getUserID1());
        assertEquals("sip:alice@example.com", srs.getAOR1());
        assertEquals("Alice", srs.getName1());
        assertEquals("cGFydDI=", srs.getUserID2());
        assertEquals("sip:bob@example.com", srs.getAOR2());
        assertEquals("Bob", srs.getName2());
        assertTrue(srs.getIsUpdate());
        // two G.711 streams of steady levels into the two ports of the answer
        SiprecSession s = stack.GetCommonObjIfExists().callManager.getEndpoint(1, false).siprec;
        // Media is sent only once the session has its output file.
        waitUntil(5000, () -> s.file != null);
        try (DatagramSocket out = new DatagramSocket()) {
            // Runs 40 rounds, 20 ms apart, with the sleep in the loop's update step; each round
            // sends one packet to each of the session's two sockets.
            for (int n = 0; n < 40; n++, Thread.sleep(20)) {
                for (int i = 0; i < 2; i++) {
                    // 172 bytes: a 12-byte RTP header whose first byte 0x80 means version 2 with
                    // no padding, extension or CSRCs, and whose zero bytes give payload type 0
                    // (PCMU). Then 160 payload bytes follow, one 20 ms G.711 frame at 8 kHz.
                    byte[] p = new byte[172];
                    p[0] = (byte) 0x80;
                    // Stream 0 carries only 0x20 and stream 1 only 0x30, so wherever both overlap,
                    // the mixed sample has a single known value.
                    for (int k = 12; k < p.length; k++) p[k] = (byte) (i == 0 ? 0x20 : 0x30);
                    out.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), s.sockets[i].getLocalPort()));
                }
            }
        }
        assertTrue(src.waitFor(15, TimeUnit.SECONDS));
        assertEquals(0, src.exitValue());
        SIPNotification.Vrec vrec = next(SIPNotification.Vrec.class);
        assertEquals("siprec", vrec.getTypeText());
        assertEquals("SIPREC", vrec.getSourceText());
        assertEquals(stack.GetLastRecFileName(), vrec.getPath());
        // WAV data is little-endian. The size check asks for the 44-byte header plus more than
        // 4000 bytes of samples, against 40 × 160 = 6400 samples sent per stream.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(vrec.getPath()).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wav.capacity() > 44 + 4000);
        // the two levels averaged with the two-stream gain
        int mixed = Math.round((AudioConvert.ulawToLinear(0x20) + AudioConvert.ulawToLinear(0x30)) / 2.0F * 1.3F);
        boolean found = false;
        // Scans 16-bit samples from the end of the header until one matches the expected value
        // exactly; a single match anywhere passes.
        for (int k = 44; k + 1 < wav.capacity() && !found; k += 2) found = wav.getShort(k) == mixed;
        assertTrue(found);
    }

    // a session built as recording client, read back as recording server
    @Test
    public void siprecMetadataRoundTrips() {
        SipEngine engine = stack.GetCommonObjIfExists();
        // A bare endpoint without a live call is enough to build and parse metadata.
        SipEndpoint ep = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        // The session built with 2 below describes itself as SRS.
        SiprecSession src = new SiprecSession(1, ep);
        src.aor = "sip:alice@example.com";
        src.remoteAor = "sip:bob@example.com";
        src.displayName = "Alice";
        src.remoteDisplayName = "Bob";
        src.remoteSipSessionId = "47755a9de7794ba387653f2099600ef2";
        src.callId = "call-7@127.0.0.1";
        // After getXml, associateTime holds a value; the pattern check would throw on null.
        String xml = src.getXml();
        assertTrue(xml.contains("<recording xmlns='urn:ietf:params:xml:ns:recording:1'>"));
        // associate-time is an xs:dateTime in UTC
        assertTrue(src.associateTime, src.associateTime.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));

        SiprecSession srs = new SiprecSession(2, ep);
        // Every ID, AOR, name, call ID and time read back must equal what the client side wrote.
        srs.parseXml(xml);
        assertEquals(src.sessionId, srs.sessionId);
        assertEquals(src.sipSessionId, srs.sipSessionId);
        assertEquals(src.remoteSipSessionId, srs.remoteSipSessionId);
        assertEquals(src.participantId, srs.participantId);
        assertEquals(src.remoteParticipantId, srs.remoteParticipantId);
        assertEquals("sip:alice@example.com", srs.aor);
        assertEquals("sip:bob@example.com", srs.remoteAor);
        assertEquals("Alice", srs.displayName);
        assertEquals("Bob", srs.remoteDisplayName);
        assertEquals("call-7@127.0.0.1", srs.callId);
        assertEquals(src.associateTime, srs.associateTime);
        // parsing the same XML again changes nothing
        srs.parseXml(xml);
        assertEquals(src.sessionId, srs.sessionId);
        // No media has passed through this session, so both counters stay 0.
        assertEquals("SIPREC: SRS,sent: 0,recv: 0", srs.describe());
    }

    // a report without a payload does not stop the next one
    @Test
    public void srsReportsGoOnAfterOneWithoutPayload() throws Exception {
        SipEngine engine = stack.GetCommonObjIfExists();
        SiprecSession srs = new SiprecSession(2, new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0));
        // A null payload and an empty one each still produce one SRS notification, in order: the
        // first is not an update, the second is.
        srs.sendSrsNotification(null, false);
        srs.sendSrsNotification("", true);
        assertFalse(next(SIPNotification.SRS.class).getIsUpdate());
        assertTrue(next(SIPNotification.SRS.class).getIsUpdate());
    }

    // the streams of an SDP by their labels, and the metadata a recorded call's session fills in
    @Test
    public void sdpLabelsAndCallMetadata() {
        SipEngine engine = stack.GetCommonObjIfExists();
        SipEndpoint line = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        SipEndpoint call = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        // The URIs are in name-addr form, and init is expected to strip the angle brackets and the
        // quoted display name.
        call.localUri = "<sip:alice@127.0.0.1>";
        call.remoteUri = "\"Bob\" <sip:bob@127.0.0.1:5070>";
        call.displayName = "Bob";
        call.callId = "abc@jvoip";
        SiprecSession s = new SiprecSession(1, line);
        s.peerCall = call;
        // The SDP has two audio streams and one video, and only the audio ones become streams. The
        // first takes its channel from a=label:7, the second has no label and reports channel 2,
        // and the c= line gives the media host.
        s.readSdp("v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\na=label:7\r\nm=video 4002 RTP/AVP 96\r\nm=audio 4004 RTP/AVP 0\r\n");
        assertEquals(2, s.getStreamCount());
        assertEquals("port: 4000, channel: 7, buffered: 0", ((PeerEntry) s.streams.get(0)).describe());
        assertEquals("port: 4004, channel: 2, buffered: 0", ((PeerEntry) s.streams.get(1)).describe());
        assertEquals("127.0.0.1", s.mediaHost);
        // init fills the metadata from peerCall: both AORs without brackets or display name, and
        // the remote display name.
        s.init();
        assertEquals("sip:alice@127.0.0.1", s.aor);
        assertEquals("sip:bob@127.0.0.1:5070", s.remoteAor);
        assertEquals("Bob", s.remoteDisplayName);
    }
}
