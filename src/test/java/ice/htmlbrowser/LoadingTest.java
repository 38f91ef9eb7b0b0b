/*
 * Exercises the loading layer without a page view: URL comparison, the lexer cache, and
 * BrowserURLLoader. The loader runs against a local HTTP server with an echo path, a path that
 * blocks, and a path behind Basic authentication. Two latches coordinate the blocking path: asked
 * opens once its request has arrived, and release lets it answer. stop() always counts release
 * down, so no handler stays blocked. The login tests run the load on another thread and drive the
 * AuthDialog it opens on the AWT event thread.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;

public class LoadingTest {
    private HttpServer server;
    private CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Echoes the method, the request body and the Referer header, so a plain GET with no body
        // and no Referer reads GET, two spaces, then null.
        server.createContext("/echo", x -> reply(x, x.getRequestMethod() + " "
                + new String(x.getRequestBody().readAllBytes(), "ISO-8859-1") + " "
                + x.getRequestHeaders().getFirst("Referer")));
        server.createContext("/never", x -> {
            asked.countDown();
            try { release.await(); } catch (InterruptedException e) { }
            reply(x, "late");
        });
        // Accepts only user u with password pw; other credentials get a 401.
        server.createContext("/secret", x -> reply(x, "secret page")).setAuthenticator(
                new BasicAuthenticator("realm") {
                    public boolean checkCredentials(String u, String p) {
                        return u.equals("u") && p.equals("pw");
                    }
                });
        server.start();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange x, String s) throws IOException {
        byte[] b = s.getBytes("ISO-8859-1");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static String read(Reader r) throws IOException {
        StringWriter w = new StringWriter();
        r.transferTo(w);
        return w.toString();
    }

    private static String read(InputStream in) throws IOException {
        return read(new InputStreamReader(in, "ISO-8859-1"));
    }

    @Test
    public void sameFileIgnoresOnlyTheRef() throws Exception {
        URL a = new URL("http://h/p/a.html#x");
        assertTrue(BrowserTools.sameFile(a, new URL("http://h/p/a.html")));
        assertTrue(BrowserTools.sameFile(a, new URL("http://h/p/a.html#y")));
        assertFalse(BrowserTools.sameFile(a, new URL("http://h/p/a.html?q")));
        assertFalse(BrowserTools.sameFile(a, new URL("http://h/p/b.html")));
        assertFalse(BrowserTools.sameFile(a, null));
        assertFalse(BrowserTools.sameFile(null, null));
    }

    @Test
    public void lexCacheServesOnlyCompleteRecordings() throws Exception {
        LexCache cache = new LexCache();
        URL u = new URL("http://h/a.html");
        LexCacheCell cell = cache.newCell(u, "text/html");
        cell.record("xxold".toCharArray(), 2, 3);
        // Only old (3 chars from offset 2) was recorded and recordEnd never came, so the URL is
        // not served yet.
        assertNull(cache.getCachedURL(u));
        // After restartCaching the partial recording is gone, since the text read back later has
        // nothing of old in it.
        cell.restartCaching();
        String text = "<p>" + "long text ".repeat(500);
        cell.record(text.toCharArray(), 0, 3);
        // The text arrives in two pieces, 3 + 5000 chars, and is read back as the 5003-char whole.
        cell.record(text.toCharArray(), 3, text.length() - 3);
        cell.recordEnd();
        // Two lookups show the cache hands out the full text each time, and the #ref part is
        // ignored in the lookup.
        for (int i = 0; i < 2; i++) {
            LexCacheCell c = cache.getCachedURL(new URL("http://h/a.html#ref"));
            assertEquals("text/html", c.getMimeType());
            assertEquals(text.length(), c.getLength());
            assertEquals(text, read(c));
        }
        assertNull(cache.getCachedURL(new URL("http://h/b.html")));
        cache.clear();
        assertNull(cache.getCachedURL(u));
    }

    @Test
    public void reopeningSendsThePostAgain() throws Exception {
        BrowserURLLoader bl = new BrowserURLLoader(url("/echo"), "a=1&b=2", new URL("http://r/"));
        // Posts the form data with the given Referer.
        assertEquals("POST a=1&b=2 http://r/", read(bl.getInputStream()));
        bl.disconnect();
        // After disconnect, getInputStream makes a new request that repeats the same POST body.
        assertEquals("POST a=1&b=2 http://r/", read(bl.getInputStream()));
        assertEquals("GET  null", read(new BrowserURLLoader(url("/echo")).getInputStream()));
    }

    @Test(timeout = 20000)
    public void disconnectEndsABlockedRead() throws Exception {
        BrowserURLLoader bl = new BrowserURLLoader(url("/never"));
        Thread t = new Thread(() -> {
            try { bl.getInputStream(); } catch (IOException e) { }
        });
        t.start();
        // Waits until the request is at the server, so disconnect hits a read that is really
        // blocked.
        asked.await();
        bl.disconnect();
        t.join(5000);
        // The reader thread must have ended within 5 s of the disconnect.
        assertFalse(t.isAlive());
    }

    private Future<String> load(String path) throws IOException {
        URL u = url(path);
        // Runs the load on its own thread, because the Future only completes once the login dialog
        // has been answered.
        return Executors.newSingleThreadExecutor().submit(
                () -> read(new BrowserURLLoader(u).getInputStream()));
    }

    private static AuthDialog awaitDialog() throws InterruptedException {
        // Scans all windows every 50 ms, up to 200 rounds (about 10 s), for a visible AuthDialog.
        // The first scan happens at once because the sleep is in the loop update.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof AuthDialog && w.isVisible())
                    return (AuthDialog) w;
        throw new AssertionError("no login dialog");
    }

    private static void answer(AuthDialog d, String name, String pw, String action) throws Exception {
        // Fills in the fields and fires the given action on the event thread, and waits for it to
        // finish.
        EventQueue.invokeAndWait(() -> {
            d.panel.name.setText(name);
            d.panel.passwd.setText(pw);
            d.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, action));
        });
    }

    @Test(timeout = 20000)
    public void loginDialogAsksUntilTheCredentialsFit() throws Exception {
        Future<String> page = load("/secret");
        AuthDialog d = awaitDialog();
        assertTrue(d.getTitle().contains("realm"));
        // A wrong password makes the loader ask again, so a dialog shows up once more.
        answer(d, "u", "wrong", d.okAction);
        AuthDialog d2 = awaitDialog();
        EventQueue.invokeAndWait(() -> {
            d2.panel.name.setText("u");
            d2.panel.passwd.setText("pw");
            // Enter in the password field
            d2.panel.actionPerformed(new ActionEvent(d2.panel.passwd, ActionEvent.ACTION_PERFORMED, ""));
        });
        assertEquals("secret page", page.get());
    }

    @Test(timeout = 20000)
    public void cancelledLoginFails() throws Exception {
        Future<String> page = load("/secret");
        AuthDialog d = awaitDialog();
        answer(d, "u", "pw", d.cancelAction);
        try {
            page.get();
            fail();
        } catch (ExecutionException e) {
            // Cancelling leaves the 401 answer as the failure, wrapped by the Future.
            assertTrue(e.getCause().toString().contains("401"));
        }
    }
}
