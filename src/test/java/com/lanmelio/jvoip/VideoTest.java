/*
 * Runs the video features against real ffmpeg, ffplay and sipp processes and a Robolectric
 * activity. Every test builds its own stack through startStack, which is handed the seen list for
 * notifications. The video helper searches that list under its lock, so waitUntil can poll for
 * notifications added while the call runs. The stack and sipp are kept in fields so tearDown stops
 * them even after a failed assertion. Fixed ports (5290, 5294, 5296 to 5298) tie the sipp
 * scenarios to the assertions, so two runs at once would collide on them.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.startStack;
import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.VideoInterface;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Video: the fragment path (VideoFragment's WebView) and the SIP path (ffmpeg/ffplay with sipp as the far phone).
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Set by each test and stopped in tearDown; null means there is nothing left to stop.
     */
    private SipStack stack;
    /**
     * The sipp process, if the test started one; tearDown destroys it.
     */
    private Process sipp;
    /**
     * Passed to startStack and read in video() under its own monitor.
     */
    private final List<SIPNotification> seen = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Ends whatever call or process a test left running, including one that failed partway.
        if (stack != null) stack.Stop(true, false, 0);
        if (sipp != null) {
            sipp.destroy();
            // Waiting after destroy lets sipp really exit, so the next test can bind the same
            // ports.
            sipp.waitFor();
        }
    }

    /**
     * Returns the earliest recorded Video notification with this start/stop flag and type, or
     * null. Later duplicates are never returned.
     */
    private SIPNotification.Video video(int startOrStop, int type) {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Video && ((SIPNotification.Video) n).getStartOrStop() == startOrStop && ((SIPNotification.Video) n).getType() == type) return (SIPNotification.Video) n;
        }
        return null;
    }

    // A second of test pattern for ffmpeg to send (SetVideoDevice loops a file).
    private static File testVideo() throws Exception {
        // A fresh temp directory per call keeps one run from picking up another run's file.
        File src = new File(Files.createTempDirectory("video").toFile(), "src.mp4");
        // lavfi testsrc draws a 160x120 pattern at 10 fps, and -t 1 keeps one second of it, so 10
        // frames. -y overwrites without asking, so ffmpeg never waits on input.
        Process make = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p", src.getPath()).start();
        // A non-zero exit fails the test here, not later as a missing video stream.
        assertEquals(0, make.waitFor());
        return src;
    }

    @Test
    public void sipVideoCallSendsFfmpegRtpFromAFileAndStopsItAtHangup() throws Exception {
        File src = testVideo();
        TestSupport.feedTone(false);
        // The test itself plays the far end's video port. sipp is given vport 5294 as a scenario
        // variable, and this socket on 5294 catches the RTP.
        try (DatagramSocket far = new DatagramSocket(5294)) {
            // Ten seconds bounds the receive, so a stream that never comes fails the test instead
            // of hanging it.
            far.setSoTimeout(10000);
            // timeout 30 kills sipp if it hangs, and -m 1 ends it after one call. -p and -mp fix
            // its SIP and media ports at 5290 and 5296.
            sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sf", new File("test-peers/sipp/uas-video.xml").getAbsolutePath(),
                    "-p", "5290", "-mp", "5296", "-set", "vport", "5294").redirectErrorStream(true).redirectOutput(new File("target/sipp-videotest.log")).start();
            // The stack must not dial before sipp listens on 5290.
            TestSupport.waitForPort(5290);
            stack = startStack(seen);
            // Set before Call, since the INVITE checked below must already offer video.
            assertTrue(stack.SetVideoDevice(src.getPath()));
            assertTrue(stack.Call(-1, "sip:video@127.0.0.1:5290", 1));
            waitUntil(10000, () -> stack.IsInCall() == 2);
            // The leading CRLF makes sure m=video starts a line of the SDP and does not sit inside
            // another line.
            assertTrue(stack.GetLastSentInvite().contains("\r\nm=video "));
            // Payload 96 must map to H264 at a 90 kHz clock, and its fmtp line with a
            // profile-level-id must follow directly.
            assertTrue(stack.GetLastSentInvite().contains("a=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id="));
            // ffmpeg's H.264 RTP (payload 96) reaches the far end's video port through the Transport
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // Only the first packet is inspected.
            far.receive(p);
            // Masking with 0xc0 keeps the two version bits; 0x80 there is RTP version 2.
            assertEquals(0x80, p.getData()[0] & 0xc0);
            // The low seven bits of byte 1 are the payload type, with the marker bit masked off.
            assertEquals(96, p.getData()[1] & 0x7f);
            waitUntil(5000, () -> video(SIPNotification.Video.VIDEO_START, 3) != null);
            // The notification carries the profile-level-id as a number. 0x42e01f is the id that
            // sdpVideoRules parses as baseline level 3.1.
            assertEquals(0x42e01f, video(SIPNotification.Video.VIDEO_START, 3).getProfilelevelid());
            // The reason field of the start notification carries the active endpoint's session id.
            assertEquals(stack.GetCommonObjIfExists().activeEndpoint.sessionId, video(SIPNotification.Video.VIDEO_START, 3).getReason());
            VideoInterface vi = stack.GetCommonObjIfExists().activeEndpoint.videoInterface;
            // The sending ffmpeg must already be running once the start notification has arrived.
            Process ffmpeg = vi.recordProcess;
            assertTrue(ffmpeg.isAlive());
            // ffplay may start after the start notification, so it is waited for.
            waitUntil(5000, () -> vi.process != null);
            Process ffplay = vi.process;

            assertTrue(stack.Hangup(-1));
            // Both child processes must exit within eight seconds of Hangup.
            waitUntil(8000, () -> !ffmpeg.isAlive() && !ffplay.isAlive());
            // the app hears that the sending and the showing stopped
            waitUntil(5000, () -> video(SIPNotification.Video.VIDEO_STOP, 3) != null && video(SIPNotification.Video.VIDEO_STOP, 2) != null);
            // sipp exits with 0 only when its one scenario call succeeded, so this checks the far
            // side as well.
            assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals(0, sipp.exitValue());
        }
    }

    @Test
    public void acceptVideoCallsTheCallerBackAndStopEndsTheVideoProcesses() throws Exception {
        File src = testVideo();
        TestSupport.feedTone(false);
        stack = startStack(seen);
        assertTrue(stack.SetVideoDevice(src.getPath()));
        // Port 9 on localhost is used because the assertions only compare the URL the WebView was
        // asked to load.
        assertTrue(stack.SetParameter("rtcserver", "http://127.0.0.1:9/webphone"));
        SipEngine engine = stack.GetCommonObjIfExists();
        assertTrue(engine.callManager.start());
        // Here sipp is the caller. -s alice sets the user it calls, and the target is the stack's
        // own local SIP port.
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sf", new File("test-peers/sipp/uac-video.xml").getAbsolutePath(),
                "-p", "5297", "-mp", "5298", "-s", "alice", "127.0.0.1:" + engine.localPort).redirectErrorStream(true).redirectOutput(new File("target/sipp-videotest-uac.log")).start();
        // The stack must report an incoming video call before any view exists.
        waitUntil(10000, stack::IsIncomingVideo);
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(act);
        // A generated id, since the fragment is attached by container id.
        frame.setId(android.view.View.generateViewId());
        act.setContentView(frame);
        // AcceptVideo posts its work to the main looper. idle() runs that work so the WebView
        // exists for the next line.
        assertTrue(stack.AcceptVideo(frame.getId(), act));
        shadowOf(Looper.getMainLooper()).idle();
        // The caller's address becomes the destination query, URL-encoded so that @ turns into
        // %40.
        assertEquals("http://127.0.0.1:9/webphone?destination=sipp%40127.0.0.1", shadowOf((android.webkit.WebView) frame.getChildAt(0)).getLastLoadedUrl());
        // the SIP call taken as well: its ffmpeg and ffplay are gone when Stop returns
        assertTrue(stack.Accept(-1));
        // The links are checked in order, so the lambda never reads through a null while the call
        // is still being set up.
        waitUntil(10000, () -> engine.activeEndpoint != null && engine.activeEndpoint.videoInterface != null && engine.activeEndpoint.videoInterface.recordProcess != null && engine.activeEndpoint.videoInterface.process != null);
        // Both processes are captured now because Stop tears down the endpoint that holds them.
        Process ffmpeg = engine.activeEndpoint.videoInterface.recordProcess;
        Process ffplay = engine.activeEndpoint.videoInterface.process;
        // isAlive is checked at once, with no waiting, so Stop itself must return only after both
        // processes are gone.
        assertTrue(stack.Stop(true, true, 0));
        assertFalse(ffmpeg.isAlive() || ffplay.isAlive());
        // the stop task ends before the next test's stack starts
        waitUntil(5000, () -> engine.terminated);
        // Already stopped, so tearDown must not stop it a second time.
        stack = null;
    }

    @Test
    public void videoCallAttachesTheFragmentAndRoutesApiCallsToItsWebView() throws Exception {
        stack = startStack(seen);
        assertTrue(stack.SetParameter("rtcserver", "http://127.0.0.1:9/webphone"));
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(act);
        frame.setId(android.view.View.generateViewId());
        act.setContentView(frame);
        // id 0 could never be removed again
        assertFalse(stack.VideoCall("bob@127.0.0.1", 0, act));
        assertTrue(stack.VideoCall("bob@127.0.0.1", frame.getId(), act));
        // Runs the fragment transaction posted by VideoCall, which adds the WebView to the frame.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's WebView is the frame's first and only child.
        android.webkit.WebView web = (android.webkit.WebView) frame.getChildAt(0);
        assertEquals("http://127.0.0.1:9/webphone?destination=bob%40127.0.0.1", shadowOf(web).getLastLoadedUrl());
        // Only the first two arguments reach the page; the third is not passed into the script
        // call.
        assertTrue(stack.MuteVideo(1, 1, 0));
        assertEquals("webphone_api.mutevideo(1,1)", shadowOf(web).getLastEvaluatedJavascript());
        // Numbers are passed to the script unquoted, as in setvideodisplaysize(1,320,240).
        assertTrue(stack.SetVideoDisplaySize(1, 320, 240));
        assertEquals("webphone_api.setvideodisplaysize(1,320,240)", shadowOf(web).getLastEvaluatedJavascript());
        // text goes to the script as a string
        assertTrue(stack.Transfer(1, "carol@127.0.0.1"));
        assertEquals("webphone_api.transfer(\"carol@127.0.0.1\")", shadowOf(web).getLastEvaluatedJavascript());
        // RemoveVideo also needs a looper pass before the frame is empty.
        assertTrue(stack.RemoveVideo());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, frame.getChildCount());
        // Once the fragment is gone, API calls return false until another VideoCall.
        assertFalse(stack.MuteVideo(1, 1, 0));
        // the app removes the fragment itself: OnVideoRemoved ends the routing
        assertTrue(stack.VideoCall("bob@127.0.0.1", frame.getId(), act));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stack.MuteVideo(1, 0, 0));
        // commitNow removes the fragment synchronously, so the next MuteVideo already sees that
        // routing has ended.
        act.getSupportFragmentManager().beginTransaction().remove(act.getSupportFragmentManager().findFragmentById(frame.getId())).commitNow();
        assertFalse(stack.MuteVideo(1, 0, 0));
    }

    // a direct preview (ffplay type 5) asked for on a line not yet in its call is marked failed, not left starting
    @Test
    public void aDirectPreviewOutsideACallIsMarkedFailed() throws Exception {
        stack = startStack(seen);
        SipEngine engine = stack.GetCommonObjIfExists();
        // An endpoint built here never enters a call, which is the case this test sets up.
        SipEndpoint ep = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        ep.getVideoInterface(1);
        AsyncTaskThread task = new AsyncTaskThread(engine, 32, ep.counter, 5, ep);
        // The test waits for state 7, then for the task thread to finish within five seconds.
        waitUntil(5000, () -> engine.directPreviewState == 7);
        task.join(5000);
        assertFalse(task.isAlive());
    }

    @Test
    public void sdpVideoRules() {
        stack = startStack(seen);
        SipEngine engine = stack.GetCommonObjIfExists();
        SipEndpoint ep = new SipEndpoint(0, stack.GetPhone(), engine.callManager, "127.0.0.1:5060", "alice", "", 0);
        // The VideoInterface reads its SDP from ep.request.body, which each block below replaces.
        VideoInterface vi = new VideoInterface(engine, ep, 1);
        // The audio section has its own b=AS:64, which must never be taken as the video bitrate.
        String audio = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\nb=AS:64\r\n";
        // max-br wins; else the video section's b=AS; max-fps, then max-fr, then a=framerate
        ep.request.body = audio + "m=video 4002 RTP/AVP 96\r\na=fmtp:96 profile-level-id=42e01f;max-br=300;max-fps=15;packetization-mode=0\r\nb=AS:500\r\n";
        // max-br=300 beats the video section's b=AS:500.
        assertEquals(300, vi.getBitrate(96, ep));
        assertEquals(15, vi.getMaxFramerate(96, ep));
        // The packetization mode is returned as the raw string "0".
        assertEquals("0", vi.getPacketizationMode(96, ep));
        // An fmtp profile-level-id is returned as written.
        assertEquals("42e01f", vi.getProfileLevelId(96, ep, true));
        ep.request.body = audio + "m=video 4002 RTP/AVP 96\r\na=fmtp:96 max-fr=20\r\nb=AS:500\r\na=framerate:12\r\n";
        // With no max-br, the video b=AS:500 is used, and max-fr=20 wins over a=framerate:12.
        assertEquals(500, vi.getBitrate(96, ep));
        assertEquals(20, vi.getMaxFramerate(96, ep));
        // A missing packetization-mode gives an empty string, not a default.
        assertEquals("", vi.getPacketizationMode(96, ep));
        ep.request.body = audio + "m=video 4002 RTP/AVP 96\r\na=framerate:12\r\na=quality:0\r\n";
        // With no max-br and no video b=AS the result is -1; the audio section's b=AS:64 is not
        // used.
        assertEquals(-1, vi.getBitrate(96, ep));
        assertEquals(12, vi.getMaxFramerate(96, ep));
        // A quality of 0 in the SDP yields quality level 6.
        assertEquals(6, vi.getQualityLevel(ep));
        // without an fmtp value the id comes from the quality level and the pixel format
        assertEquals("42c016", vi.getProfileLevelId(96, ep, true));
        // A valid six-digit id fills profileName, pixelFormat and levelName and returns true.
        assertTrue(vi.parseProfileLevelId("42e01f"));
        assertEquals("baseline", vi.profileName);
        assertEquals("yuv420p", vi.pixelFormat);
        assertEquals("3.1", vi.levelName);
        // After the parse, the generated id changes from 42c016 to 428016, so the parsed fields
        // feed later generation.
        assertEquals("428016", vi.getProfileLevelId(96, ep, true));
        ep.request.body = audio;
        // Even with no video section, an id is generated when the last argument is true; with
        // false the result is empty.
        assertEquals("4d0029", vi.getProfileLevelId(96, ep, true));
        assertEquals("", vi.getProfileLevelId(96, ep, false));
        // A four-digit id is rejected.
        assertFalse(vi.parseProfileLevelId("42e0"));
    }
}
