package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// What the SipStack tests share: the stack started as an app starts it, bounded waits, a tone at the microphone.
final class TestSupport {
    private TestSupport() {
    }

    // Started with the parameters given (name, value, ...; as alice without), every notification collected in seen.
    static SipStack startStack(List<SIPNotification> seen, String... params) {
        SipStack stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetNotificationListener(n -> {
            synchronized (seen) {
                seen.add(n);
            }
        }));
        if (params.length < 1) params = new String[] {"username", "alice"};
        for (int i = 0; i + 1 < params.length; i += 2) assertTrue(stack.SetParameter(params[i], params[i + 1]));
        assertTrue(stack.Start());
        return stack;
    }

    // The test peers of test-peers/start-peers.sh (kamailio, the lo address), started once.
    static void startPeers() throws Exception {
        Process p = new ProcessBuilder("bash", "test-peers/start-peers.sh").inheritIO().start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    // The next notification of the type within 15 s; the others before it are passed over.
    static <T extends SIPNotification> T next(BlockingQueue<SIPNotification> notes, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            SIPNotification n = notes.poll(left, TimeUnit.MILLISECONDS);
            if (type.isInstance(n)) return type.cast(n);
        }
        throw new AssertionError("no " + type.getSimpleName() + " notification");
    }

    static void waitUntil(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    // Until a peer process has bound the port on this machine (UDP, or TCP listening), as /proc/net lists it.
    static void waitForPort(int port) throws InterruptedException {
        String local = String.format(":%04X ", port);
        waitUntil(10000, () -> {
            for (String table : new String[] {"udp", "udp6", "tcp", "tcp6"}) {
                try {
                    for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/" + table))) {
                        String[] f = line.trim().split("\\s+");
                        if ((f[1] + " ").endsWith(local) && (table.startsWith("udp") || f[3].equals("0A"))) return true;
                    }
                } catch (java.io.IOException e) {
                }
            }
            return false;
        });
    }

    // A 440 Hz tone into the microphone at the device's pace (Robolectric's own microphone hands out
    // silence as fast as it is read, which floods the call's peer); in bursts every other second is silent.
    static void feedTone(boolean bursts) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int n = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    int s = bursts && (n / record.getSampleRate()) % 2 != 0 ? 0 : (int) (8000 * Math.sin(2 * Math.PI * 440 * n / record.getSampleRate()));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                SipEngine.sleep(size * 1000L / 2 / record.getSampleRate());
                return size;
            }
        });
    }
}
