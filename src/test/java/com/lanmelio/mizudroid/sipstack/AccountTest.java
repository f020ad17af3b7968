/*
 * Checks account strings in URI, comma-list and bare-user form, their serialization round trip,
 * which user signs a digest answer, and the AccountManager's list. setUp clears SipEngine.instance
 * before getInstance, so each test gets a new engine bound to the Robolectric application. The
 * load helper fails the test with the input text as its message when loadFromString rejects that
 * text.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SipEngine engine;

    @Before
    public void setUp() {
        // Resetting the singleton keeps settings from an earlier test out of this one.
        SipEngine.instance = null;
        engine = SipEngine.getInstance();
        engine.context = RuntimeEnvironment.getApplication();
    }

    private SipAccount load(String text) {
        SipAccount acc = new SipAccount(engine);
        assertTrue(text, acc.loadFromString(text));
        return acc;
    }

    @Test
    public void accountStringsParseInEachForm() {
        // The sips scheme with port 5061 gives transport 2, and user:password@host splits into
        // user, password and server.
        SipAccount uri = load("\"Bob Smith\" <sips:bob:secret@pbx.example.com:5061>");
        assertEquals("Bob Smith", uri.displayName);
        assertEquals("bob", uri.user);
        assertEquals("secret", uri.password);
        assertEquals("pbx.example.com:5061", uri.server);
        assertEquals(2, uri.transport);

        // Fields as asserted: server, user, password, expiry, proxy, realm, auth user, display
        // name, transport, an empty field, then fcm and enabled. The [MAIN] prefix gives priority
        // 1, and tcp gives transport 1.
        SipAccount list = load("[MAIN]pbx.example.com,bob,pw,300,proxy.example.com,office,authbob,Bob,tcp,,true,false");
        assertEquals("pbx.example.com", list.server);
        assertEquals("pw", list.password);
        assertEquals(300, list.expiry);
        assertEquals("proxy.example.com", list.proxy);
        assertEquals("office", list.realm);
        assertEquals("authbob", list.authUser);
        assertEquals(1, list.transport);
        assertEquals(1, list.priority);
        assertTrue(list.fcm);
        assertFalse(list.enabled);

        // Once a default server address is set, a bare user name gets its server from that setting
        // through getServer.
        engine.setSetting("serveraddress", "pbx.example.com", 0, false, true);
        SipAccount bare = load("bob");
        assertEquals("bob", bare.user);
        assertEquals("pbx.example.com", bare.getServer());
        // An account string with the [DISABLED] prefix makes loading fail.
        assertFalse(new SipAccount(engine).loadFromString("[DISABLED]pbx.example.com,bob,pw"));
    }

    @Test
    public void theAuthUserSignsTheRegisterOfAnAccountThatNamesOne() {
        SipAccount acc = load("pbx.example.com,bob,pw,300,,,authbob,Bob,udp,,false,true");
        SipEndpoint ep = new SipEndpoint(4, null, null, "pbx.example.com", "", "", 2);
        // setToEp returns the endpoint it was given, now filled from the account.
        assertSame(ep, acc.setToEp(0, ep));
        // callerName takes the user bob, not the display name or the auth user.
        assertEquals("bob", ep.callerName);
        String auth = ep.authorize("Digest realm=\"pbx\", nonce=\"n1\"", "REGISTER", "sip:pbx.example.com");
        // The digest answer must name authbob, not bob.
        assertTrue(auth, auth.contains("username=\"authbob\""));
    }

    @Test
    public void serializedAccountReadsBack() {
        // The password holds a semicolon, and it must survive the round trip unchanged.
        SipAccount acc = load("pbx.example.com,bob,pass;w,rd,60,,,,Bob,udp,0,false,true");
        assertEquals("pass;w", acc.password);
        String text = acc.serialize();
        assertTrue(text, text.contains("_BASE64_"));
        SipAccount back = load(text);
        // Serializing the reloaded account gives the same text again, so the format is stable.
        assertEquals(acc.serialize(), back.serialize());
        assertEquals("pass;w", back.password);
        assertTrue(back.sameAs(acc));
    }

    @Test
    public void managerAddsSwitchesDeletesAndKeepsTheList() {
        AccountManager am = new AccountManager(engine);
        // With 1 alice becomes the main account, and with 0 bob is added as a secondary.
        // addOrMerge returns non-null for each new account.
        assertNotNull(am.addOrMerge(load("pbx.example.com,alice,pa"), 1, false));
        assertNotNull(am.addOrMerge(load("other.example.com,bob,pb"), 0, false));
        assertEquals(2, am.accounts.size());
        assertEquals("alice", am.getMainIfExists().user);
        assertTrue(am.hasSecondary());

        // A freshly loaded copy is passed, so switchMain must match by content and not by the
        // stored object.
        assertTrue(am.switchMain(load("other.example.com,bob,pb")));
        assertEquals("bob", am.getMainIfExists().user);
        am.save();

        // A new engine and manager read the saved list back, which proves that save kept both
        // entries and the main choice.
        SipEngine.instance = null;
        SipEngine fresh = SipEngine.getInstance();
        fresh.context = RuntimeEnvironment.getApplication();
        AccountManager reloaded = new AccountManager(fresh);
        assertEquals(2, reloaded.accounts.size());
        assertEquals("bob", reloaded.getMainIfExists().user);

        // delete takes the account string; afterwards find with an empty account finds nothing.
        assertTrue(reloaded.delete("other.example.com,bob,pb"));
        assertEquals(1, reloaded.accounts.size());
        assertNull(reloaded.find(new SipAccount(fresh), true));
    }
}
