package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.WebSocket;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// SIP over TLS (kamailio 127.0.0.1:5061) and WebSocket over TLS (wss 127.0.0.1:4443), trusting the
// self-signed certificate start-peers.sh makes; then WebSocket's framing rules.
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private SipStack stack;
    private Process sipp;
    private Process proxy;

    @BeforeClass
    public static void startPeers() throws Exception {
        TestSupport.startPeers();
    }

    @After
    public void tearDown() throws Exception {
        for (Process p : new Process[] {sipp, proxy}) {
            if (p == null) continue;
            p.destroy();
            p.waitFor();
        }
        // the outbound proxy is a static setting: the other tests go without it
        SipEngine.proxyAddress = "";
        if (stack == null) return;
        SipEngine engine = stack.GetCommonObjIfExists();
        Thread tls = engine.callManager.tls;
        stack.Stop(true, false, 0);
        // the stop ends the transport thread with its connection
        assertTrue(engine.callManager.tls == null);
        if (tls != null) tls.join(3000);
        assertFalse(tls != null && tls.isAlive());
    }

    static SSLContext trustingTestCert() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (FileInputStream in = new FileInputStream("/tmp/jvoip-tls/cert.pem")) {
            ks.setCertificateEntry("peer", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private void registerOver(String server, String transport) throws Exception {
        if (stack == null) {
            stack = new SipStack();
            assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        }
        assertTrue(stack.SetParameter("serveraddress", server));
        assertTrue(stack.SetParameter("proxyaddress", server));
        assertTrue(stack.SetParameter("username", "alice"));
        assertTrue(stack.SetParameter("password", "alice-pw"));
        assertTrue(stack.SetParameter("transport", transport));
        assertTrue(stack.SetSSLContext(trustingTestCert()));
        assertTrue(stack.Start());
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        assertTrue(stack.GetCommonObjIfExists().callManager.tls.isReady());
    }

    private void unregister() throws Exception {
        assertTrue(stack.Unregister());
        waitUntil(10000, () -> stack.IsRegisteredEx() == SIPNotification.Status.REGISTER_STATE_UNREGISTERED);
    }

    // a call through the registrar, which relays it to sipp's echo phone on UDP 5095
    private void callsEcho(String via) throws Exception {
        sipp = new ProcessBuilder("timeout", "30", "sipp", "-i", "127.0.0.1", "-m", "1", "-timeout", "25s", "-nostdin", "-sn", "uas", "-p", "5095", "-rtp_echo")
                .directory(new java.io.File("target")).redirectErrorStream(true).redirectOutput(new java.io.File("target/sipp-transporttest.log")).start();
        TestSupport.waitForPort(5095);
        assertTrue(stack.Call(-1, "sip:echo@127.0.0.1:5095"));
        waitUntil(10000, () -> stack.IsInCall() == 2);
        assertTrue(stack.GetLastSentInvite().contains("Via: SIP/2.0/" + via + " "));
        assertTrue(stack.Hangup(-1));
        waitUntil(5000, () -> stack.IsInCall() == 0);
        assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void registersAndCallsOverTls() throws Exception {
        registerOver("127.0.0.1:5061", "2");
        callsEcho("TLS");
        unregister();
    }

    @Test
    public void registersAndCallsOverWss() throws Exception {
        registerOver("127.0.0.1:4443", "4");
        assertEquals(2, stack.GetCommonObjIfExists().callManager.tls.webSocket.state);
        callsEcho("WSS");
        unregister();
    }

    // CONNECT through tinyproxy (test-peers/tinyproxy) on 127.0.0.1:8118 (named localhost), then TLS inside it
    @Test
    public void registersOverTlsThroughHttpProxy() throws Exception {
        java.io.File log = new java.io.File("target/tinyproxy-transporttest.log");
        proxy = new ProcessBuilder("timeout", "60", "tinyproxy", "-d", "-c", "test-peers/tinyproxy/tinyproxy.conf").redirectErrorStream(true).redirectOutput(log).start();
        TestSupport.waitForPort(8118);
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetParameter("httpproxy", "localhost:8118"));
        registerOver("127.0.0.1:5061", "2");
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("CONNECT 127.0.0.1:5061 "));
        // the TLS session, whose certificate is checked, is the server's, not the proxy's
        assertEquals("127.0.0.1", stack.GetCommonObjIfExists().callManager.tls.sslSocket.getSession().getPeerHost());
        unregister();
    }

    // a WSS server that takes the connection and never answers its handshake: the start's registration
    // waits in it, and IsRegistered answers at once meanwhile
    @Test
    public void isRegisteredAnswersWhileTheHandshakeHangs() throws Exception {
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            stack = new SipStack();
            assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
            assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:" + server.getLocalPort()));
            assertTrue(stack.SetParameter("username", "alice"));
            assertTrue(stack.SetParameter("password", "alice-pw"));
            assertTrue(stack.SetParameter("transport", "4"));
            assertTrue(stack.Start());
            try (java.net.Socket peer = server.accept()) {
                long start = System.currentTimeMillis();
                assertFalse(stack.IsRegistered());
                assertTrue(System.currentTimeMillis() - start < 1000);
            }
        }
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static WebSocket connectedClient() {
        WebSocket ws = new WebSocket(new SipEngine());
        ws.isServer = false;
        ws.opcodeType = 1;
        ws.setState(2, 0);
        ws.webSocketStatus = 1;
        return ws;
    }

    @Test
    public void websocketFramingRules() {
        // a client masks its frames: 7-bit length with the mask bit, the key, the masked payload
        WebSocket ws = connectedClient();
        byte[] buf = new byte[70000];
        System.arraycopy("SIP".getBytes(StandardCharsets.US_ASCII), 0, buf, 0, 3);
        assertEquals(9, ws.prepareSend(3, buf));
        assertArrayEquals(bytes(0x81, 0x83, 0x12, 0x34, 0x56, 0x78, 'S' ^ 0x12, 'I' ^ 0x34, 'P' ^ 0x56), java.util.Arrays.copyOf(buf, 9));

        // 126 and a 16-bit length from 126 bytes on; above 65535 nothing is sent
        assertEquals(300 + 8, ws.prepareSend(300, buf));
        assertArrayEquals(bytes(0x81, 0xFE, 0x01, 0x2C), java.util.Arrays.copyOf(buf, 4));
        assertEquals(0, ws.prepareSend(65536, buf));

        // an unmasked server frame of 200 bytes with a 16-bit length comes out whole
        ws = connectedClient();
        byte[] in = new byte[10350];
        in[0] = (byte) 0x81;
        in[1] = 126;
        in[2] = 0;
        in[3] = (byte) 200;
        for (int i = 0; i < 200; i++) in[4 + i] = (byte) ('a' + i % 26);
        assertEquals(200, ws.ParseReceived(204, in));
        assertEquals('a', in[0]);
        assertEquals('a' + 199 % 26, in[199]);

        // a 16-bit length cut after its first byte: the start is cached and the next read completes the frame
        ws = connectedClient();
        System.arraycopy(bytes(0x81, 126, 0), 0, in, 0, 3);
        assertEquals(0, ws.ParseReceived(3, in));
        in[0] = (byte) 200;
        for (int i = 0; i < 200; i++) in[1 + i] = (byte) ('a' + i % 26);
        assertEquals(200, ws.ParseReceived(201, in));
        assertEquals('a' + 199 % 26, in[199]);

        // three frames in one read: the rest is cached and read frame by frame by calls with no new bytes
        System.arraycopy(bytes(0x81, 2, 'h', 'i', 0x81, 3, 'y', 'o', 'u', 0x81, 2, 'o', 'k'), 0, in, 0, 13);
        assertEquals(2, ws.ParseReceived(13, in));
        assertEquals("hi", new String(in, 0, 2, StandardCharsets.US_ASCII));
        assertTrue(ws.hasCachedData);
        assertEquals(3, ws.ParseReceived(0, in));
        assertEquals("you", new String(in, 0, 3, StandardCharsets.US_ASCII));
        assertEquals(2, ws.ParseReceived(0, in));
        assertEquals("ok", new String(in, 0, 2, StandardCharsets.US_ASCII));
        assertFalse(ws.hasCachedData);

        // a 64-bit length: the high bit of its first byte is an error, a valid one is not supported
        assertEquals(-1, ws.getPayloadLength(10, bytes(0x81, 127, 0x80, 0, 0, 0, 0, 0, 0, 1)));
        assertEquals(0, ws.getPayloadLength(10, bytes(0x81, 127, 0, 0x80, 0, 0, 0, 0, 0, 1)));

        // a ping is answered by a whole masked pong frame
        assertEquals(0, ws.ParseReceived(2, bytes(0x89, 0)));
        assertTrue(ws.hasPendingReply);
        assertArrayEquals(bytes(0x8A, 0x80, 0, 0, 0, 0), ws.pendingReply.getBytes(StandardCharsets.ISO_8859_1));

        // a close is acknowledged with a whole close frame and ends the connection
        assertEquals(-2, ws.ParseReceived(2, bytes(0x88, 0)));
        assertArrayEquals(bytes(0x88, 0x80, 0, 0, 0, 0), ws.pendingReply.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(3, ws.state);

        // the server side answers the upgrade with the accept key of RFC 6455's example
        ws = new WebSocket(new SipEngine());
        String req = "GET /ws HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: foo,bar\r\nSec-WebSocket-Version: 13\r\n\r\n";
        byte[] r = req.getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, ws.ParseReceived(r.length, java.util.Arrays.copyOf(r, 10350)));
        assertTrue(ws.pendingReply.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        assertTrue(ws.pendingReply.contains("Sec-WebSocket-Protocol: foo\r\n"));
    }
}
