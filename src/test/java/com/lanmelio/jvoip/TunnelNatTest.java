package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import com.lanmelio.mizudroid.sipstack.QueuedPacket;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.TunnelChannel;
import com.lanmelio.mizudroid.sipstack.TunnelSender;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// The tunnel (stubs/tunnel_server.py relaying to kamailio on 127.0.0.1:5060), the NAT check
// (stubs/nat_server.py) and the DNS tasks; the stubs stand in for the provider's servers.
@RunWith(RobolectricTestRunner.class)
public class TunnelNatTest {
    private SipStack stack;
    private SipEngine engine;
    private Process stub;
    private Process proxy;
    private Process sipp;
    // the call test's sipp takes only the INVITE
    private boolean autoRegister = true;
    private final List<String> stubLines = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startPeers() throws Exception {
        TestSupport.startPeers();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        if (stack != null) stack.Stop(true, false, 0);
        if (sipp != null) {
            sipp.destroy();
            assertTrue(sipp.waitFor(5, TimeUnit.SECONDS));
        }
        for (Process p : new Process[] {stub, proxy}) {
            if (p == null) continue;
            p.destroy();
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        }
        SipEngine.scrambleLevel = 0;
        SipEngine.serverAddressChanged = false;
    }

    // Starts the stub on a free port; its output lines are collected until it ends.
    private int startStub(String script) throws Exception {
        stub = new ProcessBuilder("/usr/bin/python3", script, "0").redirectErrorStream(true).start();
        return readPort(stub);
    }

