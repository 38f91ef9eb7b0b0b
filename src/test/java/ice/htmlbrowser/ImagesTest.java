/*
 * Serves generated PNG images and HTML pages from a local HTTP server and loads them into a
 * Browser inside a Frame. It then inspects the resulting boxes through reflection. Each test loads
 * one page with load() and waits by polling a condition on the image boxes. It then compares box
 * sizes and positions, or paints into offscreen buffers and compares pixels. The server answers
 * from the files map, so anything a test serves must be put there before the browser asks for it.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;

/** Images served over http: their sizes, sizes that arrive late, failures, a tiled background. */
public class ImagesTest {
    private Frame window = new Frame();
    private Browser browser = new Browser();
    private HttpServer server;
    /**
     * Response bodies by request path; a path missing here is answered with 404.
     */
    private Map<String, byte[]> files = new HashMap<>();
    /**
     * The blue 10 x 12 corner makes the tile asymmetric, so the pixel check in the background test
     * fails if the tiling is shifted.
     */
    private BufferedImage tile = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);

    @Before
    public void start() throws Exception {
        BufferedImage red = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 100, 80);
        files.put("/red.png", png(red));
        files.put("/slow.png", png(red));
        g = tile.getGraphics();
        g.setColor(Color.yellow);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.blue);
        g.fillRect(0, 0, 10, 12);
        files.put("/tile.png", png(tile));
        // Port 0 lets the system pick a free port, which is read back later through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/slow"))
                try {
                    Thread.sleep(1500); // after the page's first layout
                } catch (InterruptedException e) {
                }
            byte[] b = files.get(p);
            // A length of -1 tells HttpServer the response has no body.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null)
                ex.getResponseBody().write(b);
            ex.close();
        });
        // With a thread per exchange, the sleeping slow.png request does not delay the other
        // requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        window.add(browser);
        window.setSize(400, 500);
    }

    @After
    public void stop() {
        window.dispose();
        server.stop(0);
    }

    private static byte[] png(BufferedImage i) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    private DocContainer load(String html) throws Exception {
        files.put("/p.html", html.getBytes("ISO-8859-1"));
        browser.gotoLocation("http://127.0.0.1:" + server.getAddress().getPort() + "/p.html");
        browser.htmlWait(true);
        Component c = browser;
        // Descends through the last child of each container until it reaches the page's
        // DocContainer.
        while (!(c instanceof DocContainer))
            c = ((Container) c).getComponent(((Container) c).getComponentCount() - 1);
        return (DocContainer) c;
    }

    private static List<Box> boxes(DocContainer dc) throws Exception {
        // The box list is private, so it is read by reflection and then walked through getNext.
        java.lang.reflect.Field f = DocContainer.class.getDeclaredField("boxListHead");
        f.setAccessible(true);
        return list((Box) f.get(dc));
    }

    private static void waitFor(BooleanSupplier c) throws Exception {
        // Polls for up to about 10 s without failing on timeout, so the asserts that follow report
        // any failure; the extra 300 ms pause comes either way.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
            Thread.sleep(100);
        Thread.sleep(300);
    }

    private static List<Box> list(Box b) {
        List<Box> l = new ArrayList<>();
        for (; b != null; b = b.getNext())
            l.add(b);
        return l;
    }

    private static <T> List<T> all(List<Box> l, Class<T> c) {
        List<T> r = new ArrayList<>();
        for (Box b : l)
            if (c.isInstance(b))
                r.add(c.cast(b));
        return r;
    }

    private static List<Box> cell(BoxTable t, int i) {
        return list(((CellInfo) t.getCellInfo().get(i)).cell.getBoxListHead());
    }

    @Test
    public void imagesTakeTheirOwnOrTheGivenSizeAndAFailedOneAPlaceholder() throws Exception {
        window.setVisible(true);
        DocContainer dc = load("<IMG SRC=red.png> <IMG SRC=red.png WIDTH=50> <IMG SRC=red.png WIDTH=50 HEIGHT=20>"
                + " <IMG SRC=red.png WIDTH=50% HEIGHT=10> <IMG SRC=none.png> after");
        List<Box> l = boxes(dc);
        List<BoxImage> im = all(l, BoxImage.class);
        waitFor(() -> im.get(0).width == 100);
        // The available width is the viewport minus the first box's left offset, taken on both
        // sides, so WIDTH=50% expects half of it.
        int avail = browser.getViewportSize().width - 2 * l.get(0).x;
        // Width and height pairs: the natural 100 x 80; WIDTH=50 keeping the aspect ratio (80 * 50
        // / 100 = 40); both given; a percentage width; and a 16 x 16 placeholder for the missing
        // none.png.
        int[] sizes = {100, 80, 50, 40, 50, 20, avail / 2, 10, 16, 16};
        for (int i = 0; i < 5; i++)
            assertEquals("image " + i, new Dimension(sizes[2 * i], sizes[2 * i + 1]), im.get(i).size());
        assertTrue(l.get(l.size() - 1).x > im.get(4).x); // the page goes on after the failed one
        BufferedImage shot = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
        im.get(2).paint(shot.getGraphics());
        // A fresh TYPE_INT_RGB buffer is black, so red at (49,19) and black at (50,20) show the
        // picture fills exactly 50 x 20.
        assertEquals(Color.red.getRGB(), shot.getRGB(49, 19)); // scaled to WIDTH x HEIGHT
        assertEquals(Color.black.getRGB(), shot.getRGB(50, 20));
    }

    @Test
    public void aSizeArrivingLateLaysThePageOutAgainAlsoInNestedTables() throws Exception {
        window.setVisible(true);
        DocContainer dc = load("<IMG SRC=slow.png> after <TABLE BORDER=1><TR><TD><TABLE BORDER=1><TR><TD>"
                + "<IMG SRC=slow.png></TD></TABLE></TD><TD>next</TD></TABLE>");
        List<Box> l = boxes(dc);
        BoxImage top = all(l, BoxImage.class).get(0);
        BoxTable outer = all(l, BoxTable.class).get(0);
        // The image inside the first cell of the table nested in the outer table's first cell.
        BoxImage inner = all(cell(all(cell(outer, 0), BoxTable.class).get(0), 0), BoxImage.class).get(0);
        Box next = cell(outer, 1).get(cell(outer, 1).size() - 1);
        // Waits until the second column sits to the right of the inner image's final 100 px width.
        waitFor(() -> next.x >= inner.x + 100);
        assertEquals(100, top.width);
        // The box after the top image starts 100 px to its right, so the line was laid out again
        // with the real width.
        assertEquals(top.x + 100, l.get(l.indexOf(top) + 1).x);
        assertEquals(100, inner.width);
        assertTrue(next.x + " " + inner.x, next.x >= inner.x + 100); // its column grew to hold it
    }

    @Test
    public void backgroundImageIsTiledBehindThePageAlsoWhileScrolling() throws Exception {
        StringBuilder s = new StringBuilder("<BODY BACKGROUND=tile.png>");
        for (int i = 0; i < 60; i++)
            s.append("<P>line");
        DocContainer dc = load(s.toString()); // loaded before the window shows, as at start-up
        Thread.sleep(500);
        window.setVisible(true);
        Thread.sleep(1000);
        // An offset of 7, not a multiple of the 20 px tile, checks that the pattern follows the
        // scrolled document.
        for (int sy : new int[] {0, 7}) {
            browser.setScrollPosition(0, sy);
            Dimension v = browser.getViewportSize();
            BufferedImage shot = new BufferedImage(v.width, v.height, BufferedImage.TYPE_INT_RGB);
            dc.paintInterior(shot.getGraphics());
            // Samples start at x = 100, right of the short line words. The expected pixel is the
            // tile at (x mod 20, (y + scroll) mod 20); for example, y 0 at scroll 7 gives tile row
            // 7.
            for (int x = 100; x < v.width; x += 7)
                for (int y = 0; y < v.height; y += 5)
                    assertEquals(x + "," + y, tile.getRGB(x % 20, (y + sy) % 20), shot.getRGB(x, y));
        }
    }
}
