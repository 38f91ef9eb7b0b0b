/*
 * Checks framesets in the Browser: the area each frame gets, links that target frames, history,
 * and the scroll mode. Pages are written to a temporary directory and loaded into a 1000x600
 * Browser placed with a null layout in a Frame. Helpers find DocumentFrame children by name and
 * read a frame's words through its DocContainer's private box chain. Waiting loops poll without a
 * limit and rely on the 40-second rule timeout; navigation and clicks run on the event dispatch
 * thread through on.
 */
package ice.htmlbrowser;

import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.Timeout;

/** Framesets in the Browser: frame areas, targeted links, history and the scroll mode. */
public class FramesTest {
    private Frame window = new Frame();
    private Browser b = new Browser();
    private Path dir;
    /**
     * Latest "documentTitle" value, set by the listener added in start.
     */
    private String title;
    @Rule
    public Timeout timeout = Timeout.seconds(40);

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("frames");
        page("e.html", "<p>E");
        page("b.html", "<title>B</title><p>B");
        page("nav.html", "<a name=m href=b.html target=main>m</a> <a name=s href=b.html>s</a>"
                + " <a name=t href=b.html target=_top>t</a> <a name=n href=b.html target=no>n</a>");
        // With a null layout the browser keeps exactly the bounds set here, which the expected
        // frame rectangles assume.
        window.setLayout(null);
        window.add(b);
        b.setBounds(0, 0, 1000, 600);
        window.setSize(1020, 640);
        window.setVisible(true);
        b.addPropertyChangeListener("documentTitle", e -> title = (String) e.getNewValue());
    }

    @After
    public void stop() {
        window.dispose();
    }

    private String page(String name, String html) throws Exception {
        Files.write(dir.resolve(name), html.getBytes());
        // Returns the file URL, used both to load the page and to compare with getCurrentLocation.
        return dir.resolve(name).toUri().toURL().toString();
    }

    private static void on(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    private static void until(BooleanSupplier c) throws InterruptedException {
        while (!c.getAsBoolean()) // or the test times out
            Thread.sleep(50);
    }

    /** Loads a page and waits until the named frames show the words in their place. */
    private void load(String url, String words, String... frames) throws Exception {
        on(() -> b.gotoLocation(url));
        for (String f : frames) // a frame has no size until its whole frameset is read
            until(() -> words.equals(text(f)) && frame(f).getWidth() > 0);
    }

    private DocumentFrame frame(String name) {
        // Searches only the browser's direct children and returns null when no frame has the name.
        for (Component c : b.getComponents())
            if (c instanceof DocumentFrame && ((DocumentFrame) c).frame.getName().equals(name))
                return (DocumentFrame) c;
        return null;
    }

    private DocContainer dc(String name) {
        return (DocContainer) frame(name).getComponent(2); // after the two scrollbars
    }

    private Box first(String name) {
        try {
            Field f = DocContainer.class.getDeclaredField("boxListHead");
            f.setAccessible(true);
            return (Box) f.get(dc(name));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The words of a frame's page, null while it has no document. */
    private String text(String name) {
        // Null when the frame is missing; otherwise the concatenated output strings of its boxes,
        // "" for an empty chain.
        String s = frame(name) == null ? null : "";
        for (Box x = s == null ? null : first(name); x != null; x = x.getNext())
            s += x.getOutputString();
        return s;
    }

    /** Points at the word at the anchor a until that link is under the pointer (laid out), then clicks. */
    private void click(String name, String a) throws Exception {
        DocContainer d = dc(name);
        // The anchor name is resolved as a fragment of the frame's document base to get the word's
        // position.
        Point p = d.getAnchorPosition(new URL(frame(name).frame.getDocumentBase(), "#" + a));
        boolean[] over = {false};
        on(() -> { // in one go, so the layout has no time to move the word in between
            for (int id : new int[] {MOUSE_MOVED, MOUSE_PRESSED, MOUSE_RELEASED})
                if (id == MOUSE_MOVED || over[0]) {
                    d.dispatchEvent(new MouseEvent(d, id, 0, 0, p.x + 2, p.y + 2, 1, false, 1));
                    over[0] = over[0] || NavigationTest.hovered(d, a);
                }
        });
        // Not yet over the link, probably mid-layout: retry after 50 ms until the test timeout.
        if (!over[0]) {
            Thread.sleep(50);
            click(name, a);
        }
    }

    @Test
    public void framesetGivesEachFrameItsArea() throws Exception {
        load(page("fs.html", "<frameset rows=\"100,*\"><frame src=e.html name=top scrolling=no"
                + " marginwidth=40 marginheight=30><frameset cols=\"30%,2*,*\"><frame src=e.html"
                + " name=a><frame src=e.html name=b><frame src=e.html name=c></frameset></frameset>"),
                "E", "top", "a", "b", "c");
        // rows "100,*": 100 pixels for top, the remaining 500 for the inner frameset.
        assertEquals(new Rectangle(0, 0, 1000, 100), frame("top").getBounds());
        assertEquals(new Rectangle(0, 100, 300, 500), frame("a").getBounds());
        // 30% of 1000 is 300; the other 700 splits 2:1 into 466 and 233 with integer division,
        // leaving one pixel unused.
        assertEquals(new Rectangle(300, 100, 466, 500), frame("b").getBounds());
        assertEquals(new Rectangle(766, 100, 233, 500), frame("c").getBounds());
        assertEquals("", b.root.getSelectedText()); // a frameset selects nothing
        // marginwidth=40 and marginheight=30 place the first box of the top frame.
        until(() -> first("top").location().equals(new Point(40, 30)));
        on(() -> {
            b.setSize(800, 400);
            b.validate();
        });
        assertEquals(new Rectangle(0, 0, 800, 100), frame("top").getBounds());
        // After the resize, 30% of 800 is 240 and the second row gets 400 - 100 = 300.
        assertEquals(new Rectangle(0, 100, 240, 300), frame("a").getBounds());
    }

    @Test
    public void targetedLinksLoadIntoTheirFrame() throws Exception {
        String fs = page("fs.html", "<title>FS</title><frameset cols=\"*,*\"><frame src=nav.html"
                + " name=nav><frame src=e.html name=main></frameset>");
        // "mstn" is the four link words of nav.html run together.
        load(fs, "mstn", "nav");
        until(() -> "E".equals(text("main")));
        click("nav", "m");
        until(() -> "B".equals(text("main")));
        assertEquals("mstn", text("nav"));
        assertEquals("FS", title);
        // A targeted link changes only the frame, so the title and location stay the frameset's.
        assertEquals(fs, b.getCurrentLocation());
        click("nav", "s"); // no target: its own frame
        until(() -> "B".equals(text("nav")));
        for (String a : new String[] {"t", "n"}) { // _top, and a name no frame has
            load(fs, "mstn", "nav");
            click("nav", a);
            // The page replaces the whole frameset, which removes the main frame.
            until(() -> "B".equals(text("_top")));
            assertNull(frame("main"));
            assertEquals("B", title);
        }
    }

    @Test
    public void backAndForwardRestoreFrames() throws Exception {
        String fs = page("fs.html", "<title>FS</title><frameset rows=\"20%,*\"><frame src=nav.html"
                + " name=nav><frame src=e.html name=main></frameset>");
        load(fs, "mstn", "nav");
        until(() -> "E".equals(text("main")));
        click("nav", "m");
        until(() -> "B".equals(text("main")));
        load(page("a.html", "<title>A</title><p>A"), "A", "_top");
        on(b::goBack);
        until(() -> "mstn".equals(text("nav")) && "B".equals(text("main")));
        // rows "20%,*": 20% of 600 is 120, leaving 480 for main, which comes back with B, the page
        // it was navigated to, not its original E.
        assertEquals(new Rectangle(0, 120, 1000, 480), frame("main").getBounds());
        assertEquals("FS", title);
        assertEquals(fs, b.getCurrentLocation());
        on(b::goForward);
        until(() -> "A".equals(text("_top")));
        assertNull(frame("main"));
    }

    @Test
    public void scrollModeFlipsOnlyFramesWithoutScrolling() throws Exception {
        load(page("fs.html", "<frameset cols=\"*,*,*\"><frame src=e.html name=d><frame src=e.html"
                + " name=y scrolling=yes><frame src=e.html name=n scrolling=no></frameset>"),
                "E", "d", "y", "n");
        for (int i = 0; i < 3; i++) { // as needed, always, as needed
            String shown = "";
            for (String f : new String[] {"d", "y", "n"})
                shown += frame(f).getViewportSize().width < frame(f).getWidth() ? f : "";
            // For the short page: the default mode shows a scrollbar only on y, the flipped mode
            // on d and y; n never changes.
            assertEquals(i == 1 ? "dy" : "y", shown);
            // XOR with 1 flips the low bit, so the three passes test the default, flipped and
            // default modes.
            on(() -> b.setScrollMode(b.getScrollMode() ^ 1));
        }
    }

    @Test
    public void framesetSizeRules() throws Exception { // percent, pixels, stars share the rest
        String[] specs = {"25%,100,*,2*", "20%,30%", "300,200", "600,600"};
        // "25%,100,*,2*": 250 and 100 pixels, and the remaining 650 splits 1:2 into 216 and 433.
        // Sizes that don't fill 1000 are scaled: 20%,30% becomes 400,600 and 300,200 becomes
        // 600,400; 600,600 shrinks to 500,500.
        int[][] widths = {{250, 100, 216, 433}, {400, 600}, {600, 400}, {500, 500}};
        for (int i = 0; i < specs.length; i++) {
            int n = widths[i].length;
            String s = "<frameset cols=\"" + specs[i] + "\">";
            for (int k = 0; k < n; k++)
                s += "<frame src=e.html name=f" + k + ">";
            // Waits only for the last frame, which gets its size once the whole frameset has been
            // read.
            load(page(i + ".html", s + "</frameset>"), "E", "f" + (n - 1));
            for (int k = 0; k < n; k++)
                assertEquals(specs[i], widths[i][k], frame("f" + k).getWidth());
        }
    }
}
