/*
 * Checks that licence keys are refused and that licence-gated playback stays off, then starts
 * single engine tasks by number through AsyncTaskThread and watches what they do. Each test gets a
 * fresh initialised stack whose notifications queue up for next(). startServer launches the Python
 * licence stub, reads its port from the stub's first output line and stores it as the
 * licenseserver setting. assertStillRefused is the shared final check: SipEngine's static licence
 * fields stay zero, and both PlaySound and StreamSoundStream return false. tearDown stops the
 * stack, then destroys the sipp and stub processes if the test started them, and fails if either
 * is still running after five seconds.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.ToneGenerator;
import android.provider.Settings;
import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToneGenerator;

// The licence path through SipStack against stubs/license_server.py, which refuses every key; then
// the start-up and helper tasks the engine runs.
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
        return TestSupport.next(notes, type);
    }

    /**
     * The licence state is read straight from SipEngine's static fields, and the check then
     * confirms that both playback paths are refused.
     */
    private void assertStillRefused() {
        assertEquals(0, SipEngine.licenseLevel);
        assertEquals(0, SipEngine.licenseMode);
        assertEquals(0, SipEngine.streamingLicensed);
        assertFalse(stack.PlaySound(1, "ring.wav", false, true, -1));
        // The 320 zero bytes only give the call a non-empty stream.
        assertFalse(stack.StreamSoundStream(1, -1, new ByteArrayInputStream(new byte[320])));
    }

    @Test
    public void aKeyIsRefusedAndStreamingStaysRefused() throws Exception {
        startServer();
        // Before any key has been tried the answer is -1; after the refusal it becomes
        // LICKEY_SHOW_MUST_EXTERN.
        assertEquals(-1, stack.CanShowLicKeyUserInputEx());
        // A refused key makes SetParameters return false and also posts a LicKey notification with
        // the status and its text.
        assertFalse(stack.SetParameters("ABCD-1234-EFGH"));
        SIPNotification.LicKey lic = next(SIPNotification.LicKey.class);
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_REJECTED, lic.getStatus());
        assertEquals("rejected", lic.getStatusText());
        assertEquals(SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN, stack.CanShowLicKeyUserInputEx());
        // licenseResult is compared with the exact value the engine stores on this path; the
        // start-up refusal below stores 1 instead.
        assertEquals(10, stack.GetCommonObjIfExists().licenseResult);
        // a key typed into the key input (task 6) goes the same way
        new com.lanmelio.mizudroid.sipstack.AsyncTaskThread(stack.GetCommonObjIfExists(), 6, "WXYZ-9876");
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_REJECTED, next(SIPNotification.LicKey.class).getStatus());
        assertStillRefused();
    }

    @Test
    public void theStartUpCheckIsRefusedWithItsMessage() throws Exception {
        startServer();
        // Start runs the licence check, which posts a LicKey notification and a Popup; next()
        // takes each by its type.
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
        // No stub is started here, so the setting is never pointed at one, and the failure is
        // LICKEY_FAIL_TMP rather than a rejection.
        assertFalse(stack.SetParameters("ABCD-1234-EFGH"));
        assertEquals(SIPNotification.LicKey.LICKEY_FAIL_TMP, next(SIPNotification.LicKey.class).getStatus());
        assertEquals(SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN, stack.CanShowLicKeyUserInputEx());
        assertStillRefused();
    }

    @Test
    public void theLicenceErrorAsksForALicence() throws Exception {
        // Task 21 takes no arguments, and its only visible effect is the popup text.
        new AsyncTaskThread(stack.GetCommonObjIfExists(), 21);
        assertEquals("License required", next(SIPNotification.Popup.class).getText());
        assertStillRefused();
    }

    // task 14 finds the address toward the configured server; 56 connects from it
    @Test
    public void theLocalAddressAndATcpConnection() throws Exception {
        SipEngine engine = stack.GetCommonObjIfExists();
        // With the server on loopback, the local address toward it is expected to be 127.0.0.1.
        assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:5060"));
        new AsyncTaskThread(engine, 14);
        waitUntil(5000, () -> engine.localIpResult.equals("127.0.0.1"));
        try (ServerSocket listener = new ServerSocket(0)) {
            // Task 56 is given a host, the text "local" and the listener's port; the accept below
            // proves it connected.
            new AsyncTaskThread(engine, 56, "127.0.0.1", "local", listener.getLocalPort());
            // The timeout is set before accept, so a task that never connects makes accept throw
            // after five seconds instead of hanging the test.
            listener.setSoTimeout(5000);
            listener.accept().close();
            // the task sets the socket, then its target
            waitUntil(5000, () -> engine.tcpTarget.equals("127.0.0.1:" + listener.getLocalPort()));
            assertEquals("127.0.0.1", engine.tcpSocket.getLocalAddress().getHostAddress());
            // The engine keeps the socket open after the task, so the test closes it.
            engine.tcpSocket.close();
        }
    }

    @Test
    public void theBatteryOptimisationRequestAndTheTones() throws Exception {
        SipEngine engine = stack.GetCommonObjIfExists();
        // All three tasks start together; the activity request and the two tones are then awaited
        // separately.
        new AsyncTaskThread(engine, 57, ToneGenerator.TONE_DTMF_5, 100);
        new AsyncTaskThread(engine, 58, 2, 0);
        new AsyncTaskThread(engine, 28, 0, 0);
        // peekNextStartedActivity only looks and leaves the intent in place, so
        // getNextStartedActivity can take it afterwards.
        waitUntil(8000, () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), intent.getDataString());
        // the tones of tasks 57 and 58 are played by their own threads
        List<Integer> tones = new java.util.ArrayList<>();
        waitUntil(8000, () -> {
            // getPlayedTones returns every tone played so far, so the list is rebuilt on each poll
            // instead of growing.
            tones.clear();
            for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) tones.add(t.type());
            // TONE_DTMF_5 is the tone handed to task 57, so TONE_PROP_BEEP2 has to come from task
            // 58.
            return tones.contains(ToneGenerator.TONE_DTMF_5) && tones.contains(ToneGenerator.TONE_PROP_BEEP2);
        });
    }

    @Test
    public void theFfmpegCheckRunsTheBinary() throws Exception {
        // Level 5 lets the check's log line reach GetLogs.
        assertTrue(stack.SetLogLevel(5));
        new AsyncTaskThread(stack.GetCommonObjIfExists(), 42);
        StringBuilder logs = new StringBuilder();
        // Each poll appends whatever GetLogs returns, so the line is found whether GetLogs gives
        // the whole log or only the part since the last call.
        waitUntil(10000, () -> logs.append(stack.GetLogs()).indexOf("ffmpeg check: ffmpeg version") >= 0);
    }

    // the active line hung up, task 59 switches to the call still up
    @Test
    public void aDisconnectSwitchesToTheOtherLine() throws Exception {
        // timeout 30 ends sipp even if the test does not; -m 2 lets it take both calls; its output
        // goes to a log file under target.
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "2", "-timeout", "25s", "-nostdin", "-sn", "uas", "-p", "5593")
                .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-licencetest.log")).start();
        // The stack calls only once sipp listens on 5593, or the first INVITE could go unanswered.
        TestSupport.waitForPort(5593);
        assertTrue(stack.SetParameter("username", "alice"));
        assertTrue(stack.Start());
        assertTrue(stack.Call(-1, "sip:one@127.0.0.1:5593"));
        waitUntil(10000, () -> stack.GetCurrentConnectedCallCount() == 1);
        assertTrue(stack.Call(-1, "sip:two@127.0.0.1:5593"));
        waitUntil(10000, () -> stack.GetCurrentConnectedCallCount() == 2);
        assertTrue(stack.Hangup(2));
        assertEquals(1, next(SIPNotification.Line.class).getLine());
        waitUntil(2000, () -> stack.GetPhone().activeLine == 1);
    }
}
