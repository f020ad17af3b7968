package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.SiprecSession;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The licence path through SipStack against stubs/license_server.py, which refuses every key; then
// SIPREC: a recording session from sipp as recording client, and the metadata XML.
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private SipStack stack;
    private Process server;
    private Process sipp;
    private final BlockingQueue<SIPNotification> notes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetNotificationListener(notes::add));
    }

    @After
    public void tearDown() throws Exception {
        stack.Stop(true, false, 0);
        if (sipp != null) {
            sipp.destroy();
            assertTrue(sipp.waitFor(5, TimeUnit.SECONDS));
        }
        if (server != null) {
            server.destroy();
            assertTrue(server.waitFor(5, TimeUnit.SECONDS));
        }
    }

    // the stub on a free port; the licence server setting points the stack at it
    private void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/license_server.py", "0").redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String port = r.readLine();
        assertNotNull(port);
        assertTrue(stack.SetParameter("licenseserver", "127.0.0.1:" + port.trim()));
    }

    private <T extends SIPNotification> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            SIPNotification n = notes.poll(left, TimeUnit.MILLISECONDS);
            if (type.isInstance(n)) return type.cast(n);
        }
        throw new AssertionError("no " + type.getSimpleName() + " notification");
    }

    private void assertStillRefused() {
        assertEquals(0, SipEngine.licenseLevel);
        assertEquals(0, SipEngine.licenseMode);
        assertEquals(0, SipEngine.streamingLicensed);
        assertFalse(stack.PlaySound(1, "ring.wav", false, true, -1));
        assertFalse(stack.StreamSoundStream(1, -1, new ByteArrayInputStream(new byte[320])));
    }

    @Test
    public void aKeyIsRefusedAndStreamingStaysRefused() throws Exception {
        startServer();
        assertEquals(-1, stack.CanShowLicKeyUserInputEx());
        assertFalse(stack.SetParameters("ABCD-1234-EFGH"));
        SIPNotification.LicKey lic = next(SIPNotification.LicKey.class);
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_REJECTED, lic.getStatus());
        assertEquals("rejected", lic.getStatusText());
        assertEquals(SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN, stack.CanShowLicKeyUserInputEx());
        assertEquals(10, stack.GetCommonObjIfExists().licenseResult);
        // a key typed into the key input (task 6) goes the same way
        new com.lanmelio.mizudroid.sipstack.AsyncTaskThread(stack.GetCommonObjIfExists(), 6, "WXYZ-9876");
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_REJECTED, next(SIPNotification.LicKey.class).getStatus());
        assertStillRefused();
    }

    @Test
    public void theStartUpCheckIsRefusedWithItsMessage() throws Exception {
        startServer();
        assertTrue(stack.Start());
        SIPNotification.LicKey lic = next(SIPNotification.LicKey.class);
        assertEquals(SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN, lic.getStatus());
        SIPNotification.Popup popup = next(SIPNotification.Popup.class);
        assertEquals("Switched to demo mode on user abort", popup.getText());
        assertEquals(1, stack.GetCommonObjIfExists().licenseResult);
        assertStillRefused();
    }

    @Test
    public void withoutTheServerTheCheckFails() throws Exception {
        assertFalse(stack.SetParameters("ABCD-1234-EFGH"));
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_TMP, next(SIPNotification.LicKey.class).getStatus());
        assertEquals(SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN, stack.CanShowLicKeyUserInputEx());
        assertStillRefused();
    }

    @Test
    public void aSiprecSessionIsAnsweredAndReported() throws Exception {
        assertTrue(stack.SetParameter("username", "alice"));
        assertTrue(stack.Start());
        int port = stack.GetCommonObjIfExists().callManager.start() ? stack.GetCommonObjIfExists().localPort : 0;
        sipp = new ProcessBuilder(List.of("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin",
                "-sf", new File("test-peers/sipp/src-siprec.xml").getAbsolutePath(), "-p", "5098", "-s", "alice", "-d", "1000", "127.0.0.1:" + port))
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-licencetest.log")).start();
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
        // sipp got the 200, sent its BYE after a second and saw it answered
        assertTrue(sipp.waitFor(15, TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    // a session built as recording client, read back as recording server
    @Test
    public void siprecMetadataRoundTrips() {
        SipEngine engine = stack.GetCommonObjIfExists();
        SipEndpoint ep = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        SiprecSession src = new SiprecSession(1, ep);
        src.aor = "sip:alice@example.com";
        src.remoteAor = "sip:bob@example.com";
        src.displayName = "Alice";
        src.remoteDisplayName = "Bob";
        src.remoteSipSessionId = "47755a9de7794ba387653f2099600ef2";
        src.callId = "call-7@127.0.0.1";
        String xml = src.getXml();
        assertTrue(xml.contains("<recording xmlns='urn:ietf:params:xml:ns:recording:1'>"));
        // associate-time is an xs:dateTime in UTC
        assertTrue(src.associateTime, src.associateTime.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));

        SiprecSession srs = new SiprecSession(2, ep);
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
        assertEquals("SIPREC: SRS,sent: 0,recv: 0", srs.describe());
    }
}
