/*
 * Drives a Browser inside an AWT Frame: each test loads HTML from a temp file, waits for the
 * layout to settle, then exercises search, mouse selection, right-drag scrolling and printing.
 * Helpers read the DocContainer's private box list by reflection to find word boxes and table
 * cells. They send synthesized mouse events on the event thread. They judge rendering by the
 * dark-pixel share of a screen capture, or by ink on page images collected by a fake PrintJob.
 * JUnit builds a new instance for each test, so every test gets its own frame and browser, shown
 * in start and disposed in stop.
 */
package ice.htmlbrowser;

import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import org.junit.*;

/** Search, text selection by dragging, and printing, on a Browser in a window. */
public class SearchPrintTest {
    private Frame window = new Frame();
    private Browser browser = new Browser();
    /**
     * Set by load; head, at and mouse need it, so each test calls load before using them.
     */
    private DocContainer dc;
    /**
     * Appended to pages so that text lies well below the first screen; the search test relies on
     * hits past it scrolling the view down.
     */
    private static final String FILL = "<p>" + "filler ".repeat(400);

    @Before
    public void start() {
        window.add(browser);
        window.setSize(500, 400);
        window.setVisible(true);
    }

    @After
    public void stop() {
        window.dispose();
    }

    /**
     * Returns the first box of the laid-out document, re-read after waiting because layout may
     * still be replacing or moving boxes.
     */
    private Box load(String html) throws Exception {
        Path f = Files.createTempFile("sp", ".html");
        Files.writeString(f, html);
        browser.gotoLocation(f.toUri().toString());
        browser.htmlWait(false);
        dc = find(browser);
        String was = "";
        for (int i = 0; i < 50; i++) { // until the layout thread settles
            Thread.sleep(200);
            // Size plus every box's location, so any move restarts the wait; since was starts
            // empty there are at least two polls, and at most 50 of 200 ms.
            String now = browser.getDocumentSize() + " " + locations(head());
            if (now.equals(was))
                break;
            was = now;
        }
        return head();
    }

    /**
     * Follows the last child of each container down to the DocContainer; a leaf that is not a
     * Container on that path would throw ClassCastException.
     */
    private static DocContainer find(Component c) {
        while (!(c instanceof DocContainer))
            c = ((Container) c).getComponent(((Container) c).getComponentCount() - 1);
        return (DocContainer) c;
    }

    private Box head() throws Exception {
        // boxListHead is private, hence setAccessible before reading it from dc.
        Field f = DocContainer.class.getDeclaredField("boxListHead");
        f.setAccessible(true);
        return (Box) f.get(dc);
    }

    /**
     * Locations in list order, used both as the settle signal in load and to show that printing
     * left the screen layout alone.
     */
    private static List<Point> locations(Box b) {
        List<Point> l = new ArrayList<>();
        for (; b != null; b = b.getNext())
            l.add(b.location());
        return l;
    }

    /**
     * Callers must pass a list holding a table, since the walk stops only at a BoxTable.
     */
    private static BoxTable table(Box b) {
        while (!(b instanceof BoxTable))
            b = b.getNext();
        return (BoxTable) b;
    }

    /**
     * Matches a word box's whole output string and returns the first match, or null.
     */
    private static Box word(Box b, String text) {
        for (; b != null; b = b.getNext())
            if (b instanceof BoxWord && b.getOutputString().equals(text))
                return b;
        return null;
    }

    private static Box cellWord(Box h, int cell, String text) {
        // The cell index is the position in getCellInfo, and only that cell's own box list is
        // searched, not the page's.
        return word(((CellInfo) table(h).getCellInfo().get(cell)).cell.getBoxListHead(), text);
    }

    private String selected() {
        // Trimmed so comparisons see just the words.
        return browser.getSelectedText().trim();
    }

    private int search(int prev, String text) throws Exception {
        // A one-element array because the lambda cannot assign a local; prev is the value of the
        // previous search, -1 to start from the top, and -1 comes back when nothing matches.
        int[] r = {0};
        EventQueue.invokeAndWait(() -> r[0] = browser.search(prev, text, false));
        return r[0];
    }

    private void mouse(int id, int mask, Point p) throws Exception {
        // Coordinates are relative to dc, with a click count of 1; invokeAndWait returns only
        // after dc has handled the event.
        MouseEvent e = new MouseEvent(dc, id, System.currentTimeMillis(), mask, p.x, p.y, 1, false);
        EventQueue.invokeAndWait(() -> dc.dispatchEvent(e));
    }

