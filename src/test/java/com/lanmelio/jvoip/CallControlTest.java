/*
 * Drives SipStack end to end against sipp processes on local ports 5390 to 5399, plus one test of
 * SDP offer/answer on a hand-made SipEndpoint and one of the answers given with no call up. Each
 * test gets a freshly started stack with username alice and a microphone fed by
 * TestSupport.feedTone. sipp(...) starts a peer and records it, so tearDown can stop the stack and
 * then kill and reap every peer. Sent and received RTP counts are read by splitting RTPStat's
 * comma-separated string.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.feedTone;
import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.DialogState;
import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// Call control and call status through SipStack with sipp as the far phone(s) on 127.0.0.1:5390-5399.
@RunWith(RobolectricTestRunner.class)
public class CallControlTest {
    private SipStack stack;
    private final List<Process> sipps = new ArrayList<>();

    @Before
    public void setUp() {
        // bursts of a 440 Hz tone into the microphone
        feedTone(true);
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetParameter("username", "alice"));
        assertTrue(stack.Start());
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        if (stack != null) stack.Stop(true, false, 0);
        // Peers are killed only after the stack stops, and each is waited for so that no sipp
        // outlives the test.
        for (Process p : sipps) {
            p.destroy();
            p.waitFor();
        }
    }

    private Process sipp(int port, String... args) throws Exception {
        // The outer timeout 30 kills sipp if it runs past its own 25 s -timeout; -m 1 ends it
        // after one call, so exit value 0 means that call ran through its scenario, and -rtp_echo
        // sends our RTP back so received counts rise too.
        List<String> cmd = new ArrayList<>(List.of("timeout", "30", "sipp", "-i", "127.0.0.1", "-p", Integer.toString(port), "-m", "1", "-timeout", "25s", "-trace_err", "-nostdin", "-rtp_echo"));
        cmd.addAll(List.of(args));
        // The working directory is target, so scenario files are passed as absolute paths, and
        // each port gets its own log there; waitForPort holds the test until the peer is
        // listening, before any Call is placed.
        Process p = new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-callcontrol-" + port + ".log")).start();
        sipps.add(p);
        TestSupport.waitForPort(port);
        return p;
    }

    private long sent(int line) {
        // Field 2 of RTPStat is the sent count; field 3, read elsewhere, is the received count.
        // With no call RTPStat is "", which splits to a single field, so -1 comes back.
        String[] s = stack.RTPStat(line).split(",");
        return s.length > 2 ? Long.parseLong(s[2]) : -1;
    }

    private void sends(int line) throws InterruptedException {
        // The baseline is taken first, so packets sent earlier don't count: the wait passes only
        // when more than 10 new packets go out within 3 s.
        long before = sent(line);
        waitUntil(3000, () -> sent(line) > before + 10);
    }

    @Test
    public void headersSdpFieldsInfoVadAndRtpStatReachThePeer() throws Exception {
        // uas-info.xml is expected to answer with an X-Peer header and an a=x-peer SDP line, as
        // the assertions below read back.
        Process p = sipp(5390, "-sf", new File("test-peers/sipp/uas-info.xml").getAbsolutePath());
        // Header, UUI and SDP field are set on line -1 before any call exists, and each set is
        // expected to succeed.
        assertTrue(stack.SetSIPHeader(-1, "X-Test: hello"));
        assertTrue(stack.SetUUI(-1, "1234", 0));
        assertTrue(stack.SetSDPField(-1, "a=x-custom:1", 1));
        assertTrue(stack.VAD().startsWith("VAD,line: "));
        assertTrue(stack.Call(-1, "sip:info@127.0.0.1:5390"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        assertEquals("sippy", stack.GetSIPHeader(-1, "X-Peer"));
        assertEquals("42", stack.GetSDPField(-1, "a=x-peer"));
        assertTrue(stack.GetSIPMessage(-1, 0, 1).startsWith("SIP/2.0 200 OK"));
        assertTrue(stack.GetSIPMessage(-1, 1, 0).startsWith("ACK "));
        assertTrue(stack.Info(-1, "5"));
        // the tone is heard on both sides (sipp echoes it back)
        waitUntil(10000, stack::IsSpeaking);
        waitUntil(10000, stack::HasCallInSpeaking);
        SIPNotification.VAD vad = new SIPNotification.VAD();
        String v = stack.VAD();
        // Split with limit 2, everything after the first comma stays one part, so Parse gets the
        // VAD tag and its body separately.
        vad.Parse(v, v.split(",", 2));
        assertTrue(vad.getLocalValid() && vad.getRemoteValid() && vad.getLocalMax() > 0);
        SIPNotification.RTPStat stat = new SIPNotification.RTPStat();
        String r = stack.RTPStat(-1);
        // Unlike the VAD string above, RTPStat is split on every comma.
        stat.Parse(r, r.split(","));
        assertTrue(stat.getSent() > 0 && stat.getRec() > 0 && stat.getQuality() > SIPNotification.RTPStat.QUALITY_NO);
        // ED-137 PTT rides in an RTP header extension; the echoed packets still play
        assertTrue(stack.ED137PTT(1, 0));
        long rec = stat.getRec();
        // Index 3 is the received count; more than 10 packets beyond the count taken before the
        // PTT change must arrive within 3 s.
        waitUntil(3000, () -> Long.parseLong(stack.RTPStat(-1).split(",")[3]) > rec + 10);
        assertTrue(stack.Hangup(-1));
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // After the local hangup the empty argument yields the last call's reason; in
        // callStateRules, with no call made, the same call gives "".
        assertEquals("User Hung Up", stack.GetDiscReasonText(""));
    }

    @Test
    public void confSendsTheMicrophoneToBothLines() throws Exception {
        Process a = sipp(5391, "-sn", "uas");
        Process b = sipp(5392, "-sn", "uas");
        assertTrue(stack.Call(-1, "sip:a@127.0.0.1:5391"));
        waitUntil(10000, () -> stack.GetCurrentConnectedCallCount() == 1);
        assertTrue(stack.Call(-1, "sip:b@127.0.0.1:5392"));
        waitUntil(10000, () -> stack.GetCurrentConnectedCallCount() == 2);
        // NextCallID("") gives the first call's ID and NextCallID of that gives the second; for
        // the last ID it returns "", as checked below, so exactly two calls are listed.
        int line1 = stack.CallIDToLine(stack.NextCallID(""));
        int line2 = stack.CallIDToLine(stack.NextCallID(stack.NextCallID("")));
        assertTrue(line1 > 0 && line2 > 0 && line1 != line2);
        assertEquals("", stack.NextCallID(stack.LineToCallID(line2)));
        // The second line is selected before Conf, and GetLine then reports it.
        assertTrue(stack.SetLine(line2));
        assertEquals(line2, stack.GetLine());
        assertTrue(stack.Conf(""));
        // one recorder sends to both; it goes on for the second line when the first ends
        sends(line1);
        sends(line2);
        // Once line1 hangs up, line2 must keep sending, because the one shared recorder outlives
        // the first call.
        assertTrue(stack.Hangup(line1));
        sends(line2);
        assertTrue(stack.Hangup(line2));
        assertTrue(a.waitFor(10, TimeUnit.SECONDS) && b.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, a.exitValue());
        assertEquals(0, b.exitValue());
    }

    private static String sdp(String payloads, String... lines) {
        // Builds a minimal SDP body with CRLF line ends and audio on port 4000: sdp("9 34") gives
        // "m=audio 4000 RTP/AVP 9 34\r\n" followed by an empty "\r\n" line, since no extra lines
        // are joined.
        return "v=0\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP " + payloads + "\r\n" + String.join("\r\n", lines) + "\r\n";
    }

    @Test
    public void sdpOfferAnswerTakesTheFirstCodecBothKnow() {
        DialogState phone = stack.GetPhone();
        // No call is placed: the endpoint is made by hand on the phone's call manager, which has
        // to be started first.
        assertTrue(phone.callManager.start());
        SipEndpoint ep = new SipEndpoint(0, phone, phone.callManager, "127.0.0.1", "alice", "", 0);
        ep.targetHost = "127.0.0.1";
        ep.targetPort = 5060;
        // a dynamic payload counts only by our number and its name
        assertTrue(ep.applySdp(sdp("96 18 0 101", "a=rtpmap:96 opus/48000/2", "a=rtpmap:101 telephone-event/8000"), true));
        assertEquals(18, ep.payloadType);
        assertEquals(101, ep.dtmfPayload);
        assertEquals(4000, ep.mediaPort);
        assertTrue(ep.applySdp(sdp("111 8", "a=rtpmap:111 opus/48000/2"), true));
        assertEquals(111, ep.payloadType);
        // Same number 111, but named speex/16000, so it no longer matches our opus, and the next
        // known payload, 8, is taken.
        assertTrue(ep.applySdp(sdp("111 8", "a=rtpmap:111 speex/16000"), true));
        assertEquals(8, ep.payloadType);
        // Neither 9 nor 34 is known, so the offer is refused.
        assertFalse(ep.applySdp(sdp("9 34"), true));
        // the answer names the chosen payload only; an offer puts the preferred one first
        assertTrue(ep.buildSdp(true).contains("RTP/AVP 8 101\r\n"));
        stack.GetCommonObjIfExists().preferredPayload = 8;
        // With preferredPayload set to 8, the offer lists 8 first, then 0, 3 and 18.
        assertTrue(ep.buildSdp(false).contains("RTP/AVP 8 0 3 18 "));
        // once connected an answer does not change the codec
        ep.state = 12;
        assertTrue(ep.applySdp(sdp("0"), false));
        assertEquals(8, ep.payloadType);
    }

    @Test
    public void callStateRules() {
        // Fixed state numbers and the names stateToString gives them.
        assertEquals("Calling", SipEngine.stateToString(7));
        assertEquals("Ringing", SipEngine.stateToString(8));
        assertEquals("InCall", SipEngine.stateToString(13));
        assertEquals("Finished", SipEngine.stateToString(16));
        // The text is taken from the quoted text field of the Q.850 reason.
        assertEquals("Normal call clearing", stack.GetDiscReasonText("Q.850;cause=16;text=\"Normal call clearing\""));
        assertEquals("", stack.GetDiscReasonText(""));
        assertEquals("Started", stack.GetGlobalStatus());
        // without a call: no line to select or measure, and no rating to ask for
        assertFalse(stack.SetLine(3));
        assertEquals(-1, stack.GetLine());
        assertEquals(-1, stack.IsEncrypted());
        assertEquals("", stack.RTPStat(-1));
        assertFalse(stack.Info(-1, "1"));
        assertFalse(stack.NeedRatingRequest());
        assertFalse(stack.ShouldResetBeforeCall());
        assertTrue(stack.SetIdle(false) && stack.IsIdle());
        // The device ID is expected to stay the same from one call to the next.
        assertEquals(stack.GetDeviceID(), stack.GetDeviceID());
    }
}
