/*
 * Checks, for each notification kind, that a comma-separated event line from the SIP engine is
 * parsed into its typed SIPNotification subclass and printed back unchanged. Every case goes
 * through parse, which runs the subclass's Parse by reflection and asserts the round trip. The
 * test then reads the typed getters to pin which field lands where, how numeric or word codes
 * become constants or text, and how trailing fields are joined back with their commas. Values that
 * may hold commas are sent Base64-encoded through b64. One test changes the static
 * SipEngine.chatFieldLevel and restores it before asserting.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.Base64Util;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SIPNotificationTest {
    /**
     * Looks up the public Parse(String, String[]) on the runtime class, so each subclass's own
     * parser runs, and passes it the raw line and its comma split. String.split drops trailing
     * empty fields, so Parse can get fewer parts than the line has commas. The toString check
     * turns every case into a round trip: a field that is lost, reordered or re-encoded fails here
     * before any getter is read. Returning n typed as T lets callers use the subclass getters
     * directly.
     */
    private static <T extends SIPNotification> T parse(T n, String line) throws Exception {
        n.getClass().getMethod("Parse", String.class, String[].class).invoke(n, line, line.split(","));
        assertEquals(line, n.toString());
        return n;
    }

    /**
     * The _BASE64_ prefix marks a field as encoded. Base64 text has no commas, so a value such as
     * "Ivan, Jr" stays one field through the split, and the getters are expected to hand it back
     * decoded.
     */
    private static String b64(String s) {
        return "_BASE64_" + Base64Util.encode(s);
    }

    @Test
    public void statusLineRegisterPresenceBlf() throws Exception {
        // After the tag, a number and the status text, the fields are: peer, local name, endpoint
        // type, encoded display name, call ID in brackets, then online, registered, incall, mute,
        // hold, encrypted, video, group, four RTP counters, video hold, two video counters and the
        // server stats. The brackets around cid-9 are stripped by the getter, and the two trailing
        // fields come back joined as srv,stats.
        SIPNotification.Status s = parse(new SIPNotification.Status(), "STATUS,3,Ringing,alice,bob,1," + b64("Alice A")
                + ",[cid-9],0,6,2,3,4,1,5,grp,100,200,7,8,3,300,400,srv,stats");
        assertEquals(SIPNotification.NOTIFICATION_STATUS, s.getNotificationType());
        assertEquals(SIPNotification.Status.STATUS_CALL_RINGING, s.getStatus());
        assertEquals("alice", s.getPeer());
        assertEquals("bob", s.getLocalname());
        assertEquals(1, s.getEndpointType());
        assertEquals("Alice A", s.getPeerDisplayname());
        assertEquals("cid-9", s.getCallID());
        assertEquals(0, s.getOnline());
        assertEquals(6, s.getRegistered());
        assertEquals(2, s.getIncall());
        assertEquals(3, s.getMute());
        // The hold field holds 4 and the video hold field 3, and the getters turn these codes into
        // inactive and recvonly.
        assertEquals("inactive", s.getHoldText());
        assertEquals(1, s.getEncrypted());
        assertEquals(5, s.getVideo());
        assertEquals("grp", s.getGroup());
        assertEquals(100, s.getRtpsent());
        assertEquals(200, s.getRtprec());
        assertEquals(7, s.getRtploss());
        assertEquals(8, s.getRtplosspercent());
        assertEquals("recvonly", s.getVideoHoldText());
        assertEquals(300, s.getVideoRtpsent());
        assertEquals(400, s.getVideoRtprec());
        assertEquals("srv,stats", s.getServerstats());
        // Sets the field directly to a code that has no name, which the getter renders as other
        // followed by the number, here other9.
        s.video_hold = 9;
        assertEquals("other9", s.getVideoHoldText());

        // This line stops after the group and one CFROM: field. The absent RTP counter reads -1
        // and the server stats read empty, so the CFROM: entry is not taken as stats, and toString
        // still reproduces the short line.
        s = parse(new SIPNotification.Status(), "STATUS,1,Registered,,,0,,,1,2,0,0,0,0,0,grp,CFROM:x");
        assertEquals(SIPNotification.Status.STATUS_REGISTERED, s.getStatus());
        assertEquals(-1, s.getRtpsent());
        assertEquals("", s.getServerstats());

        assertEquals(4, parse(new SIPNotification.Line(), "LINE,4").getLine());

        // The fields are line, status code, status text, main flag, fcm, user, reason text and
        // reason code; the word false gives a false main flag.
        SIPNotification.Register r = parse(new SIPNotification.Register(), "REGISTER,2,1,Registered OK,false,2,alice@x,Forbidden,403");
        assertEquals(SIPNotification.NOTIFICATION_REGISTER, r.getNotificationType());
        assertEquals(2, r.getLine());
        assertEquals(1, r.getStatus());
        assertEquals("Registered OK", r.getText());
        assertFalse(r.getIsMain());
        assertEquals(2, r.getFcm());
        assertEquals("alice@x", r.getUser());
        assertEquals("Forbidden", r.getReason());
        assertEquals(403, r.getReasonCode());

        // The status text stays open while the dnd field yields PRESENCE_DND; the encoded display
        // name and the email follow.
        SIPNotification.Presence p = parse(new SIPNotification.Presence(), "PRESENCE,bob,open,dnd," + b64("Bob B") + ",bob@x");
        assertEquals(SIPNotification.NOTIFICATION_PRESENCE, p.getNotificationType());
        assertEquals(SIPNotification.Presence.PRESENCE_DND, p.getStatus());
        assertEquals("bob", p.getPeer());
        assertEquals("open", p.getStatusText());
        assertEquals("Bob B", p.getPeerDisplayname());
        assertEquals("bob@x", p.getEmail());

        // The dialog role initiator maps to DIR_OUT and the state confirmed to STATUS_CONFIRMED,
        // and the call ID comes last.
        SIPNotification.BLF b = parse(new SIPNotification.BLF(), "BLF,carol,initiator,confirmed,cid-7");
        assertEquals(SIPNotification.NOTIFICATION_BLF, b.getNotificationType());
        assertEquals("carol", b.getPeer());
        assertEquals(SIPNotification.BLF.DIR_OUT, b.getDirecton());
        assertEquals(SIPNotification.BLF.STATUS_CONFIRMED, b.getStatus());
        assertEquals("cid-7", b.getCallid());
    }

    /**
     * Covers kinds whose tail is free text: the fields after the fixed ones are rejoined with
     * their commas, so disk,low and some,text come back whole.
     */
    @Test
    public void textNotifications() throws Exception {
        SIPNotification.Popup pp = parse(new SIPNotification.Popup(), "POPUP,hello");
        assertEquals(SIPNotification.NOTIFICATION_POPUP, pp.getNotificationType());
        assertEquals("hello", pp.getText());

        SIPNotification.Event e = parse(new SIPNotification.Event(), "EVENT,WARNING,disk,low");
        assertEquals(SIPNotification.NOTIFICATION_EVENT, e.getNotificationType());
        assertEquals(SIPNotification.Event.TYPE_WARNING, e.getType());
        assertEquals("disk,low", e.getText());
        // plain is not a known event type, so the type text falls back to EVENT and the
        // unrecognised field stays at the start of the text.
        e = parse(new SIPNotification.Event(), "EVENT,plain,text");
        assertEquals("EVENT", e.getTypeText());
        assertEquals("plain,text", e.getText());

        SIPNotification.Log l = parse(new SIPNotification.Log(), "LOG,RTP,a,b");
        assertEquals(SIPNotification.NOTIFICATION_LOG, l.getNotificationType());
        assertEquals(SIPNotification.Log.TYPE_RTP, l.getType());
        assertEquals("a,b", l.getText());

        // The fields are result type, line and peer, then the text.
        SIPNotification.INFO i = parse(new SIPNotification.INFO(), "INFO,OK,5,dave,some,text");
        assertEquals(SIPNotification.NOTIFICATION_INFO, i.getNotificationType());
        assertEquals(SIPNotification.INFO.INFO_OK, i.getType());
        assertEquals(5, i.getLine());
        assertEquals("dave", i.getPeer());
        assertEquals("some,text", i.getText());

        // Status code 2 is USSD_RECEIVED, and the text after it keeps its comma.
        SIPNotification.USSD u = parse(new SIPNotification.USSD(), "USSD,6,2,balance,10");
        assertEquals(SIPNotification.NOTIFICATION_USSD, u.getNotificationType());
        assertEquals(6, u.getLine());
        assertEquals(SIPNotification.USSD.USSD_RECEIVED, u.getStatus());
        assertEquals("balance,10", u.getText());

        // The DTMF digit is kept as a string, so getMsg returns "5" rather than a number.
        SIPNotification.DTMF d = parse(new SIPNotification.DTMF(), "DTMF,7,5,cid-d");
        assertEquals(SIPNotification.NOTIFICATION_DTMF, d.getNotificationType());
        assertEquals(7, d.getLine());
        assertEquals("5", d.getMsg());
        assertEquals("cid-d", d.getCallID());

        // This kind parses and prints back like the others, yet its notification type is
        // NOTIFICATION_INVALID.
        SIPNotification.Anotification a = parse(new SIPNotification.Anotification(), "ANOTIFICATION,8,sf");
        assertEquals(SIPNotification.NOTIFICATION_INVALID, a.getNotificationType());
        assertEquals(8, a.getLine());
        assertEquals("sf", a.getSField());
    }

    @Test
    public void chatFamily() throws Exception {
        // The decoded payload carries prefixes: GROUP:team: sets the group, and MULTIPART:2/5:
        // sets part 2 of 5. What follows is the message, whose comma survives because it was
        // encoded.
        SIPNotification.Chat c = parse(new SIPNotification.Chat(), "CHAT,2,erin," + b64("GROUP:team:MULTIPART:2/5:hi, there"));
        assertEquals(SIPNotification.NOTIFICATION_CHAT, c.getNotificationType());
        assertEquals(2, c.getLine());
        assertEquals("erin", c.getPeer());
        assertEquals("team", c.getGroup());
        assertEquals(2, c.getMultipartCurrent());
        assertEquals(5, c.getMultipartTotal());
        assertEquals("hi, there", c.getMsg());
        // chatFieldLevel is static and so shared by every engine in the JVM. It is saved here and
        // put back in finally, even if the parse throws, so later tests keep the default layout.
        int level = SipEngine.chatFieldLevel;
        SipEngine.chatFieldLevel = 2;
        try {
            // At level 2 the line carries two more fields before the peer: a numeric ID, 41, and a
            // call ID.
            c = parse(new SIPNotification.Chat(), "CHAT,3,41,cid-c,frank,plain");
        } finally {
            SipEngine.chatFieldLevel = level;
        }
        assertEquals(41, c.getID());
        assertEquals("cid-c", c.getCallID());
        assertEquals("frank", c.getPeer());
        assertEquals("plain", c.getMsg());

        // The fields are line, peer, status code, status text, group, MD5 and message ID; code 2
        // gives STATUS_SENT.
        SIPNotification.ChatReport cr = parse(new SIPNotification.ChatReport(), "CHATREPORT,4,gina,2,sent,grp2,abc123,55");
        assertEquals(SIPNotification.NOTIFICATION_CHATREPORT, cr.getNotificationType());
        assertEquals(4, cr.getLine());
        assertEquals("gina", cr.getPeer());
        assertEquals(SIPNotification.ChatReport.STATUS_SENT, cr.getStatus());
        assertEquals("sent", cr.getStatusText());
        assertEquals("grp2", cr.getGroup());
        assertEquals("abc123", cr.getMD5());
        assertEquals(55, cr.getID());

        // Composing state 1 is reported as typing.
        SIPNotification.ChatComposing cc = parse(new SIPNotification.ChatComposing(), "CHATCOMPOSING,5,hank,1");
        assertEquals(SIPNotification.NOTIFICATION_CHATCOMPOSING, cc.getNotificationType());
        assertEquals(5, cc.getLine());
        assertEquals("hank", cc.getPeer());
        assertEquals("typing", cc.getStatusText());

        SIPNotification.NewContact n = parse(new SIPNotification.NewContact(), "NEWUSER,ivan," + b64("Ivan, Jr"));
        assertEquals(SIPNotification.NOTIFICATION_NEWUSER, n.getNotificationType());
        assertEquals("ivan", n.getUsername());
        assertEquals("Ivan, Jr", n.getDisplayname());
        // Without encoding, the comma splits the name into two fields. The last field takes the
        // rest of the line, so the name comes back as Ivan,Jr.
        assertEquals("Ivan,Jr", parse(new SIPNotification.NewContact(), "NEWUSER,ivan,Ivan,Jr").getDisplayname());

        // The peer list is a single field separated by semicolons, so it passes the comma split
        // intact.
        SIPNotification.Group g = parse(new SIPNotification.Group(), "GROUP,6,a;b");
        assertEquals(SIPNotification.NOTIFICATION_GROUP, g.getNotificationType());
        assertEquals(6, g.getLine());
        assertEquals("a;b", g.getPeers());
    }

    @Test
    public void callRecords() throws Exception {
        // The fields are line, peer, caller, called, peer address, connect time, duration,
        // disconnecting party, reason, call ID, endpoint type, reason code and display name. Party
        // 2 reads as remote and endpoint type 1 as out, and for this outgoing record the peer
        // username is the called field.
        SIPNotification.CDR cdr = parse(new SIPNotification.CDR(), "CDR,1,peer1,caller1,called1,10.0.0.1,1000,65,2,BYE,cid-x,1,200,Disp");
        assertEquals(SIPNotification.NOTIFICATION_CDR, cdr.getNotificationType());
        assertEquals(1, cdr.getLine());
        assertEquals("peer1", cdr.getPeer());
        assertEquals("caller1", cdr.getCaller());
        assertEquals("called1", cdr.getCalled());
        assertEquals("10.0.0.1", cdr.getPeerAddress());
        assertEquals(1000, cdr.getConnectTime());
        assertEquals(65, cdr.getDuration());
        assertEquals("remote", cdr.getDiscPartyText());
        assertEquals("BYE", cdr.getDiscReason());
        assertEquals("cid-x", cdr.getCallID());
        assertEquals("out", cdr.getEndpointTypeText());
        assertEquals(200, cdr.getReasonCode());
        assertEquals("Disp", cdr.getPeerDisplayname());
        assertEquals("called1", cdr.getPeerUsername());

        // Status 3 reads as saved and type 2 as ftp. The SIPREC field sets the source constant
        // ahead of the call ID.
        SIPNotification.Vrec v = parse(new SIPNotification.Vrec(), "VREC,2,3,2,/rec/a.wav,done,SIPREC,cid-v");
        assertEquals(SIPNotification.NOTIFICATION_VREC, v.getNotificationType());
        assertEquals(2, v.getLine());
        assertEquals("saved", v.getStatusText());
        assertEquals("ftp", v.getTypeText());
        assertEquals("/rec/a.wav", v.getPath());
        assertEquals("done", v.getReason());
        assertEquals(SIPNotification.Vrec.SOURCE_SIPREC, v.getSource());
        assertEquals("cid-v", v.getCallID());

        SIPNotification.PlayReady pr = parse(new SIPNotification.PlayReady(), "PLAYREADY,3,cid-p");
        assertEquals(SIPNotification.NOTIFICATION_PLAYREADY, pr.getNotificationType());
        assertEquals(3, pr.getLine());
        assertEquals("cid-p", pr.getCallID());

        // After line, session ID and call ID come two participant groups of SIP session ID, user
        // ID, AOR and name, then the codec and the update flag true.
        SIPNotification.SRS srs = parse(new SIPNotification.SRS(), "SRS,4,sess,cid-s,s1,u1,aor1,n1,s2,u2,aor2,n2,PCMU,true");
        assertEquals(SIPNotification.NOTIFICATION_SRS, srs.getNotificationType());
        assertEquals(4, srs.getLine());
        assertEquals("sess", srs.getSessionID());
        assertEquals("cid-s", srs.getCallID());
        assertEquals("u1", srs.getUserID1());
        assertEquals("aor2", srs.getAOR2());
        assertEquals("PCMU", srs.getCodec());
        assertTrue(srs.getIsUpdate());

        // Change code 1 reads as main; the account URI and the display name follow.
        SIPNotification.Account ac = parse(new SIPNotification.Account(), "ACCOUNT,5,1,sip:a@b,Main");
        assertEquals(SIPNotification.NOTIFICATION_ACCOUNT, ac.getNotificationType());
        assertEquals(5, ac.getLine());
        assertEquals("main", ac.getChangeText());
        assertEquals("sip:a@b", ac.getAccount());
        assertEquals("Main", ac.getDisplay());

        // Block type 1 is TYPE_BLACKLIST, and the rest of the line, comma included, is the
        // message.
        SIPNotification.Block bl = parse(new SIPNotification.Block(), "BLOCK,1,spam,call");
        assertEquals(SIPNotification.NOTIFICATION_BLOCK, bl.getNotificationType());
        assertEquals(SIPNotification.Block.TYPE_BLACKLIST, bl.getType());
        assertEquals("spam,call", bl.getMessage());

        // The address keeps its port colon, and the message takes the rest of the line with its
        // comma.
        SIPNotification.SIP sip = parse(new SIPNotification.SIP(), "SIP,in,1.2.3.4:5060,INVITE x,y");
        assertEquals(SIPNotification.NOTIFICATION_SIP, sip.getNotificationType());
        assertEquals(SIPNotification.SIP.DIRECTION_IN, sip.getDirection());
        assertEquals("1.2.3.4:5060", sip.getAddress());
        assertEquals("INVITE x,y", sip.getMessage());
    }

    @Test
    public void mediaStats() throws Exception {
        // VAD sends all its values as one field of space-separated key: value pairs, so the comma
        // split leaves it whole.
        String params = "line: 2 local_vad: true local_avg: 11 local_max: 22 local_speaking: yes"
                + " remote_vad: false remote_avg: 33 remote_max: 44 remote_speaking: 1";
        SIPNotification.VAD vad = parse(new SIPNotification.VAD(), "VAD," + params);
        assertEquals(SIPNotification.NOTIFICATION_VAD, vad.getNotificationType());
        // getParameters returns the pairs with one trailing space added, while toString still
        // gives the line as received. For the flags, yes, 1 and true each read as true, and false
        // reads as false.
        assertEquals(params + " ", vad.getParameters());
        assertEquals(2, vad.getLine());
        assertTrue(vad.getLocalValid());
        assertEquals(11, vad.getLocalAvg());
        assertEquals(22, vad.getLocalMax());
        assertTrue(vad.getLocalSpeaking());
        assertFalse(vad.getRemoteValid());
        assertEquals(33, vad.getRemoteAvg());
        assertEquals(44, vad.getRemoteMax());
        assertTrue(vad.getRemoteSpeaking());

        // The fields are line and profile, then the extension text with its comma.
        SIPNotification.RTPE re = parse(new SIPNotification.RTPE(), "RTPE,3,2,ext,a");
        assertEquals(SIPNotification.NOTIFICATION_RTPE, re.getNotificationType());
        assertEquals(3, re.getLine());
        assertEquals(2, re.getProfile());
        assertEquals("ext,a", re.getExtension());

        // After the line, type 3 reads as PRIORITY. Then 1 and 0 read as the first two flags, 77
        // as the ID and yes as the third flag, and the rest is the extension.
        SIPNotification.RTPT rt = parse(new SIPNotification.RTPT(), "RTPT,4,3,1,77,0,yes,e1,e2");
        assertEquals(SIPNotification.NOTIFICATION_RTPT, rt.getNotificationType());
        assertEquals(4, rt.getLine());
        assertEquals("PRIORITY", rt.getTypeText());
        assertTrue(rt.getSQU());
        assertEquals(77, rt.getID());
        assertFalse(rt.getSCT());
        assertTrue(rt.getVF());
        assertEquals("e1,e2", rt.getExtension());

        // The counters come in the order sent, received, issues and loss.
        SIPNotification.RTPStat st = parse(new SIPNotification.RTPStat(), "RTPSTAT,4,1001,1002,1003,1004");
        assertEquals(SIPNotification.NOTIFICATION_RTPSTAT, st.getNotificationType());
        assertEquals("good", st.getQualityText());
        assertEquals(1001, st.getSent());
        assertEquals(1002, st.getRec());
        assertEquals(1003, st.getIssues());
        assertEquals(1004, st.getLoss());

        // The fields are START or STOP, type code 3 (record), line, reason, IP, port, codec and
        // payload type. Then come numeric settings, width and height, further codec settings, the
        // crypto suite, the local and remote keys, the device and the fmtp.
        SIPNotification.Video vi = parse(new SIPNotification.Video(), "VIDEO,START,3,2,reason,10.0.0.2,5004,H264,96,7,500,800,25,30,"
                + "640,480,42,baseline,yuv420p,3.1,pm1,sprop1,AES_CM,key1,rkey1,cam0,fmtp1");
        assertEquals(SIPNotification.NOTIFICATION_VIDEO, vi.getNotificationType());
        assertEquals(SIPNotification.Video.VIDEO_START, vi.getStartOrStop());
        assertEquals("record", vi.getTypeText());
        assertEquals(2, vi.getLine());
        assertEquals("10.0.0.2", vi.getIp());
        assertEquals(5004, vi.getPort());
        assertEquals(96, vi.getPayload());
        assertEquals(640, vi.getWidth());
        assertEquals(480, vi.getHeight());
        assertEquals("key1", vi.getSrtpKey());
        assertEquals("rkey1", vi.getSrtpRemoteKey());
        assertEquals("cam0", vi.getDevice());
        assertEquals("fmtp1", vi.getFmtp());
    }

    @Test
    public void serverAndApiAnswers() throws Exception {
        // Credit, rating and server contacts keep everything after the tag as one text, commas
        // included.
        SIPNotification.Credit cr = parse(new SIPNotification.Credit(), "CREDIT,12.5,EUR");
        assertEquals(SIPNotification.NOTIFICATION_CREDIT, cr.getNotificationType());
        assertEquals("12.5,EUR", cr.getText());
        SIPNotification.Rating ra = parse(new SIPNotification.Rating(), "RATING,0.02,USD/min");
        assertEquals(SIPNotification.NOTIFICATION_RATING, ra.getNotificationType());
        assertEquals("0.02,USD/min", ra.getText());
        SIPNotification.ServerContacts sc = parse(new SIPNotification.ServerContacts(), "SERVERCONTACTS,a,b");
        assertEquals(SIPNotification.NOTIFICATION_SERVERCONTACTS, sc.getNotificationType());
        assertEquals("a,b", sc.getText());

        // The fields are the waiting flag, voicemail number, recipient and count, then the message
        // text with its comma.
        SIPNotification.MWI m = parse(new SIPNotification.MWI(), "MWI,true,*97,alice,3,2 new,1 old");
        assertEquals(SIPNotification.NOTIFICATION_MWI, m.getNotificationType());
        assertTrue(m.getHasMessage());
        assertEquals("*97", m.getVMNumber());
        assertEquals("alice", m.getTo());
        assertEquals(3, m.getCount());
        assertEquals("2 new,1 old", m.getMessage());

        // The whole answer stays as text, while the RESULT: and REQUEST: values are picked out of
        // it without the separating comma and space or the closing EOFANSWER field.
        SIPNotification.Answer an = parse(new SIPNotification.Answer(), "ANSWER,RESULT:ok 1, REQUEST:http://127.0.0.1/q,EOFANSWER");
        assertEquals(SIPNotification.NOTIFICATION_ANSWER, an.getNotificationType());
        assertEquals("RESULT:ok 1, REQUEST:http://127.0.0.1/q,EOFANSWER", an.getText());
        assertEquals("http://127.0.0.1/q", an.getRequest());
        assertEquals("ok 1", an.getResult());

        // License code 5 reads as accepted.
        SIPNotification.LicKey lk = parse(new SIPNotification.LicKey(), "LICKEY,5");
        assertEquals(SIPNotification.NOTIFICATION_LICKEY, lk.getNotificationType());
        assertEquals("accepted", lk.getStatusText());

        // The fields are request ID and function name, then the result text with its comma.
        SIPNotification.APIResult ar = parse(new SIPNotification.APIResult(), "APIRESULT,9,API_Call,ok,done");
        assertEquals(SIPNotification.NOTIFICATION_APIRESULT, ar.getNotificationType());
        assertEquals(9, ar.getId());
        assertEquals("API_Call", ar.getFunction());
        assertEquals("ok,done", ar.getResult());

        // START is given the name sip and STOP the code 1, and both resolve to sip.
        SIPNotification.Start start = parse(new SIPNotification.Start(), "START,sip");
        assertEquals(SIPNotification.NOTIFICATION_START, start.getNotificationType());
        assertEquals(SIPNotification.Start.START_SIP, start.getWhat());
        SIPNotification.Stop stop = parse(new SIPNotification.Stop(), "STOP,1");
        assertEquals(SIPNotification.NOTIFICATION_STOP, stop.getNotificationType());
        assertEquals("sip", stop.getWhatText());
        SIPNotification.ShouldReset sr = parse(new SIPNotification.ShouldReset(), "SHOULDRESET,netchange");
        assertEquals(SIPNotification.NOTIFICATION_SHOULDRESET, sr.getNotificationType());
        assertEquals("netchange", sr.getReason());
    }
}