    /** Left button down at a, dragged over a to b. */
    private void drag(Point a, Point b) throws Exception {
        mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK, a);
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, a);
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, b);
    }

    private Point at(Box b) { // b's middle on the DocContainer
        // Box coordinates are in the document, so the scroll offset is subtracted: a box at x 100,
        // width 40, with scroll x 0, has its middle at 120.
        Point s = browser.getScrollPosition();
        return new Point(b.x + b.width / 2 - s.x, b.y + b.height / 2 - s.y);
    }

    /** Share of dark pixels on screen over box b: selected words are white on black. */
    private double dark(Box b) throws Exception {
        // Lets pending paints reach the screen before the capture.
        new Robot().waitForIdle();
        Thread.sleep(300);
        Point o = dc.getLocationOnScreen(), p = at(b);
        BufferedImage im = new Robot().createScreenCapture(
                new Rectangle(o.x + p.x - b.width / 2, o.y + p.y - b.height / 2, b.width, b.height));
        // A share from 0 to 1; the tests read above 0.5 as drawn selected and below 0.4 as not.
        return ink(im, 0, b.height) / (double) (b.width * b.height);
    }

    private static int ink(BufferedImage im, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < im.getWidth(); x++)
                if ((im.getRGB(x, y) & 0xff) < 128)
                    n++;
        return n;
    }

    /** A print job on paper 612 pixels wide at 72 dpi, whose pages are images. */
    static class Paper extends PrintJob {
        final List<BufferedImage> pages = new ArrayList<>();
        final int h;
        Paper(int h) { this.h = h; }
        public Graphics getGraphics() {
            BufferedImage im = new BufferedImage(612, h, BufferedImage.TYPE_INT_RGB);
            pages.add(im);
            Graphics g = im.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 612, h);
            return g;
        }
        public Dimension getPageDimension() { return new Dimension(612, h); }
        public int getPageResolution() { return 72; }
        public boolean lastPageFirst() { return false; }
        public void end() { }
    }

    @Test
    public void searchFindsNextMatchesInCellsAndPhrasesThenStartsAgain() throws Exception {
        Box h = load("<p>First Alpha here<table><tr><td>needle<td>cell alpha</table>"
                + FILL + "<p>the quick brown fox<p>last ALPHA");
        // p carries each result into the next search; y starts far below any scroll position so
        // the first hit passes its check.
        int p = -1, y = 1 << 20;
        // Hits go first paragraph, table cell, last paragraph, then wrap to the first paragraph
        // and the cell again, so the view moves down, except at each plain "Alpha".
        for (String hit : "Alpha alpha ALPHA Alpha alpha".split(" ")) {
            p = search(p, "lph"); // inside a word, ignoring case; "alpha" is in a table cell
            assertEquals(hit, selected());
            int at = browser.getScrollPosition().y;
            assertTrue(hit.equals("Alpha") ? at < y : at > y); // after the last one, from the top
            y = at;
        }
        assertNotEquals(-1, search(-1, "needle")); // a new text from the top: cells before the last hit too
        assertEquals("needle", selected());
        assertNotEquals(-1, search(-1, "ick BROWN fox")); // a phrase: suffix, whole words, prefix
        assertEquals("quick brown fox", selected());
        assertTrue(dark(word(h, "brown")) > 0.5); // shown selected
        Point s = browser.getScrollPosition();
        // A query of only spaces finds nothing and leaves the previous selection.
        assertEquals(-1, search(-1, "   "));
        assertEquals("quick brown fox", selected());
        // Words that are not adjacent in the text do not match, and brown is no longer drawn
        // selected.
        assertEquals(-1, search(-1, "quick fox"));
        assertTrue(dark(word(h, "brown")) < 0.4);
        assertEquals(-1, search(-1, "absent"));
        // A failed search does not scroll.
        assertEquals(s, browser.getScrollPosition());
        int q = search(-1, "alpha");
        load("<table><caption>Quarterly alpha</caption><tr><td>x</table>"); // another page, same text
        // q is a position in the previous page; on the new one the search starts from the top.
        assertNotEquals(-1, search(q, "alpha")); // searched from its top, caption too
        assertEquals("alpha", selected());
    }

    @Test
    public void dragSelectsAcrossLinesAndCellsAClickClearsARightDragScrolls() throws Exception {
        Box h = load("<p>one two three<p>four five<table><tr><td>cell words<td>bb<td>cc<td>dd</table>" + FILL);
        Box two = word(h, "two"), five = word(h, "five");
        // Not yet drawn selected before the drag.
        assertTrue(dark(two) < 0.4);
        drag(at(two), at(five));
        assertTrue(dark(two) > 0.5); // drawn selected while dragging
        mouse(MOUSE_RELEASED, 0, at(five));
        // Two paragraphs come out separated by an empty line.
        assertEquals("two three\n\nfour five", selected());
        Box cell = cellWord(h, 0, "words");
        Point in = at(cell);
        // Ends on the last pixel column of the word box: a middle at 120 with width 40 gives 139.
        drag(at(five), new Point(in.x + cell.width / 2 - 1, in.y));
        mouse(MOUSE_RELEASED, 0, in);
        assertEquals("five\ncell words", selected());
        assertTrue(dark(cell) > 0.5);
        // A press and release with no drag clears the selection.
        mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK, new Point(400, 300));
        mouse(MOUSE_RELEASED, 0, new Point(400, 300));
        assertEquals("", browser.getSelectedText());
        assertTrue(dark(cell) < 0.4);
        drag(at(five), in); // into the table, then past it: the text after the table is copied too
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, at(word(h, "filler")));
        mouse(MOUSE_RELEASED, 0, at(word(h, "filler")));
        assertTrue(selected().replaceAll("\\s+", " ").startsWith("five cell words bb cc dd fil"));
        mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK, new Point(400, 300));
        mouse(MOUSE_RELEASED, 0, new Point(400, 300));
        // from the second cell back to the first, then forward to the fourth: the third is passed over
        Box bb = cellWord(h, 1, "bb"), dd = cellWord(h, 3, "dd");
        // A few pixels inside bb so the selection starts in the second cell.
        drag(at(bb), new Point(at(bb).x + 4, at(bb).y));
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, at(cell));
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, at(dd));
        mouse(MOUSE_RELEASED, 0, at(dd));
        assertEquals("bb cc dd", selected().replaceAll("\\s+", " "));
        // The pointer moves up 50 pixels in two steps of 25 with the right button held, and the
        // view scrolls 50 down.
        for (int y = 300; y >= 250; y -= 25)
            mouse(MOUSE_DRAGGED, BUTTON3_DOWN_MASK, new Point(200, y));
        assertEquals(new Point(0, 50), browser.getScrollPosition());
        EventQueue.invokeAndWait(() -> dc.scrollTo(5, 80)); // both bars moved before one paint
        // Waits for the vertical position to arrive, then longer so a later paint that moved it
        // would show up.
        while (dc.getScrollPosition().y != 80)
            Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(new Point(5, 80), dc.getScrollPosition());
        EventQueue.invokeAndWait(() -> { dc.scrollTo(5, 200); dc.scrollTo(5, 80); }); // there and back
        Thread.sleep(300);
        assertEquals(new Point(5, 80), dc.getScrollPosition());
        // over an empty table, below the last line and back: the selection ends at the pointer again
        h = load("<p>one two three<table border=1></table><p>four five<p>six seven");
        two = word(h, "two");
        five = word(h, "five");
        drag(at(two), at(table(h)));
        // Window height is 400, so y 380 is below the last line.
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, new Point(at(five).x, 380));
        mouse(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, at(five));
        mouse(MOUSE_RELEASED, 0, at(five));
        assertEquals("two three four five", selected().replaceAll("\\s+", " "));
    }

    @Test
    public void printLaysOutAtPaperWidthOverPagesAndLeavesTheScreenAlone() throws Exception {
        // The form's input becomes a child component of dc, and the 40-row table plus FILL make
        // the document longer than one page.
        Box h = load("<h1>Title</h1><form>Name <input name=n value=typed></form>" + FILL
                + "<table border=1>" + "<tr><td>a row<td>b".repeat(40) + "<tr></table><p>end");
        List<Point> screen = locations(h);
        // The input's component, whose screen position printing must leave unchanged.
        Component field = dc.getComponent(0);
        Point fieldAt = field.getLocation();
        Paper paper = new Paper(792);
        browser.printDoc(paper, false);
        assertTrue(paper.pages.size() >= 2);
        for (BufferedImage pg : paper.pages) {
            // 36 pixels is half an inch at 72 dpi; every page has ink between the margins and none
            // in its top or bottom 30 rows.
            assertTrue(ink(pg, 36, 792 - 36) > 0);
            assertEquals(0, ink(pg, 0, 30) + ink(pg, 792 - 30, 792)); // within the margins
        }
        // head is read again in case printing rebuilt the list.
        assertTrue("the screen's boxes moved", screen.equals(locations(head())));
        assertEquals(fieldAt, field.getLocation());
    }

    @Test
    public void pagesBreakBetweenLinesAndTableRowsWithColumnsOfEqualHeight() throws Exception {
        Box h = load("<pre>" + ("line" + " y".repeat(45) + "\n").repeat(100));
        // In pre text a whole line is one word box, so its height is the line height.
        int lh = word(h, "line" + " y".repeat(45)).height;
        // With a line height of 15 this is 607, and the paper is 679 high: the 607 plus two
        // 36-pixel margins.
        int ph = lh * 40 + lh / 2; // room for 40 lines and a half
        Paper paper = new Paper(ph + 72);
        browser.printDoc(paper, false);
        // 100 lines at 40 a page make 3 rows of pages (40, 40, 20), and the lines are too wide for
        // one page, so each row is split into 2 columns.
        assertEquals(6, paper.pages.size()); // 3 rows of 2 columns
        for (BufferedImage pg : paper.pages)
            assertEquals(0, ink(pg, 36 + ph - 3, 36 + ph)); // no line cut at the bottom
        for (int i = 0; i < 6; i += 2)
            assertEquals(bottomInk(paper.pages.get(i)), bottomInk(paper.pages.get(i + 1)), 2);

        h = load("<p>top<table border=1>" + "<tr><td>a row".repeat(30) + "</table>");
        BoxTable t = table(h);
        // No break inside the first row, and none for a position below the table.
        assertEquals(-1, t.findPageBreak(t.y + 3)); // never before the first row
        assertEquals(-1, t.findPageBreak(t.y + t.height + 5));
        // The break lies after the table's top and no lower than the asked position.
        int br = dc.findPageBreak(0, t.y + t.height / 2, h);
        assertTrue(br > t.y && br <= t.y + t.height / 2);
        for (Object o : t.getCellInfo())
            for (Box w = ((CellInfo) o).cell.getBoxListHead(); w != null; w = w.getNext())
                assertFalse(w.y < br && w.y + w.height > br); // between rows
    }

    /**
     * Polls every 100 ms without end; the test's timeout stops it if no dialog appears.
     */
    private static Dialog showingDialog() throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                    return (Dialog) w;
            Thread.sleep(100);
        }
    }

    @Test(timeout = 30000)
    public void printButtonOfAnEmbeddedBeanAsksForAJobAndItsDialogCloses() throws Exception {
        ICEBrowser ice = new ICEBrowser(); // built without a frame
        EventQueue.invokeAndWait(() -> {
            window.remove(browser);
            window.add(ice);
            window.validate();
        });
        ice.getBrowser().htmlAppend("<p>short");
        ice.getBrowser().htmlWait(false);
        boolean[] back = {false};
        // Posted rather than waited on, so the test thread is free to find and close the dialog
        // the action shows; back turns true once the action returns.
        EventQueue.invokeLater(() -> {
            ice.actionPerformed(new ActionEvent(ice, ActionEvent.ACTION_PERFORMED, "Print"));
            back[0] = true;
        });
        Dialog asked = showingDialog(); // the toolkit's print dialog, or its notice of no printer
        // Closing is delivered as a window event on the event thread, as a user's close would be.
        EventQueue.invokeAndWait(() -> asked.dispatchEvent(new WindowEvent(asked, WindowEvent.WINDOW_CLOSING)));
        while (!back[0]) // cancelled: nothing printed
            Thread.sleep(100);
        // printing that ends before show() still closes the dialog: dispose() waits for the event
        // thread, which only the modal show() frees
        Constructor<?> k = Class.forName("ice.htmlbrowser.ICEBrowser$PrintDialog")
                .getDeclaredConstructor(ICEBrowser.class, Frame.class, PrintJob.class);
        // A private nested class, built by reflection on the event thread with this test's Paper
        // as its job.
        k.setAccessible(true);
        Paper paper = new Paper(792);
        EventQueue.invokeAndWait(() -> {
            try {
                Dialog d = (Dialog) k.newInstance(ice, window, paper);
                // Holds the event thread before show, so the constructor's work gets time to
                // finish first.
                Thread.sleep(1000);
                d.show();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The short page fits on one sheet of the dialog's job.
        assertEquals(1, paper.pages.size());
    }

    private static int bottomInk(BufferedImage im) {
        // The lowest row holding ink, scanning up from the bottom; 0 for a blank page.
        int y = im.getHeight() - 1;
        while (y > 0 && ink(im, y, y + 1) == 0)
            y--;
        return y;
    }
}