    private int readPort(Process p) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int port = Integer.parseInt(out.readLine().trim());
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) stubLines.add(line);
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return port;
    }

    private void startStack(String server, String transport) {
        if (stack == null) {
            stack = new SipStack();
            assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        }
        assertTrue(stack.SetParameter("serveraddress", server));
        assertTrue(stack.SetParameter("username", "alice"));
        assertTrue(stack.SetParameter("password", "alice-pw"));
        assertTrue(stack.SetParameter("transport", transport));
        engine = stack.GetCommonObjIfExists();
        engine.autoRegister = autoRegister;
        assertTrue(stack.Start());
    }

    private void registerThroughTunnel(String transport) throws Exception {
        int port = startStub("stubs/tunnel_server.py");
        startStack("127.0.0.1:" + port, transport);
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        waitUntil(5000, () -> stubLines.contains("SIP REGISTER sip:127.0.0.1:" + port + " SIP/2.0"));
        assertTrue(engine.tunnel.isReadyToSend() && engine.tunnelSender.isAlive());
        // the scrambled modes got the server's key from its key packet
        assertEquals(SipEngine.scrambleLevel >= 1, engine.tunnel.recvKey != 0);
        assertTrue(stack.Unregister());
        waitUntil(10000, () -> !stack.IsRegistered());
        java.net.Socket s = engine.tunnel.socket;
        stack.Stop(true, false, 0);
        stack = null;
        // the stop ends the tunnel and its sender
        assertTrue(s.isClosed());
        assertNull(engine.tunnelSender);
    }

    @Test
    public void registersThroughTheTunnelStub() throws Exception {
        registerThroughTunnel("5");
    }

    @Test
    public void scrambledModeSwapsKeysAndRegisters() throws Exception {
        SipEngine.scrambleLevel = 1;
        registerThroughTunnel("6");
    }

    // mode 7: TLS to the tests' https proxy, whose challenge (digest, then basic) is answered before it CONNECTs to the stub
    @Test
    public void modeSevenTunnelsThroughTheHttpsProxyAfterItsChallenge() throws Exception {
        for (String scheme : new String[] {"digest", "basic"}) {
            SipEngine.scrambleLevel = 1;
            proxy = new ProcessBuilder("/usr/bin/python3", "test-peers/https_proxy.py", scheme).redirectErrorStream(true).start();
            int proxyPort = readPort(proxy);
            stack = new SipStack();
            assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
            assertTrue(stack.SetSSLContext(TransportTest.trustingTestCert()));
            assertTrue(stack.SetParameter("httpproxy", "alice:proxy-pw@127.0.0.1:" + proxyPort));
            registerThroughTunnel("7");
            waitUntil(5000, () -> stubLines.toString().matches("(?s).*CONNECT 127\\.0\\.0\\.1:\\d+ HTTP/1\\.0 407.*CONNECT 127\\.0\\.0\\.1:\\d+ HTTP/1\\.0 200.*"));
            tearDown();
            stubLines.clear();
        }
    }

    @Test
    public void callCarriesRtpInsideTheTunnel() throws Exception {
        // a tone into the microphone; sipp (behind the stub, in place of kamailio) echoes the RTP
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) data[offset + i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
                SipEngine.sleep(size * 1000L / 2 / record.getSampleRate());
                return size;
            }
        });
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sn", "uas", "-p", "5092", "-rtp_echo")
                .directory(new java.io.File("target")).redirectErrorStream(true).redirectOutput(new java.io.File("target/sipp-tunneltest.log")).start();
        TestSupport.waitForPort(5092);
        stub = new ProcessBuilder("/usr/bin/python3", "stubs/tunnel_server.py", "0", "127.0.0.1:5092").redirectErrorStream(true).start();
        int port = readPort(stub);
        autoRegister = false;
        startStack("127.0.0.1:" + port, "5");
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5092"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        waitUntil(5000, () -> stubLines.contains("SIP INVITE sip:echo@127.0.0.1:5092 SIP/2.0"));
        // the echo comes back through the tunnel to the line's RTP reader
        waitUntil(10000, () -> engine.callManager.snapshot().stream().anyMatch(ep -> ep.rtpReceived > 10));
        // RTPSTAT,quality,sent,...: the packets sent inside the tunnel are counted
        waitUntil(5000, () -> stack.RTPStat(-1).matches("RTPSTAT,\\d+,[1-9]\\d*,.*"));
        assertTrue(stack.Hangup(-1));
        waitUntil(5000, () -> stack.IsInCall() == 0);
        stack.Stop(true, false, 0);
        stack = null;
        waitUntil(5000, () -> stubLines.stream().anyMatch(l -> l.matches("RTP [1-9]\\d* out [1-9]\\d* in")));
    }

    private static QueuedPacket packet(int type, String data, long age) {
        QueuedPacket p = new QueuedPacket();
        p.type = type;
        p.data = data.getBytes(StandardCharsets.US_ASCII);
        p.length = p.data.length;
        p.queuedTime = SipEngine.nowMillis() - age;
        return p;
    }

    // A server socket on 127.0.0.1 stands in for the tunnel server; the packets are queued before the
    // sender starts, so they make one batch. Returns what came through, up to the first SIP frame's end.
    private static String tunnelSenderWrites(boolean shutdownFirst, QueuedPacket... packets) throws Exception {
        SipEngine e = new SipEngine();
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            e.tunnel = new TunnelChannel(e);
            assertTrue(e.tunnel.connect("127.0.0.1", server.getLocalPort()));
            TunnelSender sender = new TunnelSender(e);
            try (java.net.Socket peer = server.accept()) {
                for (QueuedPacket p : packets) {
                    p.connection = e.tunnelConnection;
                    assertTrue(sender.enqueue(p));
                }
                if (shutdownFirst) sender.shutdown();
                sender.start();
                peer.setSoTimeout(5000);
                StringBuilder got = new StringBuilder();
                byte[] b = new byte[256];
                for (int n; got.indexOf("Da6A") < 0 && (n = peer.getInputStream().read(b)) > 0; ) got.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                return got.toString();
            } finally {
                sender.shutdown();
                sender.join(5000);
                e.tunnel.close();
                assertFalse(sender.isAlive());
            }
        }
    }

    // a stop with a packet still queued sends it before the sender ends
    @Test
    public void theTunnelSenderSendsWhatIsQueuedBeforeItEnds() throws Exception {
        assertTrue(tunnelSenderWrites(true, packet(1, "BYE", 0)).endsWith("BYEDa6A"));
    }

    // an rtp packet queued over 900 ms ago drops the rest of its batch's rtp, not the SIP behind it
    @Test
    public void aLateRtpPacketKeepsTheSipBehindIt() throws Exception {
        assertTrue(tunnelSenderWrites(false, packet(5, "RTP", 1000), packet(1, "BYE", 0)).endsWith("BYEDa6A"));
    }

    // the stunserver setting names the stub on the host; the check starts at start-up and ends done (natStatus 2)
    private void natCheckAt(String host) throws Exception {
        int port = startStub("stubs/nat_server.py");
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetParameter("stunserver", host + ":" + port));
        startStack("127.0.0.1:5060", "0");
        // the stub's lines are read by their own thread
        waitUntil(15000, () -> engine.natStatus == 2 && engine.natCheckThread == null && !stubLines.isEmpty());
    }

    // test-peers/start-peers.sh gives lo the routable address 203.0.113.7: the stub there sees the request come from it
    @Test
    public void natCheckReportsThisMachinesAddress() throws Exception {
        autoRegister = false;
        natCheckAt("203.0.113.7");
        assertEquals("REQ GG2 FROM 203.0.113.7:" + engine.boundPort, stubLines.get(0));
        assertEquals("203.0.113.7", engine.externAddr);
        assertEquals(engine.boundPort, engine.externPort);
        // the REGISTER's Contact carries it: kamailio's 200 OK lists the contact it bound
        assertTrue(stack.SetLogLevel(5));
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        StringBuilder logs = new StringBuilder();
        waitUntil(5000, () -> logs.append(stack.GetLogs()).indexOf("Contact: <sip:alice@203.0.113.7:" + engine.localPort + ">;expires=") >= 0);
        assertTrue(stack.Unregister());
        waitUntil(10000, () -> !stack.IsRegistered());
    }

    @Test
    public void natCheckAsksTheStubAndDropsItsLoopbackAnswer() throws Exception {
        natCheckAt("127.0.0.1");
        // every answer named 127.0.0.1, which the check drops, so it asked all five times and keeps no address
        waitUntil(5000, () -> stubLines.size() == 5);
        assertEquals("REQ GG2 FROM 127.0.0.1:" + engine.boundPort, stubLines.get(0));
        assertEquals("", engine.externAddr);
        assertEquals("", engine.publicAddr);
        assertEquals(0, engine.natMatch);
    }

    @Test
    public void dnsTasksFallBackToTheAddressAndSeeAChange() throws Exception {
        startStack("localhost:5060", "0");
        // localhost has no SRV record to ask for: SRV (7) and A (8) give its address
        new AsyncTaskThread(7, engine, "localhost", "");
        waitUntil(5000, () -> engine.srvLookupDone == 1);
        assertEquals("127.0.0.1", engine.lastSrvResult);
        new AsyncTaskThread(8, engine, "localhost", "forced");
        waitUntil(5000, () -> engine.aLookupDone == 1);
        assertEquals("127.0.0.1", engine.lastAResult);

        // task 45: the server in use moved from its cached address
        engine.dnsCache.put("localhost", "127.0.0.2");
        new AsyncTaskThread(45, engine, "localhost", "");
        waitUntil(5000, () -> engine.resolvedServers.contains("localhost,"));
        assertEquals("127.0.0.1", engine.cachedAddress("localhost"));
        assertTrue(SipEngine.serverAddressChanged);
        assertEquals(6, engine.restartMode);
        assertFalse(engine.isServerInUse("example.invalid", false));
    }
}
