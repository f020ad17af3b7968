package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.SipMessage;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Chat, contacts, lists and the NOTIFY reports through SipStack; kamailio on 127.0.0.1:5060 relays, a UDP socket plays bob.
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private SipStack stack;
    private DatagramSocket bob;
    /**
     * Appended to from the listener thread, so every read of it is made while holding its lock.
     */
    private final List<SIPNotification> seen = new ArrayList<>();

    @BeforeClass
    public static void startPeers() throws Exception {
        TestSupport.startPeers();
    }

    @After
    public void tearDown() {
        if (bob != null) bob.close();
        // stack is null when a test has already stopped it and cleared the field, or when the test
        // failed before starting it.
        if (stack != null) stack.Stop(true, false, 0);
    }

    private void startStack(String user, String password) throws Exception {
        startStack(user, password, "127.0.0.1:5060");
    }

    private void startStack(String user, String password, String server) throws Exception {
        stack = TestSupport.startStack(seen, "serveraddress", server, "username", user, "password", password);
        // Registration is awaited only with a password and the proxy's port: password-less stacks
        // are not waited on, and a stack pointed at bob's socket is registered by hand in its
        // test.
        if (password.length() > 0 && server.endsWith(":5060")) waitUntil(10000, stack::IsRegistered);
    }

    @SuppressWarnings("unchecked")
    private <T extends SIPNotification> T waitFor(Class<T> type, Predicate<T> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (seen) {
                // The first match in arrival order wins, so an earlier notification that also fits
                // the predicate is returned before a later one; the isInstance test comes before
                // each cast.
                for (SIPNotification n : seen) if (type.isInstance(n) && match.test((T) n)) return (T) n;
            }
            Thread.sleep(20);
        }
        // After ten seconds without a match the test fails and names the missing type.
        throw new AssertionError("no " + type.getSimpleName() + " notification");
    }

    // ---- bob: a bare UDP user agent

    private void send(String text, int port) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        bob.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    private SipMessage receive(String what) throws Exception {
        // 65535 bytes hold any UDP payload, so no message is cut short.
        byte[] buf = new byte[65535];
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                // bob's 200 ms socket timeout makes receive return often enough for the ten-second
                // deadline to be checked; timeouts are simply retried.
                bob.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            SipMessage m = SipMessage.parse(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
            // Responses are keyed as "code method", for example "200 REGISTER", and requests by
            // method alone, so "MESSAGE" never matches "200 MESSAGE". Any other datagram read
            // while waiting is thrown away, so each test reads messages in the order it expects
            // them.
            if (m != null && (m.statusCode > 0 ? Integer.toString(m.statusCode) + " " + m.method : m.method).startsWith(what)) return m;
        }
        throw new AssertionError("bob got no " + what);
    }

    private String request(String method, String uri, String callId, int cseq, String extra, String body) {
        int port = bob.getLocalPort();
        // The branch starts with the z9hG4bK cookie and ends with callId and cseq, so requests
        // that differ in either get distinct branches; rport asks for replies to the port the
        // datagram came from.
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + callId + cseq + ";rport\r\n"
                + "Max-Forwards: 70\r\nFrom: <sip:bob@127.0.0.1>;tag=bob1\r\nTo: <" + (method.equals("REGISTER") ? "sip:bob@127.0.0.1" : uri) + ">\r\n"
                + "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:bob@127.0.0.1:" + port + ">\r\n" + extra
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String response(SipMessage req, int code, String reason) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        // Only header lines that start with these exact names and a colon are copied; the To gets
        // the tag bob2 so a dialog forms, and the response carries no body.
        for (String h : req.headers) {
            if (h.startsWith("Via:") || h.startsWith("From:") || h.startsWith("Call-ID:") || h.startsWith("CSeq:")) sb.append(h).append("\r\n");
        }
        return sb.append("To: ").append(req.getHeader("To")).append(";tag=bob2\r\nContent-Length: 0\r\n\r\n").toString();
    }

    private void registerBob() throws Exception {
        bob = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        bob.setSoTimeout(200);
        // The first REGISTER is expected to be challenged with a 401; its realm and nonce feed the
        // digest.
        send(request("REGISTER", "sip:127.0.0.1", "reg-bob", 1, "Expires: 60\r\n", ""), 5060);
        SipMessage challenge = receive("401 REGISTER");
        String c = challenge.getHeader("WWW-Authenticate");
        String realm = SipMessage.getParam(c, "realm"), nonce = SipMessage.getParam(c, "nonce");
        // HA1 is md5("bob:realm:bob-pw"), then combined with the nonce, nc 00000001, cnonce "abc",
        // qop auth, the method and the URI; the same values must appear in the Authorization
        // header below.
        String resp = SipMessage.digestResponse(SipMessage.md5Hex("bob:" + realm + ":bob-pw"), nonce, "00000001", "abc", "auth", "REGISTER", "sip:127.0.0.1");
        String auth = "Authorization: Digest username=\"bob\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"sip:127.0.0.1\", response=\""
                + resp + "\", algorithm=MD5, qop=auth, nc=00000001, cnonce=\"abc\"\r\n";
        send(request("REGISTER", "sip:127.0.0.1", "reg-bob", 2, "Expires: 60\r\n" + auth, ""), 5060);
        receive("200 REGISTER");
    }

    private void unregisterBob() throws Exception {
        // Expires 0 removes bob's binding; no answer is awaited, since the socket closes in
        // tearDown.
        send(request("REGISTER", "sip:127.0.0.1", "reg-bob", 3, "Expires: 0\r\n", ""), 5060);
    }

    @Test
    public void chatGoesOutAndComesInThroughTheRegistrar() throws Exception {
        registerBob();
        try {
            startStack("alice", "alice-pw");
            // refused while chat is off
            SipEngine.chatSupport = 0;
            assertFalse(stack.SendChat(-1, "bob", "no"));
            SipEngine.chatSupport = 1;

            assertTrue(stack.SendChat(-1, "bob", "hello, bob"));
            SipMessage msg = receive("MESSAGE");
            assertEquals("hello, bob", msg.body);
            assertTrue(msg.getHeader("From").contains("sip:alice@"));
            // The MESSAGE came through the proxy, so the 200 goes back through it on port 5060.
            send(response(msg, 200, "OK"), 5060);
            SIPNotification.ChatReport report = waitFor(SIPNotification.ChatReport.class, r -> r.getPeer().equals("bob"));
            assertEquals(SIPNotification.ChatReport.STATUS_SENT, report.getStatus());
            // The report identifies the message by the MD5 of its text.
            assertEquals(SipMessage.md5Hex("hello, bob"), report.getMD5());

            // a chat to nobody registered fails with kamailio's 404
            assertTrue(stack.SendSMS(-1, "nobody", "hi"));
            assertEquals(SIPNotification.ChatReport.STATUS_FAILED, waitFor(SIPNotification.ChatReport.class, r -> r.getPeer().equals("nobody")).getStatus());

            assertTrue(stack.SendChatIsComposing(-1, "bob"));
            // The typing indication travels as a MESSAGE with the isComposing content type.
            assertTrue(receive("MESSAGE").getHeader("Content-Type").startsWith("application/im-iscomposing+xml"));

            // bob writes back; the stack answers 200 and reports CHAT (the comma sends it as base64)
            send(request("MESSAGE", "sip:alice@127.0.0.1", "chat-bob", 1, "Content-Type: text/plain\r\n", "hi alice, from bob"), 5060);
            assertEquals("hi alice, from bob", waitFor(SIPNotification.Chat.class, n -> n.getPeer().equals("bob")).getMsg());
            receive("200 MESSAGE");
            // the last message received by its method, its Call-ID and its status code
            assertTrue(stack.GetLastRecSIPMessage("MESSAGE").endsWith("\r\n\r\nhi alice, from bob"));
            assertEquals(stack.GetLastRecSIPMessage("MESSAGE"), stack.GetLastRecSIPMessage("chat-bob"));
            // The 404 is the one the proxy returned for "nobody" above.
            assertTrue(stack.GetLastRecSIPMessage("404").startsWith("SIP/2.0 404 "));
            send(request("MESSAGE", "sip:alice@127.0.0.1", "comp-bob", 1, "Content-Type: application/im-iscomposing+xml\r\n",
                    "<?xml version=\"1.0\"?><isComposing><state>active</state></isComposing>"), 5060);
            assertEquals("bob", waitFor(SIPNotification.ChatComposing.class, n -> n.getStatus() == SIPNotification.ChatComposing.STATUS_TYPING).getPeer());
        } finally {
            unregisterBob();
        }
    }

    // kamailio (presence_dialoginfo, presence_mwi, pua_dialoginfo) accepts the BLF and MWI subscriptions and notifies them
    @Test
    public void notifiesBecomePresenceBlfAndMwi() throws Exception {
        registerBob();
        startStack("carol", "carol-pw");
        // localPort is the stack's own SIP port; bob sends the NOTIFY there directly, without the
        // proxy.
        int port = stack.GetCommonObjIfExists().localPort;
        assertTrue(stack.CheckPresence("bob"));
        assertTrue(stack.CheckBLF("bob,dave"));
        assertTrue(stack.CheckVoicemail());
        assertTrue(stack.AddContact("bob,Bob,555,sip:bob@127.0.0.1,1"));
        // kamailio's own first NOTIFY (bob has published nothing) is taken first: a late one would overwrite bob's busy
        waitFor(SIPNotification.Presence.class, n -> n.getPeer().equals("bob"));

        send(request("NOTIFY", "sip:carol@127.0.0.1", "n1", 1, "Event: presence\r\nSubscription-State: active;expires=3600\r\nContent-Type: application/pidf+xml\r\n",
                "<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"sip:bob@127.0.0.1\">"
                        + "<tuple id=\"t1\"><status><basic>open</basic></status><note>On the phone</note></tuple><dm:person><rpid:activities><rpid:busy/></rpid:activities></dm:person></presence>"), port);
        receive("200 NOTIFY");
        // The rpid busy activity becomes the details "busy" and the status PRESENCE_BUSY, while
        // the basic element's "open" becomes the status text.
        SIPNotification.Presence p = waitFor(SIPNotification.Presence.class, n -> n.getPeer().equals("bob") && n.getDetails().equals("busy"));
        assertEquals(SIPNotification.Presence.PRESENCE_BUSY, p.getStatus());
        assertEquals("open", p.getStatusText());
        // GetContactPresence gives the same status as a decimal string.
        assertEquals(Integer.toString(SIPNotification.Presence.PRESENCE_BUSY), stack.GetContactPresence("bob"));

        // carol calls bob, whose phone rings: kamailio publishes bob's side of the dialog (RFC 4235's recipient) to carol's BLF
        assertTrue(stack.Call(-1, "bob"));
        SipMessage invite = receive("INVITE");
        send(response(invite, 180, "Ringing"), 5060);
        // The BLF is matched on the Call-ID of the INVITE bob received, so only the dialog created
        // by this call counts.
        SIPNotification.BLF blf = waitFor(SIPNotification.BLF.class, n -> n.getPeer().equals("bob") && n.getCallid().equals(invite.getHeader("Call-ID")));
        assertEquals(SIPNotification.BLF.DIR_IN, blf.getDirecton());
        // bob is busy after all: the dialog ends at kamailio (no early one is left for the next run's first NOTIFY)
        send(response(invite, 486, "Busy Here"), 5060);

        // a voicemail server's message summary for carol reaches her subscription
        send(request("PUBLISH", "sip:carol@127.0.0.1", "vm1", 1, "Event: message-summary\r\nExpires: 60\r\nContent-Type: application/simple-message-summary\r\n",
                "Messages-Waiting: yes\r\nMessage-Account: sip:*97@127.0.0.1\r\nVoice-Message: 2/8 (0/2)\r\n"), 5060);
        // The count is the first figure of Voice-Message, 2, and the voicemail number is the user
        // part of Message-Account, "*97".
        SIPNotification.MWI mwi = waitFor(SIPNotification.MWI.class, n -> n.getHasMessage());
        assertEquals(2, mwi.getCount());
        assertEquals("*97", mwi.getVMNumber());
        assertTrue(stack.DisableBLF("bob"));

        // push settings: kept, and carried by the next REGISTER
        assertEquals(0, stack.GetPushNotifications());
        assertTrue(stack.SetPushNotifications(-1, "token-1", "en", "app"));
        // The setting reaches the server asynchronously, so GetPushNotificationsEx(true) is polled
        // until it reports 13; once it does, GetPushNotifications gives 2.
        waitUntil(10000, () -> stack.GetPushNotificationsEx(true) == 13);
        assertEquals(2, stack.GetPushNotifications());
        // The token and the app name are both carried as parameters of the Contact used for
        // registering.
        assertTrue(stack.GetCommonObjIfExists().pushContactParams().contains(";pn-prid=token-1;pn-param=app"));
    }

    // bob's next NOTIFY whose body matches; each is answered
    private String notifyBody(Predicate<String> match) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            SipMessage n = receive("NOTIFY");
            // Every NOTIFY is answered before its body is checked, including ones that do not
            // match, so none is left unanswered at the server.
            send(response(n, 200, "OK"), 5060);
            if (match.test(n.body)) return n.body;
        }
        throw new AssertionError("bob got no such NOTIFY");
    }

    // kamailio's presence modules (kamailio-presence-modules, as test-peers/kamailio/kamailio.cfg loads them) answer a SUBSCRIBE to anyone
    @Test
    public void presenceGoesThroughThePresenceServer() throws Exception {
        startStack("alice", "alice-pw");
        bob = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        bob.setSoTimeout(200);
        // bob subscribes to alice's presence through the proxy without registering himself.
        send(request("SUBSCRIBE", "sip:alice@127.0.0.1", "sub-bob", 1, "Event: presence\r\nExpires: 60\r\n", ""), 5060);
        receive("200 SUBSCRIBE");
        // alice watches herself: the subscription's first NOTIFY, then the one her PUBLISH brings
        assertTrue(stack.CheckPresence("alice"));
        waitFor(SIPNotification.Presence.class, n -> n.getPeer().equals("alice"));
        // the second status changes the one publication (SIP-If-Match), so no document merges it with the first
        assertTrue(stack.SetPresenceStatus("busy"));
        assertTrue(stack.SetPresenceStatus("online"));
        SIPNotification.Presence p = waitFor(SIPNotification.Presence.class, n -> n.getDetails().equals("online"));
        assertEquals("alice", p.getPeer());
        assertEquals("open", p.getStatusText());
        assertEquals(SIPNotification.Presence.PRESENCE_ONLINE, p.getStatus());
        assertEquals("online", stack.GetPresenceStatus());
        // The NOTIFY that carries "online" must not also carry the earlier "busy", which shows the
        // status was replaced rather than merged.
        assertFalse(notifyBody(b -> b.contains("online")).contains("busy"));
        // the publication ends with the stack (Expires 0): the watcher is told it is gone
        stack.Stop(true, false, 0);
        // Cleared so tearDown does not stop the stack a second time.
        stack = null;
        notifyBody(b -> !b.contains("online") && !b.contains("busy"));
    }

    @Test
    public void contactsOutliveARestart() throws Exception {
        // An empty password means no registration is awaited; the contact calls work without one.
        startStack("alice", "");
        // Contacts are CRLF-separated, and each contact is a line of comma-separated fields.
        assertTrue(stack.SetContacts("bob,Bob,555,sip:bob@127.0.0.1,1\r\ncarol,Carol,,,2"));
        assertTrue(stack.AddContact("dave,Dave,777,,3"));
        assertTrue(stack.DelContact("carol"));
        assertTrue(stack.SetContactName("bob", "Bob Smith"));
        assertTrue(stack.SetContactStatus("bob", "vip"));
        assertFalse(stack.SetContactStatus("nobody", "x"));
        assertEquals("Bob Smith", stack.GetContactName("sip:bob@127.0.0.1"));
        stack.Stop(true, false, 0);

        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.Start());
        // Clearing the in-memory list makes GetContacts rebuild it from what was saved before the
        // restart.
        stack.GetCommonObjIfExists().contacts = null;
        // carol is gone, bob keeps his new name and dave follows him; the status "vip" is not part
        // of this text but is still kept, as the findContact check shows.
        assertEquals("bob,Bob Smith,555,sip:bob@127.0.0.1,1\r\ndave,Dave,777,,3\r\n", stack.GetContacts());
        assertEquals("777", stack.GetContactPhone("dave"));
        assertEquals("sip:bob@127.0.0.1", stack.GetContactSIP("bob"));
        assertEquals("1", stack.GetContactSpeedDial("bob"));
        assertEquals("vip", stack.GetCommonObjIfExists().findContact("bob").status);
        assertEquals("", stack.GetContact("carol"));
    }

    @Test
    public void whiteAndBlackListsDecideWhoGetsThrough() throws Exception {
        startStack("alice", "");
        SipEngine engine = stack.GetCommonObjIfExists();
        assertNotNull(engine);
        // Spaces are trimmed, the empty entry after the last comma is dropped, and the second
        // AddToBlacklist of bob adds no duplicate.
        assertTrue(stack.SetBlacklist(" bob , sip:carol@127.0.0.1,"));
        assertTrue(stack.AddToBlacklist("bob"));
        assertEquals("bob,sip:carol@127.0.0.1", stack.GetBlacklist());
        // A blacklisted SIP URI still matches inside a display name and tag, as in a From header.
        assertTrue(engine.isBlocked("\"Carol\" <sip:carol@127.0.0.1>;tag=1"));
        assertTrue(engine.isBlocked("bob"));
        assertFalse(engine.isBlocked("sip:dave@127.0.0.1"));
        // a whitelist with entries lets only them through
        assertTrue(stack.AddToWhitelist("sip:erin@127.0.0.1"));
        assertFalse(engine.isBlocked("erin"));
        // With one whitelist entry, anyone not on it is blocked, dave included, though he is not
        // blacklisted.
        assertTrue(engine.isBlocked("dave"));
        assertTrue(stack.SetWhitelist(""));
        assertEquals("", stack.GetWhitelist());
        // An empty whitelist stops restricting, and only the blacklist decides again.
        assertFalse(engine.isBlocked("dave"));
    }

    @Test
    public void ussdHasItsOwnReportAndLevelZeroChatsGoUnreported() throws Exception {
        registerBob();
        try {
            startStack("alice", "alice-pw");
            assertTrue(stack.SendUSSD(-1, "bob", "*100#"));
            SipMessage ussd = receive("MESSAGE");
            assertTrue(ussd.getHeader("Content-Type").startsWith("application/vnd.3gpp.ussd+xml"));
            send(response(ussd, 200, "OK"), 5060);
            // The USSD_SENT report carries the status line of the 200 received.
            assertEquals("200 OK", waitFor(SIPNotification.USSD.class, n -> n.getStatus() == SIPNotification.USSD.USSD_SENT).getText());
            send(request("MESSAGE", "sip:alice@127.0.0.1", "ussd-bob", 1, "Content-Type: application/vnd.3gpp.ussd+xml\r\n",
                    "<?xml version=\"1.0\"?><ussd-data><language>en</language><ussd-string>Balance: 5, thanks</ussd-string></ussd-data>"), 5060);
            // The text of ussd-string is reported as it stands; the comma inside it is kept.
            assertEquals("Balance: 5, thanks", waitFor(SIPNotification.USSD.class, n -> n.getStatus() == SIPNotification.USSD.USSD_RECEIVED).getText());

            // notificationlevel 0: sent without a CHATREPORT
            assertTrue(stack.SendChat(-1, "bob", "text/plain", "quiet", 0));
            send(response(receive("MESSAGE"), 200, "OK"), 5060);
            // The "loud" report is awaited before the checks below, so the "quiet" one had the
            // same time to arrive and must not be in the list.
            assertTrue(stack.SendChat(-1, "bob", "text/plain", "loud", 1));
            send(response(receive("MESSAGE"), 200, "OK"), 5060);
            waitFor(SIPNotification.ChatReport.class, r -> r.getMD5().equals(SipMessage.md5Hex("loud")));
            synchronized (seen) {
                // bob's USSD reply must not show up as a Chat notification.
                assertFalse(seen.stream().anyMatch(x -> x instanceof SIPNotification.Chat && ((SIPNotification.Chat) x).getPeer().equals("bob")));
                assertFalse(seen.stream().anyMatch(x -> x instanceof SIPNotification.ChatReport && ((SIPNotification.ChatReport) x).getMD5().equals(SipMessage.md5Hex("quiet"))));
            }
        } finally {
            unregisterBob();
        }
    }

    // bob's socket is the registrar here: it grants a 2 s subscription and the stack renews it in the dialog before it ends
    @Test
    public void subscriptionsAreRenewedBeforeTheyExpire() throws Exception {
        bob = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        bob.setSoTimeout(200);
        // The stack is pointed at bob's socket, so bob acts as registrar and answers REGISTER and
        // SUBSCRIBE himself.
        startStack("alice", "alice-pw", "127.0.0.1:" + bob.getLocalPort());
        SipEngine engine = stack.GetCommonObjIfExists();
        // The stack's port is known only after it has bound, so it is polled before bob sends to
        // it.
        waitUntil(5000, () -> engine.localPort > 0);
        int port = engine.localPort;
        send(response(receive("REGISTER"), 200, "OK"), port);
        assertTrue(stack.CheckPresence("bob"));
        SipMessage sub = receive("SUBSCRIBE");
        // An Expires header is put before Content-Length, granting only 2 seconds.
        send(response(sub, 200, "OK").replace("Content-Length:", "Expires: 2\r\nContent-Length:"), port);
        long granted = System.currentTimeMillis();
        SipMessage again = receive("SUBSCRIBE");
        // The renewal must arrive before the 2 seconds run out; it reuses the Call-ID and bob's To
        // tag and asks for 3600 seconds again.
        assertTrue(System.currentTimeMillis() - granted < 2000);
        assertEquals(sub.getHeader("Call-ID"), again.getHeader("Call-ID"));
        assertTrue(again.getHeader("To").contains("tag=bob2"));
        assertEquals("3600", again.getHeader("Expires"));
        // Unsubscribe ends it in its dialog, and nothing is left to end or renew
        assertTrue(stack.Unsubscribe());
        SipMessage end = receive("SUBSCRIBE");
        assertEquals("0", end.getHeader("Expires"));
        assertEquals(sub.getHeader("Call-ID"), end.getHeader("Call-ID"));
        // After the dialog has been ended, a second Unsubscribe finds nothing and returns false.
        assertFalse(stack.Unsubscribe());
    }
}
