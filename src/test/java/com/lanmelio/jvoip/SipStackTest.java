/*
 * Drives a SipStack through its public calls under Robolectric. The tests cover engine start, stop
 * and replacement, parameter and account storage that survives a new instance, the notification
 * queue and listener, and the one-time log buffer. Each test gets a freshly initialised stack in
 * setUp, and tearDown stops whichever stack the field holds at the end.
 */
package com.lanmelio.jvoip;

import static com.lanmelio.jvoip.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipStackTest {
    private SipStack stack;

    @Before
    public void setUp() {
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        stack.Stop(true, false, 0);
    }

    @Test
    public void lifecycleStartsAndStops() throws Exception {
        assertTrue(stack.Start());
        assertFalse(stack.IsTerminated());
        assertTrue(stack.Test());
        assertEquals("ping", stack.TestEcho("ping"));
        assertTrue(stack.GetVersion().length() > 0);
        assertTrue(stack.GetWorkdir().endsWith("/"));
        // Kept in a local variable so the lambda in the wait below can poll its terminated flag.
        SipEngine engine = stack.GetCommonObjIfExists();

        // Just constructing a second SipStack ends the first one's engine: the wait and the
        // IsTerminated check pass while next is not yet initialised.
        SipStack next = new SipStack();
        waitUntil(5000, () -> engine.terminated);
        assertTrue(stack.IsTerminated());
        assertTrue(next.Init(RuntimeEnvironment.getApplication()));
        assertTrue(next.Stop());
        SipEngine nextEngine = next.GetCommonObjIfExists();
        waitUntil(5000, () -> nextEngine.terminated);
        assertTrue(next.IsTerminated());
    }

    @Test
    public void settingsAndAccountsPersist() {
        String hash = stack.GetConfigHash();
        assertTrue(stack.SetParameter("serveraddress", "pbx.example.com"));
        assertEquals("pbx.example.com", stack.GetParameter("serveraddress"));
        // The config hash differs once a single parameter has changed.
        assertNotEquals(hash, stack.GetConfigHash());
        assertTrue(stack.SetLineParameter(2, "codec", "pcmu", 0));
        assertEquals("pcmu", stack.GetLineParameter(2, "codec"));
        stack.SaveSettings();

        // Accounts are given as server,user,password, and the main account reads back as
        // user@server.
        assertTrue(stack.AddAccount("pbx.example.com,alice,pa"));
        assertTrue(stack.AddAccount("other.example.com,bob,pb"));
        assertTrue(stack.SetMainAccount("other.example.com,bob,pb"));
        assertEquals("bob@other.example.com", stack.GetMainAccount());
        assertTrue(stack.ListAccounts().contains("alice"));
        assertTrue(stack.DelAccount("pbx.example.com,alice,pa"));
        assertFalse(stack.ListAccounts().contains("alice"));

        SipStack again = new SipStack();
        assertTrue(again.Init(RuntimeEnvironment.getApplication()));
        // the main account is the global one
        assertEquals("other.example.com", again.GetParameter("serveraddress"));
        assertEquals("bob@other.example.com", again.GetMainAccount());
        again.ClearSettings();
        assertEquals("", again.GetParameter("serveraddress"));
        assertEquals("", again.ListAccounts());
        // Handing the new stack to the field lets tearDown stop it rather than the earlier one.
        stack = again;
    }

    @Test
    public void notificationsArePolledOnceOrHandedToTheListener() {
        SipEngine engine = stack.GetCommonObjIfExists();
        // notifyEvent injects a raw event line as the engine would. With no listener set, the line
        // waits in the queue.
        engine.notifyEvent(0, "LINE,3");
        engine.notifyEvent(0, "EVENT,EVENT,hello");
        SIPNotification first = stack.GetNotification();
        assertEquals(SIPNotification.NOTIFICATION_LINE, first.getNotificationType());
        // GetNotification took the first event, parsed. GetNotifications returns what remains as
        // raw text, and a second call gets nothing, so each event is read only once.
        assertEquals("EVENT,EVENT,hello", stack.GetNotifications().trim());
        assertEquals("", stack.GetNotifications());
        assertEquals(SIPNotification.NOTIFICATION_CDR, stack.ParseNotification("CDR,1,a,b,c,d,e,f,g,h,i,j,k,l").getNotificationType());
        // A line with an unknown tag parses to null.
        assertNull(stack.ParseNotification("NOSUCH,1"));

        List<SIPNotification> got = new ArrayList<>();
        // With a listener set, the event reaches it before notifyEvent returns, and nothing is
        // left for Poll.
        assertTrue(stack.SetNotificationListener(got::add));
        engine.notifyEvent(0, "LINE,4");
        assertEquals(1, got.size());
        assertEquals(SIPNotification.NOTIFICATION_LINE, got.get(0).getNotificationType());
        assertEquals("", stack.Poll());
    }

    @Test
    public void logsAreReadOnce() {
        assertEquals("", stack.GetLogs());
        assertTrue(stack.SetLogLevel(5));
        assertTrue(stack.AddLog("first entry"));
        assertTrue(stack.AddLog(1, "second entry"));
        String logs = stack.GetLogs();
        assertTrue(logs, logs.contains("first entry") && logs.contains("second entry"));
        // The first read drained the buffer, so the earlier entry is gone.
        assertFalse(stack.GetLogs().contains("first entry"));
    }
}
