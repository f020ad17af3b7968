/*
 * Tests SipStack's local sound paths under Robolectric. Each test starts a stack whose
 * notifications are collected in seen, and counts the bytes that Robolectric's AudioTrack shadow
 * receives through a listener, which is added after start and removed before stop. The tests cover
 * WAV playback ending in a global PlayReady, looping resource playback, ring state, and audio
 * device and SCO routing.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Sounds on the phone itself, the ringtone, the audio device and Bluetooth SCO through SipStack; no peer is needed.
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private SipStack stack;
    /**
     * The notification callback adds to this list from the stack's threads while the test thread
     * reads it, so both sides lock on the list.
     */
    private final List<SIPNotification> seen = new ArrayList<>();
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Adds up the byte length of every buffer written to any AudioTrack during a test; 2000 16-bit
     * mono samples must total 4000.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> played.addAndGet(audioData.length);

    @Before
    public void setUp() {
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetNotificationListener(n -> {
            synchronized (seen) {
                seen.add(n);
            }
        }));
        assertTrue(stack.Start());
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        stack.Stop(true, false, 0);
    }

    @Test
    public void aSoundIsPlayedAndEndsWithPlayReady() throws Exception {
        // a quarter second of 8 kHz tone as a WAV in the work dir
        int n = 2000;
        // A 44-byte RIFF header and n 16-bit samples make 44 + 4000 = 4044 bytes, little-endian as
        // WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 4000 = 4036, the file length minus 8; fmt is 16 bytes: PCM 1, one
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits; data is 4000.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
        for (int k = 0; k < n; k++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * k / 8000)));
        Files.write(new File(stack.GetWorkdir(), "beep.wav").toPath(), b.array());

        // streaming stays refused without its licence
        assertFalse(stack.PlaySound(1, "beep.wav", false, true, -1));
        assertFalse(stack.StreamSoundBuff(2, -1, new byte[320], 320));
        assertFalse(stack.StreamSoundStream(2, -1, new java.io.ByteArrayInputStream(new byte[320])));

        // Only the fourth argument differs from the refused call above.
        assertTrue(stack.PlaySound(1, "beep.wav", false, false, -1));
        waitUntil(5000, () -> {
            synchronized (seen) {
                return seen.stream().anyMatch(x -> x instanceof SIPNotification.PlayReady && ((SIPNotification.PlayReady) x).getCallID().equals("global"));
            }
        });
        // Checked only after PlayReady, so by then the whole data chunk must have been written to
        // the track.
        assertEquals(2 * n, played.get());

        // a resource sound goes through a MediaPlayer
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Gives the shadow MediaPlayer a 500 ms duration for this resource URI so that it can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/7"), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(stack.PlaySound(1, 7, 1));
        assertNotNull(stack.GetPhone().mediaPlayer);
        assertTrue(stack.GetPhone().mediaPlayer.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(stack.GetPhone().mediaPlayer).getState());
    }

    @Test
    public void ringStartsAndStops() throws Exception {
        assertTrue(stack.StartRing(-1));
        // ringState is a static on AsyncTaskThread, so it is shared by every stack in the test
        // process.
        waitUntil(5000, () -> AsyncTaskThread.ringState == 1 && stack.GetPhone().ringing);
        assertTrue(stack.StopRing(-1));
        waitUntil(5000, () -> AsyncTaskThread.ringState == 0 && !stack.GetPhone().ringing && stack.GetPhone().ringtone == null);
        // stopped rings stay blocked a while
        assertTrue(stack.GetCommonObjIfExists().ringBlockedUntil > 0);
    }

    @Test
    public void audioDeviceAndBluetoothGoThroughTheAudioManager() throws Exception {
        assertTrue(stack.SetAudioDevice(-1, "usb mic"));
        assertEquals("usb mic", stack.GetAudioDevice(-1));

        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // SCO reports unavailable before it is started, and must report available once the
        // AudioManager shows it on.
        assertFalse(stack.CanBluetooth());
        stack.SetBluetooth(true);
        assertTrue(stack.IsBluetooth());
        // IsBluetooth changes at once, but the AudioManager's SCO state may follow later, so it is
        // polled with a bound.
        waitUntil(5000, am::isBluetoothScoOn);
        assertTrue(stack.CanBluetooth());
        stack.SetBluetooth(false);
        assertFalse(stack.IsBluetooth());
        waitUntil(5000, () -> !am.isBluetoothScoOn());
    }
}
