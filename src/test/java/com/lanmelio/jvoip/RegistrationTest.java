package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.SipMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Registration against kamailio on 127.0.0.1:5060 (test-peers/start-peers.sh starts it; users alice, bob, carol).
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipStack stack;
    private final List<SIPNotification> seen = new ArrayList<>();

    @BeforeClass
    public static void startPeers() throws Exception {
        TestSupport.startPeers();
    }

    @After
    public void tearDown() {
        if (stack == null) return;
        SipEngine engine = stack.GetCommonObjIfExists();
        stack.Stop(true, false, 0);
        // the stop ends the SIP loop and closes its sockets
        assertFalse(engine.callManager.loop != null && engine.callManager.loop.isAlive());
        assertTrue(engine.udpSocket == null || engine.udpSocket.isClosed());
    }

    private void startStack(String server, String user, String password) {
        stack = TestSupport.startStack(seen, "serveraddress", server, "username", user, "password", password);
    }

    private boolean sawRegister(int status) {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Register && ((SIPNotification.Register) n).getStatus() == status) return true;
        }
        return false;
    }

    private boolean sawRegister(int status, String user) {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Register && ((SIPNotification.Register) n).getStatus() == status && ((SIPNotification.Register) n).getUser().startsWith(user + "@")) return true;
        }
        return false;
    }

    private boolean sawStatus(int status) {
        synchronized (seen) {
            for (SIPNotification n : seen) if (n instanceof SIPNotification.Status && ((SIPNotification.Status) n).getStatus() == status) return true;
        }
        return false;
    }

    @Test
    public void registersAndUnregistersThroughSipStack() throws Exception {
        startStack("127.0.0.1:5060", "alice", "alice-pw");
        // a secondary account registers beside the main one
        assertTrue(stack.AddAccount("127.0.0.1:5060,carol,carol-pw"));
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        assertEquals("sip:alice@127.0.0.1", stack.GetMySIPURI(false));
        assertEquals("<sip:alice@127.0.0.1:5060>", stack.GetMySIPURI(true));
        waitUntil(10000, () -> sawRegister(SIPNotification.Register.STATUS_SUCCESS, "carol"));
        assertEquals(1, stack.GetAccountRegState("carol", "127.0.0.1", "", ""));
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_REGISTER));
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_REGISTERED));
        waitUntil(5000, () -> sawRegister(SIPNotification.Register.STATUS_SUCCESS));
        assertEquals(SIPNotification.Status.REGISTER_STATE_YES, stack.IsRegisteredEx());
        assertEquals(1, stack.GetAccountRegState("alice", "", "", ""));
        assertEquals("", stack.GetRegFailReason(false));
        // without a call the status is the register line's, in its STATUS words
        assertEquals("Registered", stack.GetStatus(-1));

        assertTrue(stack.Unregister());
        waitUntil(10000, () -> sawRegister(SIPNotification.Register.STATUS_UNREGISTERED, "alice") && sawRegister(SIPNotification.Register.STATUS_UNREGISTERED, "carol"));
        assertFalse(stack.IsRegistered());
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_UNREGISTER));
        assertEquals(SIPNotification.Status.REGISTER_STATE_UNREGISTERED, stack.IsRegisteredEx());
        assertEquals("Unregistered", stack.GetStatus(-1));
    }

    @Test
    public void accountDetailFormsSetTheMainAndAddASecondary() throws Exception {
        startStack("", "", "");
        assertTrue(stack.SetAccount("bob", "bob-pw", "127.0.0.1:5060", "", "", "", 1, 0, 0));
        assertTrue(stack.AddAccount("carol", "carol-pw", "127.0.0.1:5060", "", "", "", 2, 0, false));
        assertEquals("bob@127.0.0.1:5060", stack.GetMainAccount());
        assertTrue(stack.Register());
        waitUntil(10000, () -> sawRegister(SIPNotification.Register.STATUS_SUCCESS, "bob") && sawRegister(SIPNotification.Register.STATUS_SUCCESS, "carol"));
    }

    @Test
    public void digestResponseMatchesRfc2617() {
        String ha1 = SipMessage.md5Hex("Mufasa:testrealm@host.com:Circle Of Life");
        assertEquals("6629fae49393a05397450978507c4ef1",
                SipMessage.digestResponse(ha1, "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b", "auth", "GET", "/dir/index.html"));
        String challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"";
        assertEquals("testrealm@host.com", SipMessage.getParam(challenge, "realm"));
        assertEquals("auth,auth-int", SipMessage.getParam(challenge, "qop"));
    }

    @Test
    public void parsesFoldedAndCompactHeaders() {
        SipMessage m = SipMessage.parse("SIP/2.0 401 Unauthorized\r\n"
                + "v: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKabc;rport=5070\r\n"
                + "f: <sip:alice@127.0.0.1>;tag=1\r\n"
                + "t: <sip:alice@127.0.0.1>;tag=2\r\n"
                + "i: abc@jvoip\r\n"
                + "CSeq: 2 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"127.0.0.1\",\r\n"
                + "\tnonce=\"xyz\", qop=\"auth\"\r\n"
                + "l: 0\r\n\r\n");
        assertEquals(401, m.statusCode);
        assertEquals("Unauthorized", m.reason);
        assertEquals("REGISTER", m.method);
        assertEquals("abc@jvoip", m.getHeader("Call-ID"));
        assertEquals("abc@jvoip", m.getHeader("i"));
        assertEquals("z9hG4bKabc", SipMessage.getParam(m.getHeader("Via"), "branch"));
        assertEquals("2", SipMessage.getParam(m.getHeader("To"), "tag"));
        assertEquals("xyz", SipMessage.getParam(m.getHeader("WWW-Authenticate"), "nonce"));
        assertEquals("auth", SipMessage.getParam(m.getHeader("WWW-Authenticate"), "qop"));

        m = SipMessage.parse("MESSAGE sip:bob@127.0.0.1 SIP/2.0\nc: text/plain\nSubject: a\n  b\nl: 5\n\nhello and more");
        assertEquals("MESSAGE", m.method);
        assertEquals("sip:bob@127.0.0.1", m.requestUri);
        assertEquals("text/plain", m.getHeader("Content-Type"));
        assertEquals("a b", m.getHeader("s"));
        assertEquals("hello", m.body);
        assertTrue(m.toString().contains("\r\nContent-Length: 5\r\n\r\nhello"));
        assertNull(SipMessage.parse("hello world"));
    }

    @Test
    public void wrongPasswordFailsWithTheServersReason() throws Exception {
        startStack("127.0.0.1:5060", "bob", "not-bobs");
        assertTrue(stack.Register());
        waitUntil(10000, () -> sawRegister(SIPNotification.Register.STATUS_FAILED));
        waitUntil(5000, () -> sawStatus(SIPNotification.Status.STATUS_REGISTERFAILED));
        // the start's own registration may still be under way: it fails alike
        waitUntil(10000, () -> stack.IsRegisteredEx() == SIPNotification.Status.REGISTER_STATE_FAILED);
        assertFalse(stack.IsRegistered());
        assertEquals("403 Wrong password", stack.GetRegFailReason(false));
    }

    @Test
    public void registersOverTcpAndWithHa1() throws Exception {
        // kamailio's least expiry: the refresh comes after half of it
        stack = TestSupport.startStack(seen, "serveraddress", "127.0.0.1:5060", "username", "bob", "password", "not-bobs", "registerinterval", "10");
        // the running stack's password fails first; the HA1 then takes its place on the line
        waitUntil(10000, () -> sawRegister(SIPNotification.Register.STATUS_FAILED));
        assertTrue(stack.SetParameter("transport", "1"));
        assertTrue(stack.SetCredentialsMD5("127.0.0.1:5060", "bob", SipMessage.md5Hex("bob:127.0.0.1:bob-pw"), "127.0.0.1"));
        assertTrue(stack.Register());
        waitUntil(10000, stack::IsRegistered);
        assertTrue(stack.GetCommonObjIfExists().tcpSocket.isConnected());
        waitUntil(8000, () -> {
            synchronized (seen) {
                return seen.stream().filter(n -> n instanceof SIPNotification.Register && ((SIPNotification.Register) n).getStatus() == 1).count() >= 2;
            }
        });
        assertTrue(stack.IsRegistered());
        assertTrue(stack.CapabilityRequest());
        assertTrue(stack.NATKeepAlive("127.0.0.1"));
    }

    @Test
    public void unreachableServerFailsInBoundedTime() throws Exception {
        // nothing listens on 5999: UDP gets no answer within the 10 s timeout, TCP is refused at once
        startStack("127.0.0.1:5999", "alice", "alice-pw");
        long start = System.currentTimeMillis();
        assertTrue(stack.Register());
        waitUntil(13000, () -> sawRegister(SIPNotification.Register.STATUS_FAILED));
        assertTrue(System.currentTimeMillis() - start < 13000);
        assertEquals("No response from server", stack.GetRegFailReason(false));

        assertTrue(stack.SetParameter("transport", "1"));
        assertFalse(stack.Register());
        assertEquals("Server address unreachable", stack.GetRegFailReason(false));
    }
}
