/*
 * Checks where the layout places words, line breaks, list marks, floats, rules, tables and images.
 * Each test writes HTML to a temporary file, loads it into a Browser shown in an AWT Frame, and
 * reads the DocContainer's private boxListHead chain by reflection. load waits until the layout
 * stops changing, then records the left margin m and the viewport width w, which the assertions
 * use as the content edges. Some tests call the container's mouse handlers directly and read the
 * latest "statusString" value, which start stores in status.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.*;

/** Layout of words, breaks, lists, floats, rules, tables and images as VisDocument places them. */
public class BoxesTest {
    private Frame window = new Frame();
    private Browser browser = new Browser();
    private DocContainer dc;
    private Path dir;
    /**
     * Latest "statusString" value, updated by the listener added in start; tests read it right
     * after a simulated pointer move.
     */
    private String status = "";
    /**
     * m is taken from the first box's x after load, so assertions treat w - m as the right content
     * edge, assuming equal side margins.
     */
    private int m, w; // left margin, viewport width

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("boxes");
        // The 100x80 size matters: floats with HSPACE=2 and the linked ISMAP image are expected to
        // be 104 wide, 100 plus 2 on each side.
        BufferedImage red = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(red, "png", dir.resolve("red.png").toFile());
        window.add(browser);
        window.setSize(400, 500);
        window.setVisible(true);
        browser.addPropertyChangeListener("statusString", e -> status = (String) e.getNewValue());
    }

    @After
    public void stop() {
        window.dispose();
    }

    private List<Box> load(String html) throws Exception {
        // ISO-8859-1 writes each character of the test HTML as a single byte.
        Files.write(dir.resolve("p.html"), html.getBytes("ISO-8859-1"));
        browser.gotoLocation(dir.resolve("p.html").toUri().toString());
        browser.htmlWait(false);
        dc = find(browser);
        String was = "";
        for (int i = 0; i < 50; i++) { // until the layout thread (and image relayouts) settle
            Thread.sleep(200);
            // Fingerprint of one layout pass: two equal samples in a row with a non-empty list end
            // the wait; after 50 tries, about 10 seconds, it goes on anyway.
            String now = browser.getDocumentSize() + " " + boxes().toString().length();
            if (now.equals(was) && !boxes().isEmpty())
                break;
            was = now;
        }
        w = browser.getViewportSize().width;
        // Throws if the page produced no boxes, because the margin comes from the first box.
        m = boxes().get(0).x;
        // A fresh snapshot; boxes created by later relayouts are not in this list.
        return boxes();
    }

    private static DocContainer find(Component c) {
        if (c instanceof DocContainer)
            return (DocContainer) c;
        // Depth-first search in component order; a non-container is searched over an empty array,
        // so the search ends at leaves.
        for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
            if (find(k) != null)
                return find(k);
        return null;
    }

    private List<Box> boxes() throws Exception {
        Field f = DocContainer.class.getDeclaredField("boxListHead");
        f.setAccessible(true);
        return list((Box) f.get(dc));
    }

    private static List<Box> list(Box b) {
        List<Box> l = new ArrayList<>();
        for (; b != null; b = b.getNext())
            l.add(b);
        return l;
    }

    /**
     * Exact match on the output string, first hit only; a missing word yields null, so the
     * caller's assertion fails with a NullPointerException.
     */
    private static BoxWord word(List<Box> l, String text) {
        for (Box b : l)
            if (b instanceof BoxWord && ((BoxWord) b).getOutputString().equals(text))
                return (BoxWord) b;
        return null;
    }

    private static <T> T first(List<Box> l, Class<T> c) {
        for (Box b : l)
            if (c.isInstance(b))
                return c.cast(b);
        return null;
    }

    private void mouse(int id, int x, int y) {
        // The handler is called directly on the test thread, not posted to the event queue, so its
        // effect on status is visible as soon as this returns.
        MouseEvent e = new MouseEvent(dc, id, 0, 0, x, y, 1, false);
        if (id == MouseEvent.MOUSE_MOVED)
            dc.mouseMoved(e);
        else if (id == MouseEvent.MOUSE_DRAGGED)
            dc.mouseDragged(e);
        else
            dc.mouseReleased(e);
    }

    @Test
    public void wordsWrapAndBreaksParagraphsAlignmentAndRulesStartLines() throws Exception {
        // Sixty short words, "w0 " to "w59 ", force wrapping in the 400-pixel-wide window.
        StringBuilder s = new StringBuilder("<P>");
        for (int i = 0; i < 60; i++)
            s.append("w").append(i).append(' ');
        List<Box> l = load(s + "<BR>after<P>para<CENTER>mid<H3>head</H3></CENTER>x<HR WIDTH=50% ALIGN=CENTER>end");
        int starts = 0;
        Box p = null;
        for (int i = 0; i < 60; i++) {
            BoxWord b = word(l, "w" + i);
            // No word may cross the right content edge.
            assertTrue(b.x + b.width <= w - m);
            if (b.x == m) { // a line start drops the leading space
                starts++;
                assertFalse(b.getSelectedText().startsWith(" "));
                if (p != null)
                    assertEquals(p.y + p.height, b.y);
            } else {
                // A word inside a line carries its leading space, abuts the previous word and
                // shares its y.
                assertEquals(" w" + i, b.getSelectedText());
                assertEquals(p.x + p.width, b.x);
                assertEquals(p.y, b.y);
            }
            p = b;
        }
        assertTrue(starts >= 3);
        Box after = word(l, "after"), para = word(l, "para"), mid = word(l, "mid");
        assertEquals(m, after.x);
        assertEquals(p.y + p.height, after.y);
        // For example, with word height 15, "after" at y 100 puts "para" at 130.
        assertEquals(after.y + 2 * after.height, para.y); // P leaves one blank line
        // Centred means the left and right gaps are equal, within one pixel for integer rounding.
        assertEquals(mid.x - m, w - m - mid.x - mid.width, 1);
        Box head = word(l, "head"); // a heading takes the alignment around it
        assertEquals(head.x - m, w - m - head.x - head.width, 1);
        BoxHorRule hr = first(l, BoxHorRule.class);
        assertTrue(hr.y >= word(l, "x").y + word(l, "x").height); // the rule starts a line
        // WIDTH=50% is half the content width: with w 400 and m 10 that is (400 - 20) / 2 = 190.
        assertEquals((w - 2 * m) / 2, hr.width);
        assertEquals(hr.x - m, w - m - hr.x - hr.width, 1);
        assertEquals(m, word(l, "end").x);
        assertEquals(hr.y + hr.height, word(l, "end").y);
    }

    @Test
    public void everyListItemStartsALineWithItsMarkHangingLeft() throws Exception {
        List<Box> l = load("<UL><LI>one<LI>two words</UL>end");
        Box one = word(l, "one"), two = word(l, "two");
        for (Box item : new Box[] {one, two}) {
            // The box just before each item's first word is taken as its list mark.
            Box mark = l.get(l.indexOf(item) - 1);
            assertEquals(11, mark.getAttrib());
            // Item text is indented 40 pixels, and the mark ends exactly where the text begins, so
            // the mark hangs in the indent.
            assertEquals(m + 40, item.x);
            assertEquals(item.x, mark.x + mark.width);
            assertEquals(item.y, mark.y);
        }
        assertEquals(one.y + one.height, two.y);
        assertEquals(m, word(l, "end").x);
    }

    @Test
    public void floatingImageStartsALineAndTextFlowsBesideIt() throws Exception {
        List<Box> l = load("some words <IMG SRC=red.png ALIGN=LEFT HSPACE=2> beside it");
        Box some = word(l, "some"), words = word(l, "words"), img = first(l, BoxImage.class);
        assertEquals(some.y, words.y);
        // A float does not join the line already begun; it goes below "some words".
        assertEquals(words.y + words.height, img.y);
        assertEquals(m, img.x);
        assertEquals(104, img.width);
        // Text after the float starts beside it, at its top and right of its 104-pixel width.
        assertEquals(m + 104, word(l, "beside").x);
        assertEquals(img.y, word(l, "beside").y);
    }

    @Test
    public void shorterFloatsBesideATallOneKeepLinesBesideItAndThePageHoldsIt() throws Exception {
        // A 100x300 left float followed by 40x20 left and right floats; every word must stay right
        // of the tall float even after the short ones end.
        List<Box> l = load("<IMG SRC=red.png ALIGN=LEFT WIDTH=100 HEIGHT=300><IMG SRC=red.png ALIGN=LEFT WIDTH=40"
                + " HEIGHT=20><IMG SRC=red.png ALIGN=RIGHT WIDTH=40 HEIGHT=20>" + "word ".repeat(60));
        for (Box b : l)
            if (b instanceof BoxWord)
                assertTrue(b.x >= m + 100);
        assertTrue(browser.getDocumentSize().height >= first(l, BoxImage.class).y + 300);
    }

    @Test
    public void clearBreakMovesTheNextLineBelowTheFloat() throws Exception {
        // BR CLEAR=ALL must push "ab" to the margin at the float's bottom edge.
        List<Box> l = load("<IMG SRC=red.png ALIGN=LEFT> beside<BR CLEAR=ALL>ab cd");
        Box img = first(l, BoxImage.class), ab = word(l, "ab");
        assertEquals(m, ab.x);
        assertEquals(img.y + img.height, ab.y);
    }

    @Test
    public void tableCellsAreLaidOutInPlaceAndAnswerTheMouse() throws Exception {
        List<Box> l = load("<TABLE BORDER=1><TR><TD>cell one</TD><TD><A HREF=go.html>link</A> two</TD>"
                + "<TR><TD COLSPAN=2>wide <TABLE BORDER=1><TR><TD>in</TD><TD>ner</TD></TABLE></TABLE>after");
        BoxTable t = first(l, BoxTable.class);
        // Cells come in document order: 0 and 1 are the first row and 2 is the COLSPAN=2 cell;
        // each has its own box list.
        Vector cells = t.getCellInfo();
        List<Box> c0 = list(((CellInfo) cells.get(0)).cell.getBoxListHead());
        List<Box> c1 = list(((CellInfo) cells.get(1)).cell.getBoxListHead());
        List<Box> c2 = list(((CellInfo) cells.get(2)).cell.getBoxListHead());
        Box one = word(c0, "one"), link = word(c1, "link"), wide = word(c2, "wide");
        assertTrue(one.x > t.x && one.y > t.y);
        // The second cell lies right of "one" and leaves at least 30 pixels before the table's
        // right edge.
        assertTrue(link.x > one.x + one.width && link.x + 30 < t.x + t.width);
        assertEquals(one.y, link.y);
        assertTrue(wide.y > one.y + one.height && wide.y + wide.height < t.y + t.height);
        BoxTable inner = first(c2, BoxTable.class);
        Box ner = word(list(((CellInfo) inner.getCellInfo().get(1)).cell.getBoxListHead()), "ner");
        assertTrue(ner.x > inner.x && ner.y > inner.y && ner.y + ner.height < inner.y + inner.height);
        assertTrue(word(l, "after").y >= t.y + t.height);

        // Hovering the link shows its resolved URL; hovering plain text clears status to "".
        mouse(MouseEvent.MOUSE_MOVED, link.x + 2, link.y + 5);
        assertTrue(status, status.endsWith("/go.html"));
        mouse(MouseEvent.MOUSE_MOVED, one.x + 2, one.y + 5);
        assertEquals("", status);
        for (int x = word(c0, "cell").x + 1; x < link.x + 25; x += 4) // a drag is many events
            mouse(MouseEvent.MOUSE_DRAGGED, x, one.y + 5);
        String sel = browser.getSelectedText();
        // The drag across the first row must select text from both cells but nothing from the
        // second row.
        assertTrue(sel, sel.contains("cell one") && sel.contains("link two") && !sel.contains("wide"));

        BoxTable copy = (BoxTable) t.clone(); // printing lays out a deep copy
        // The copy is laid out and moved 1000 pixels down; its boxes move while the original's
        // stay, so the cells are copied rather than shared.
        copy.layout(w, false);
        copy.move(0, 1000);
        Box copyOne = word(list(((CellInfo) copy.getCellInfo().get(0)).cell.getBoxListHead()), "one");
        assertNotSame(one, copyOne);
        assertTrue(copyOne.y > 1000 && one.y < 1000);
    }

    @Test
    public void imageMapAndIsmapLinksFollowThePointer() throws Exception {
        List<Box> l = load("<IMG SRC=red.png USEMAP=#m><A HREF=go.html><IMG SRC=red.png ISMAP></A>"
                + "<MAP NAME=m><AREA SHAPE=RECT COORDS=0,0,50,80 HREF=left.html><AREA SHAPE=DEFAULT HREF=all.html></MAP>");
        // The USEMAP image is the first BoxImage; the box right after it is the ISMAP image inside
        // the link.
        Box map = first(l, BoxImage.class), ismap = l.get(l.indexOf(map) + 1);
        assertEquals(100, map.width);
        assertEquals(104, ismap.width); // link border
        // Point (20,30) in image coordinates falls inside the RECT area 0,0,50,80; x 70 falls
        // outside it, so the DEFAULT area applies.
        mouse(MouseEvent.MOUSE_MOVED, map.x + 20, map.y + 30);
        assertTrue(status, status.endsWith("/left.html"));
        mouse(MouseEvent.MOUSE_MOVED, map.x + 70, map.y + 30); // another area of the same image
        assertTrue(status, status.endsWith("/all.html"));
        map.layout(w, false);
        assertEquals(100, map.width); // an area's link does not frame the image
        // The ISMAP box has a 2-pixel link border, so a release at (22,32) in box coordinates is
        // image point (20,30), sent as the query "?20,30".
        mouse(MouseEvent.MOUSE_RELEASED, ismap.x + 22, ismap.y + 32);
        // Polls for up to about 5 seconds until the browser has moved to a location with a query.
        for (int i = 0; i < 50 && !browser.getCurrentLocation().contains("?"); i++)
            Thread.sleep(100);
        assertTrue(browser.getCurrentLocation(), browser.getCurrentLocation().endsWith("/go.html?20,30"));
    }
}
