/*
 * Drives a visible Browser through page loads from a local HTTP server. The server serves pages by
 * path, counts every request per path and can hold one response open. Actions run on the AWT event
 * thread through on() or act(); act() then waits with htmlWait until the page is read. The text
 * and hover checks read the DocContainer's private box list and sel_box through reflection. A
 * property listener keeps the latest status text, and every wait loop relies on the 40 s per-test
 * timeout rule to end a hung test.
 */
package ice.htmlbrowser;

import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.Timeout;

/** Going places in the Browser: location, links, history, cache and reload, Stop, encoding. */
public class NavigationTest {
    private HttpServer server;
    private Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Requests that reached the server, per path; the cache test compares these counts.
     */
    private Map<String, Integer> hits = new ConcurrentHashMap<>();
    private CountDownLatch release = new CountDownLatch(1);
    private Frame window = new Frame();
    private Browser b = new Browser();
    private String status;
    @Rule
    public Timeout timeout = Timeout.seconds(40);

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { // "/slow" sends its text, then waits for release
            String p = x.getRequestURI().getPath();
            hits.merge(p, 1, Integer::sum);
            // A path with no page gives an empty body and a 404.
            byte[] d = pages.getOrDefault(p, new byte[0]);
            // Length 0 means chunked output of unknown length, which lets /slow send its text and
            // keep the response open.
            x.sendResponseHeaders(d.length == 0 ? 404 : 200, p.equals("/slow") ? 0 : d.length);
            x.getResponseBody().write(d);
            // Flushing pushes the /slow text to the browser before the handler waits.
            x.getResponseBody().flush();
            if (p.equals("/slow"))
                try { release.await(); } catch (InterruptedException e) { }
            x.close();
        });
        server.start();
        window.add(b);
        window.setSize(600, 400);
        window.setVisible(true);
        b.addPropertyChangeListener("statusString", e -> status = (String) e.getNewValue());
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
        window.dispose();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void page(String path, String html) {
        pages.put(path, html.getBytes());
    }

    private static void on(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    private void act(Runnable r) throws Exception { // and wait for the page to be read
        on(r);
        b.htmlWait(false);
    }

    private void go(String location) throws Exception {
        act(() -> b.gotoLocation(location));
    }

    private static void until(BooleanSupplier c) throws InterruptedException {
        while (!c.getAsBoolean()) // or the test times out
            Thread.sleep(50);
    }

    private DocContainer dc() { // in the one DocumentFrame, after its two scrollbars
        return (DocContainer) ((Container) b.getComponent(0)).getComponent(2);
    }

    /**
     * Joins the output strings of all boxes and collapses runs of spaces, so a page with one
     * paragraph Alpha reads Alpha.
     */
    private String text() {
        try {
            Field f = DocContainer.class.getDeclaredField("boxListHead");
            f.setAccessible(true);
            String s = "";
            for (Box x = (Box) f.get(dc()); x != null; x = x.getNext())
                s += " " + x.getOutputString();
            return s.trim().replaceAll(" +", " ");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Points at the word at the anchor a until that link is under the pointer (laid out), then clicks. */
    private void click(String a, boolean press) throws Exception {
        DocContainer d = dc();
        // The anchor's position comes from the current location plus # and the name, in document
        // coordinates.
        Point p = d.getAnchorPosition(new URL(new URL(b.getCurrentLocation()), "#" + a));
        Point s = b.getScrollPosition();
        boolean[] over = {false};
        act(() -> { // in one go, so the layout has no time to move the word in between
            for (int id : new int[] {MOUSE_MOVED, MOUSE_PRESSED, MOUSE_RELEASED})
                if (id == MOUSE_MOVED || press && over[0]) {
                    // Subtracting the scroll position turns document coordinates into component
                    // coordinates; the 2 px offset lands inside the word.
                    d.dispatchEvent(new MouseEvent(d, id, 0, 0, p.x - s.x + 2, p.y - s.y + 2, 1, false, 1));
                    over[0] = over[0] || hovered(d, a);
                }
        });
        // If the link was not under the pointer, the whole attempt repeats after 50 ms, until the
        // test timeout.
        if (!over[0]) {
            Thread.sleep(50);
            click(a, press);
        }
    }

    static boolean hovered(DocContainer d, String a) { // the link under the pointer is anchor a
        try {
            // True when the private sel_box is set and getAnchorBox finds anchor a from it.
            Field f = DocContainer.class.getDeclaredField("sel_box");
            f.setAccessible(true);
            Box x = (Box) f.get(d);
            return x != null && x.getAnchorBox(a) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void locationLoadsOrTellsWhyNot() throws Exception {
        page("/a.html", "<p>Alpha");
        page("/d/b.html", "<p>Beta");
        go(url("/a.html"));
        assertEquals("Alpha", text());
        // A relative location resolves against the current page, so d/b.html after /a.html loads
        // /d/b.html.
        go("d/b.html");
        assertEquals("Beta", text());
        go("htp:/x y");
        assertEquals("Malformed URL :htp:/x y cannot load", text());
        // A 404 and a connection to port 1 both show a Cannot load page and leave the default
        // cursor.
        for (String u : new String[] {url("/none.html"), "http://127.0.0.1:1/"}) {
            go(u);
            assertTrue(text(), text().startsWith("Cannot load " + u));
            assertEquals(Cursor.DEFAULT_CURSOR, dc().getCursor().getType());
        }
    }

    @Test
    public void linksShowLoadOrJump() throws Exception {
        page("/a.html", "<a name=go href=b.html>go</a> <a name=jump href=a.html#end>jump</a>"
                + "<p>line".repeat(60) + "<p><a name=end>end</a>");
        page("/b.html", "<base href=\"/d/\"><p>Beta <a name=go href=c.html#g>go</a>");
        page("/d/c.html", "<p>line".repeat(60) + "<p><a name=g>Gamma</a>");
        go(url("/a.html"));
        // Hovering without pressing shows the link target in the status and a hand cursor.
        click("go", false);
        assertEquals(url("/b.html"), status);
        assertEquals(Cursor.HAND_CURSOR, dc().getCursor().getType());
        DocContainer d = dc();
        // Moving to a spot with no link clears the status and restores the default cursor.
        on(() -> d.dispatchEvent(new MouseEvent(d, MOUSE_MOVED, 0, 0, 300, 390, 0, false)));
        assertEquals("", status);
        assertEquals(Cursor.DEFAULT_CURSOR, d.getCursor().getType());
        // A link to a name in the same page scrolls there without a new DocContainer and updates
        // the location.
        click("jump", true);
        until(() -> b.getScrollPosition().y > 1000);
        assertSame(d, dc());
        assertEquals(url("/a.html#end"), b.getCurrentLocation());
        click("go", true);
        assertEquals("Beta go", text());
        click("go", true); // BASE HREF, and a first visit to page#name lands on the name
        assertTrue(text().endsWith("line Gamma"));
        until(() -> b.getScrollPosition().y > 1000);
    }

    @Test
    public void backAndForwardRestorePageAndScroll() throws Exception {
        page("/a.html", "<p>Alpha" + "<p>line".repeat(60));
        page("/b.html", "<p>Beta");
        go(url("/a.html"));
        // The page must be taller than the viewport before a scroll of 300 can hold.
        until(() -> b.getDocumentSize().height > 1000);
        on(() -> b.setScrollPosition(0, 300));
        go(url("/b.html"));
        act(b::goBack);
        assertTrue(text().startsWith("Alpha"));
        // Back restores the earlier scroll offset once the page is laid out again.
        until(() -> b.getScrollPosition().y == 300);
        DocContainer d = dc();
        // Back at the first history entry changes nothing, and forward at the last likewise keeps
        // the same DocContainer.
        on(b::goBack); // at the first page
        assertSame(d, dc());
        act(b::goForward);
        assertEquals("Beta", text());
        d = dc();
        on(b::goForward); // at the last page
        assertSame(d, dc());
    }

    @Test
    public void cacheServesRevisitsReloadAsksServer() throws Exception {
        page("/a.html", "<p>Alpha <a name=go href=b.html>go</a>");
        page("/b.html", "<p>Beta");
        go(url("/a.html"));
        go(url("/b.html"));
        act(b::goBack);
        // Back and the link to b.html are both answered without new requests, so each path was
        // fetched once.
        click("go", true);
        assertEquals("Beta", text());
        assertEquals("{/a.html=1, /b.html=1}", new TreeMap<>(hits).toString());
        page("/b.html", "<p>Beta two");
        // Reload asks the server again and shows the changed page.
        act(b::reload);
        assertEquals("Beta two", text());
        assertEquals(2, (int) hits.get("/b.html"));
    }

    @Test
    public void stopKeepsWhatWasReadAndEndsParsing() throws Exception {
        page("/slow", "<p>First part<p>");
        on(() -> b.gotoLocation(url("/slow")));
        until(() -> text().equals("First part"));
        // Stops while /slow still holds its response open.
        on(b::htmlInterrupt);
        until(() -> { // "n n _top", shown as "Parsing done"
            String[] p = b.getParsingProgress().split(" ");
            // Parsing is done when the first two fields of the progress string are equal.
            return p[0].equals(p[1]);
        });
        assertEquals("First part", text());
        // The interrupted page never finished recording, so the lexer cache has no entry for it.
        assertNull(Browser.getLexCache().getCachedURL(new URL(url("/slow"))));
    }

    @Test
    public void encodingAndMetaCharset() throws Exception {
        pages.put("/r.html", "<p>\u0416\u0443\u043a".getBytes("ISO-8859-5"));
        pages.put("/m.html", ("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">"
                + "<p>caf\u00e9").getBytes("UTF-8"));
        go(url("/r.html"));
        // Without a declared charset, the ISO-8859-5 bytes are read in another encoding and come
        // out wrong.
        assertNotEquals("\u0416\u0443\u043a", text());
        // Choosing the encoding reads the page again with the right characters.
        act(() -> b.setEncoding("ISO-8859-5"));
        assertEquals("\u0416\u0443\u043a", text());
        go(url("/m.html"));
        // The META charset switches m.html to UTF-8 without any call.
        assertEquals("caf\u00e9", text());
    }
}
