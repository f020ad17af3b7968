/*
 * Exercises SipStack's HTTP helpers, remote and local file storage, and the server's user and
 * contact queries under Robolectric. Each test gets a fresh stack that is initialised with the
 * application context and has a listener pushing every notification into a queue, which next()
 * reads by type. An in-process HttpServer on a loopback port chosen by the OS echoes the method,
 * URI and body, so results can be compared as exact strings. Tests that need the API server call
 * startApi, which launches the Python stub and points the stack's settings at it. tearDown stops
 * the stack, then the echo server, then the stub, and fails if the stub has not exited within five
 * seconds.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Files, HTTP requests and the server's API through SipStack: plain HTTP against an echo server on
// 127.0.0.1, the API against stubs/api_server.py.
@RunWith(RobolectricTestRunner.class)
public class FilesHttpTest {
    private SipStack stack;
    private HttpServer echo;
    private Process api;
    /**
     * Filled from the listener thread set in setUp; next() hands it to TestSupport.next together
     * with the wanted notification class.
     */
    private final BlockingQueue<SIPNotification> notes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        stack = new SipStack();
        assertTrue(stack.Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.SetNotificationListener(notes::add));
        // answers "METHOD uri body"
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path. The body is read in full before answering, so the echo
        // includes it; a GET with no body comes back with a trailing space, as in "GET /a?x=1 ".
        echo.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 text, not its character count, so the
            // framing stays right for any body.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            // Closing ends the exchange; without it the client would keep waiting for the rest of
            // the response.
            ex.close();
        });
        echo.start();
    }

    @After
    public void tearDown() throws Exception {
        stack.Stop(true, false, 0);
        echo.stop(0);
        if (api != null) {
            api.destroy();
            // waitFor returns false if the stub is still alive after five seconds, which fails the
            // test instead of leaving a process holding its port.
            assertTrue(api.waitFor(5, TimeUnit.SECONDS));
        }
    }

    private String echoUrl(String path) {
        // The server was bound to port 0, so the real port is read back from its address on each
        // call.
        return "http://127.0.0.1:" + echo.getAddress().getPort() + path;
    }

    // the stub on a free port; the settings point the stack at it
    private void startApi() throws Exception {
        // The stub's first output line is taken as its port; readLine blocks until that line
        // appears, and a null line (stub ended early) fails the assertNotNull below.
        api = new ProcessBuilder("python3", "stubs/api_server.py", "0").redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(api.getInputStream(), StandardCharsets.UTF_8));
        String port = r.readLine();
        assertNotNull(port);
        assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:" + port.trim()));
        // The calls that follow run as alice, which is why NewUser("alice,...") later succeeds
        // once and is then refused.
        assertTrue(stack.SetParameter("username", "alice"));
    }

    private <T extends SIPNotification> T next(Class<T> type) throws InterruptedException {
        return TestSupport.next(notes, type);
    }

    @Test
    public void getAndPostAreEchoedSyncAndAsync() throws Exception {
        assertEquals("GET /a?x=1 ", stack.HTTPGet(echoUrl("/a?x=1")));
        // HTTPPost reports only success, so the echoed body cannot be checked here.
        assertTrue(stack.HTTPPost(echoUrl("/p"), "hello"));
        // The echo shows that HTTPReq with a body goes out as a POST.
        assertEquals("POST /r body text", stack.HTTPReq(echoUrl("/r"), "body text"));

        // The call returns at once; the Answer notification carries both the echoed result and the
        // URL it was for.
        assertTrue(stack.HTTPReqAsync(echoUrl("/async"), "async body"));
        SIPNotification.Answer a = next(SIPNotification.Answer.class);
        assertEquals("POST /async async body", a.getResult());
        assertEquals(echoUrl("/async"), a.getRequest());

        // through the HTTP proxy setting: the echo server serves as the proxy, so the name is never looked up
        assertTrue(stack.SetParameter("httpproxy", "127.0.0.1:" + echo.getAddress().getPort()));
        // With a proxy set, the request line holds the absolute URI, which is what the echo sends
        // back; a host under .invalid cannot resolve, so an answer at all shows the proxy was
        // used.
        assertEquals("GET http://files.example.invalid/b ", stack.HTTPGet("http://files.example.invalid/b"));
    }

    @Test
    public void fileSavedRemotelyIsLoadedBack() throws Exception {
        startApi();
        assertTrue(stack.SaveFileRemote("notes.txt", "line one\nline two"));
        assertEquals("line one\nline two", stack.LoadFileRemoteSync("notes.txt"));
        // A file that was never saved loads as an empty string rather than failing.
        assertEquals("", stack.LoadFileRemoteSync("other.txt"));

        assertTrue(stack.LoadFileRemote("notes.txt"));
        assertEquals("line one\nline two", next(SIPNotification.Answer.class).getResult());
    }

    @Test
    public void usersAndContactQueryAnsweredByTheServer() throws Exception {
        startApi();
        // With no user created yet, both the number check and the keep-alive report false; after
        // NewUser they both turn true.
        assertFalse(stack.NumExists());
        assertFalse(stack.HTTPKeepAlive());
        assertTrue(stack.NewUser("alice,secret,Alice A"));
        // A second NewUser for a name that already exists is refused, even with a different
        // password.
        assertFalse(stack.NewUser("alice,other"));
        assertTrue(stack.NewUser("bob,pw"));
        assertTrue(stack.NumExists());
        assertTrue(stack.HTTPKeepAlive());

        assertTrue(stack.PushContactlist("bob,carol,alice"));
        // Only the names the server knows appear, each followed by ":1", in the order they were
        // pushed: bob, then alice; carol is left out.
        SIPNotification.ServerContacts sc = next(SIPNotification.ServerContacts.class);
        assertEquals("bob:1,alice:1", sc.getText());
        SipEngine engine = stack.GetCommonObjIfExists();
        // serverContactsMissing may be filled later than the notification, so it is polled every
        // 20 ms for up to five seconds before the assertions.
        long end = System.currentTimeMillis() + 5000;
        while (!engine.serverContactsMissing.contains(",carol,") && System.currentTimeMillis() < end) Thread.sleep(20);
        // Both fields are comma-wrapped lists, so ",carol," matches the whole name and never part
        // of a longer one.
        assertEquals(",bob,alice,", engine.serverContactsFound);
        assertEquals(",carol,", engine.serverContactsMissing);
    }

    @Test
    public void localFilesRoundTripInTheWorkdir() throws Exception {
        assertTrue(stack.SaveFile("local.txt", "first"));
        assertEquals("first", stack.LoadFile("local.txt"));
        // The file name is appended to GetWorkdir directly, so the work directory string has to
        // end with a separator for this path to exist.
        assertTrue(new java.io.File(stack.GetWorkdir() + "local.txt").isFile());
        // written by a background task; LoadFile waits for it
        assertTrue(stack.SaveFileRaw("raw.txt", "second\n"));
        assertEquals("second\n", stack.LoadFile("raw.txt"));
        // A missing local file also gives an empty string.
        assertEquals("", stack.LoadFile("missing.txt"));
        // Once LoadFile has waited for the background write, no writes remain pending.
        assertEquals("", stack.GetCommonObjIfExists().pendingWrites);
    }

    @Test
    public void unreachableUrlGivesEmptyAnswersAndAnErrorNotification() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a loopback port that nothing
        // listens on, so each connection is refused quickly.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/gone";
        // Each failure has its own shape: an empty string for text results and false for the
        // boolean, while the async call still returns true and reports "ERROR: no answers".
        assertEquals("", stack.HTTPGet(url));
        assertFalse(stack.HTTPPost(url, "x"));
        assertEquals("", stack.HTTPReq(url, "x"));
        assertTrue(stack.HTTPReqAsync(url, ""));
        assertEquals("ERROR: no answers", next(SIPNotification.Answer.class).getResult());
        // no API server behind the address: nothing is saved
        assertTrue(stack.SetParameter("serveraddress", "127.0.0.1:" + port));
        assertFalse(stack.SaveFileRemote("f.txt", "x"));
        assertFalse(stack.NumExists());
    }
}
