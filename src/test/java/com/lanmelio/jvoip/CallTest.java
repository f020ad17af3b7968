/*
 * Runs whole calls through SipStack against one sipp peer per test on 127.0.0.1. The cases are
 * outgoing and incoming calls, reject, hold with DTMF, calls routed through the registrar on port
 * 5060 started by TestSupport.startPeers, stop and restart, blind transfer and a blacklisted
 * caller. The seen list is handed to startStack, and cdr() and sawStatus() search it under its
 * lock for notifications. The listener gathers what the emulated AudioTrack plays, so playedEnergy
 * can tell whether echoed audio came back. tearDown removes the listener, clears the microphone
 * source, stops the stack if one was started, and kills and reaps sipp.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.feedTone;
import static com.lanmelio.jvoip.TestSupport.startStack;
import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// Calls through SipStack with sipp (sip-tester) as the far phone on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private SipStack stack;
    private Process sipp;
    /**
     * Filled through startStack; read and cleared here only while holding its lock.
     */
    private final List<SIPNotification> seen = new ArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called with each block written to a ShadowAudioTrack; the block is appended under played's
     * lock because playedEnergy snapshots the same stream while audio may still be arriving.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        feedTone(false);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
        // stack and sipp are still null when a test fails before starting them, hence the checks.
        if (stack != null) stack.Stop(true, false, 0);
        if (sipp != null) {
            sipp.destroy();
            sipp.waitFor();
        }
    }

    // sipp with a bounded lifetime; its output goes to a file under target/.
    private void startSipp(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-trace_err", "-nostdin"));
        cmd.addAll(List.of(args));
        sipp = new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-calltest.log")).start();
        // The port to wait for is the argument after "-p", so every caller must pass -p. All tests
        // share one log file, overwritten by each run.
        TestSupport.waitForPort(Integer.parseInt(args[List.of(args).indexOf("-p") + 1]));
    }

    private SIPNotification.CDR cdr() {
        synchronized (seen) {
            // Returns the first CDR seen, so a test that needs a later one must clear seen first,
            // as the registrar test does.
            for (SIPNotification n : seen) if (n instanceof SIPNotification.CDR) return (SIPNotification.CDR) n;
        }
        return null;
    }

    private boolean sawStatus(int status) {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Status && ((SIPNotification.Status) n).getStatus() == status) return true;
        }
        return false;
    }

    private long playedEnergy() {
        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        long energy = 0;
        // Each byte pair is a little-endian 16-bit sample; the signed high byte shifted by 8 keeps
        // the sign, so 0xF0 0xFF reads as -16 and adds 16. A trailing odd byte is skipped.
        for (int k = 0; k + 1 < pcm.length; k += 2) energy += Math.abs((short) ((pcm[k] & 0xff) | (pcm[k + 1] << 8)));
        // The mean absolute sample value; returning 0 for fewer than two bytes avoids a division
        // by zero.
        return pcm.length < 2 ? 0 : energy / (pcm.length / 2);
    }

    @Test
    public void outgoingCallConnectsCarriesAudioAndHangsUpWithCdr() throws Exception {
        // the 440 Hz tone goes into the microphone; sipp echoes the RTP back to the track
        ShadowAudioTrack.addAudioDataListener(listener);
        // The old messages log is deleted so that the From check at the end can pass only on this
        // run's messages.
        new File("target/sipp-uas-messages.log").delete();
        // sipp's built-in uas scenario on port 5090 echoes RTP and writes every SIP message to the
        // log checked last.
        startSipp("-sn", "uas", "-p", "5090", "-rtp_echo", "-trace_msg", "-message_file", "sipp-uas-messages.log");
        // no registration: the From carries the settings' user and display name
        stack = startStack(seen, "username", "alice", "displayname", "Alice A");
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5090"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_CALL_PROGRESS));
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_CALL_CONNECT));
        // The caller ID is the user part of the dialled URI.
        assertEquals("echo", stack.GetCallerID(-1));
        assertTrue(stack.GetLastSentInvite().startsWith("INVITE sip:echo@127.0.0.1:5090 SIP/2.0"));
        assertTrue(stack.GetLastSentInvite().contains("m=audio "));
        String callId = stack.LineToCallID(-1);
        assertTrue(callId.endsWith("@jvoip"));
        assertEquals(1, stack.CallIDToLine(callId));
        // the echoed tone reaches the AudioTrack
        waitUntil(10000, () -> playedEnergy() > 100);
        // the line's details so far in the CDR's order, and the echo as GetMedia hands it on
        String details = stack.GetLineDetails(-1);
        // On failure the details string itself is the message; field 7 must already be positive
        // while the call is up.
        assertTrue(details, details.startsWith("CDR,1,echo,") && details.contains("," + callId + ",1,") && Long.parseLong(details.split(",")[7]) > 0);
        assertNotNull(stack.GetMedia());
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        // GetMedia is polled until it has handed back some bytes of the echoed audio.
        waitUntil(5000, () -> {
            media.writeBytes(stack.GetMedia());
            return media.size() > 0;
        });

        assertTrue(stack.Hangup(-1));
        waitUntil(5000, () -> cdr() != null);
        SIPNotification.CDR c = cdr();
        // A hangup from our side is recorded as a local disconnect of an outgoing call from alice
        // to echo.
        assertEquals(SIPNotification.CDR.DISCBY_LOCAL, c.getDiscParty());
        assertEquals(SIPNotification.CDR.DIRECTION_OUT, c.getEndpointType());
        assertEquals("echo", c.getCalled());
        assertEquals("alice", c.getCaller());
        assertTrue(c.getDuration() > 0);
        assertTrue(stack.GetLastCallDetails().startsWith("CDR,1,echo,"));
        // Once the call ends, the line has no details and GetMedia returns null.
        assertEquals(0, stack.IsInCall());
        assertEquals("", stack.GetLineDetails(-1));
        assertNull(stack.GetMedia());
        // sipp saw the BYE and ended its one call well
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File("target/sipp-uas-messages.log").toPath())).contains("From: \"Alice A\" <sip:alice@127.0.0.1>;tag="));
    }

    @Test
    public void incomingCallIsAcceptedAndTheCallerHangsUp() throws Exception {
        stack = startStack(seen);
        int port = stack.GetCommonObjIfExists().callManager.start() ? stack.GetCommonObjIfExists().localPort : 0;
        // The uac scenario calls user alice and, with -d 1000, pauses a second after the answer
        // before its BYE, so the CDR shows a remote disconnect.
        startSipp("-sn", "uac", "-p", "5091", "-s", "alice", "-d", "1000", "127.0.0.1:" + port);
        // A nonempty incoming display shows the call has arrived here.
        waitUntil(10000, () -> stack.GetIncomingDisplay(-1).length() > 0);
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_CALL_RINGING));
        assertEquals("sipp", stack.GetCallerID(-1));
        assertTrue(stack.GetLastRecInvite().startsWith("INVITE sip:alice@"));
        assertTrue(stack.Accept(-1));
        waitUntil(10000, () -> cdr() != null);
        SIPNotification.CDR c = cdr();
        assertEquals(SIPNotification.CDR.DISCBY_REMOTE, c.getDiscParty());
        assertEquals(SIPNotification.CDR.DIRECTION_IN, c.getEndpointType());
        assertEquals("sipp", c.getCaller());
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        stack = startStack(seen);
        int port = stack.GetCommonObjIfExists().callManager.start() ? stack.GetCommonObjIfExists().localPort : 0;
        startSipp("-sn", "uac", "-p", "5092", "-s", "alice", "127.0.0.1:" + port);
        waitUntil(10000, () -> stack.GetIncomingDisplay(-1).length() > 0);
        // Rejecting answers 486, which is recorded as a local disconnect, and clears the incoming
        // display.
        assertTrue(stack.Reject(-1));
        waitUntil(5000, () -> cdr() != null);
        assertEquals(486, cdr().getReasonCode());
        assertEquals(SIPNotification.CDR.DISCBY_LOCAL, cdr().getDiscParty());
        assertEquals("", stack.GetIncomingDisplay(-1));
        // sipp's scenario wants a 200: the call fails on its side
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        // The exit value is nonzero because sipp's scenario expected a 200.
        assertTrue(sipp.exitValue() != 0);
    }

    @Test
    public void holdSendsAReInviteOfferingSendonly() throws Exception {
        // uas-hold.xml is expected to accept the call and to answer the re-INVITE with a=recvonly,
        // as checked below.
        startSipp("-sf", new File("test-peers/sipp/uas-hold.xml").getAbsolutePath(), "-p", "5093");
        stack = startStack(seen);
        assertTrue(stack.Call(-1, "sip:hold@127.0.0.1:5093"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        assertEquals("InCall", stack.GetStatus(-1));
        assertEquals(0, stack.IsOnHold(-1));
        // once the call's recorder runs, the digits go out as RFC 2833 events (sipp offered them)
        waitUntil(5000, () -> stack.Dtmf(-1, "1"));
        // IsOnHold and IsMuted report the new state at once, before the re-INVITE is answered;
        // mute is set and cleared on its own, apart from hold.
        assertTrue(stack.Hold(-1, true));
        assertEquals(1, stack.IsOnHold(-1));
        assertTrue(stack.Mute(-1, true));
        assertEquals(1, stack.IsMuted(-1));
        assertTrue(stack.Mute(-1, false));
        assertEquals(0, stack.IsMuted(-1));
        // the re-INVITE's answer and its ACK come before the hangup can go
        waitUntil(5000, () -> stack.GetSIPMessage(-1, 0, 0).contains("a=recvonly") && stack.GetSIPMessage(-1, 1, 1).startsWith("ACK "));
        assertTrue(stack.Hangup(-1));
        waitUntil(5000, () -> cdr() != null);
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void callsGoThroughKamailio() throws Exception {
        TestSupport.startPeers();
        stack = startStack(seen);
        // Server address and password are set after the start; Register uses them, and
        // IsRegistered turns true once the registrar accepts.
        assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:5060"));
        assertTrue(stack.SetParameter("password", "alice-pw"));
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        // a number nobody registered: the proxy's 404 ends the call
        assertTrue(stack.Call(-1, "nobody"));
        waitUntil(5000, () -> cdr() != null);
        assertEquals(404, cdr().getReasonCode());
        assertEquals(SIPNotification.CDR.DISCBY_REMOTE, cdr().getDiscParty());
        // Cleared so that the next cdr() finds the routed call's record and not the 404 one.
        synchronized (seen) {
            seen.clear();
        }
        // sipp calls alice at the registrar, which routes the call (and its ACK and BYE) to the stack
        startSipp("-sf", new File("test-peers/sipp/uac-routed.xml").getAbsolutePath(), "-p", "5094", "-s", "alice", "-d", "1000", "127.0.0.1:5060");
        waitUntil(10000, () -> stack.GetIncomingDisplay(-1).length() > 0);
        assertTrue(stack.AcceptStrict(-1));
        waitUntil(10000, () -> cdr() != null);
        assertEquals(SIPNotification.CDR.DISCBY_REMOTE, cdr().getDiscParty());
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void stopThenReStartRegistersAgainAndSendsTheMicrophone() throws Exception {
        TestSupport.startPeers();
        startSipp("-sn", "uas", "-p", "5098", "-rtp_echo");
        // Here the settings go to startStack, and registration follows without an explicit
        // Register call.
        stack = startStack(seen, "username", "alice", "serveraddress", "127.0.0.1:5060", "password", "alice-pw");
        waitUntil(10000, stack::IsRegistered);
        // The stop is expected to unregister, as the wait that follows checks.
        assertTrue(stack.Stop(true, true, 3000));
        waitUntil(5000, () -> !stack.IsRegistered());
        // the stop may still be closing the sockets: the restart waits for it
        assertTrue(stack.ReStart());
        // After ReStart the stack is not terminated, and it registers again with the same
        // settings.
        assertFalse(stack.IsTerminated());
        waitUntil(10000, stack::IsRegistered);
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5098"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        // the microphone's packets go out and come back echoed
        waitUntil(10000, () -> {
            String[] s = stack.RTPStat(-1).split(",");
            // Fields 2 and 3 are sent and received counts; both above 10 show that after the
            // restart the microphone reaches sipp and comes back.
            return s.length > 3 && Long.parseLong(s[2]) > 10 && Long.parseLong(s[3]) > 10;
        });
        assertTrue(stack.Hangup(-1));
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void blindTransferSendsAReferAndEndsOnTheNotify() throws Exception {
        startSipp("-sf", new File("test-peers/sipp/uas-transfer.xml").getAbsolutePath(), "-p", "5096");
        stack = startStack(seen);
        assertTrue(stack.Call(-1, "sip:transfer@127.0.0.1:5096"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        // Sends a REFER to bob; the scenario's NOTIFY ends the call, and the CDR gives
        // "Transferred" as the reason.
        assertTrue(stack.Transfer(-1, "sip:bob@127.0.0.1"));
        // the NOTIFY of bob's 200 ends our call with a BYE
        waitUntil(10000, () -> cdr() != null);
        assertEquals("Transferred", cdr().getDiscReason());
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void aBlacklistedCallerDoesNotRing() throws Exception {
        stack = startStack(seen);
        // The blacklist entry matches sipp's From URI; the stack is expected to answer 603 without
        // ringing.
        assertTrue(stack.AddToBlacklist("sip:sipp@127.0.0.1"));
        int port = stack.GetCommonObjIfExists().callManager.start() ? stack.GetCommonObjIfExists().localPort : 0;
        startSipp("-sn", "uac", "-p", "5097", "-s", "alice", "127.0.0.1:" + port);
        // sipp gets the 603 and gives up; nothing rang here
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(sipp.exitValue() != 0);
        assertEquals("", stack.GetIncomingDisplay(-1));
        // Checked after sipp has ended, so any ringing status would already be in seen.
        assertTrue(!sawStatus(SIPNotification.Status.STATUS_CALL_RINGING));
    }
}
