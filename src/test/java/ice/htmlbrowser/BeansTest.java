/*
 * These tests check the bean info, serialization, the bars around the page, and how a Browser
 * draws an HTML string and reports its properties. show puts a component into the shared frame on
 * the event thread. page writes a temporary file and returns its URL. until polls a condition, and
 * lines builds 40 paragraphs so a page grows taller than the viewport.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.beans.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BeansTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets its own frame, which close
     * disposes.
     */
    private Frame frame = new Frame();

    @After
    public void close() {
        frame.dispose();
    }

    private void show(Component c) throws Exception {
        EventQueue.invokeAndWait(() -> {
            frame.add(c);
            frame.setSize(500, 400);
            frame.setVisible(true);
        });
    }

    private String page(String name, String html) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (Writer w = new FileWriter(f)) {
            w.write(html);
        }
        return f.toURI().toURL().toString();
    }

    private static void until(BooleanSupplier c) throws InterruptedException {
        // It polls up to 200 times at 50 ms, about 10 s; the final assert checks once more, so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    private static String lines() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 40; i++)
            s.append("<p>line ").append(i);
        return s.toString();
    }

    @Test
    public void beanInfoResolvesAgainstICEBrowser() throws Exception {
        BeanInfo bi = new ICEBrowserBeanInfo();
        assertEquals(ICEBrowser.class, bi.getBeanDescriptor().getBeanClass());
        PropertyDescriptor[] p = bi.getPropertyDescriptors();
        // The default property must be currentLocation, and every property must have a setter,
        // with its name as the failure message.
        assertEquals("currentLocation", p[bi.getDefaultPropertyIndex()].getName());
        for (int i = 0; i < p.length; i++)
            assertNotNull(p[i].getName(), p[i].getWriteMethod());
        // Icon kinds 1 to 4 are the four BeanInfo colour and mono sizes; MediaTracker waits for
        // loading so the width is known.
        for (int k = 1; k <= 4; k++) {
            Image im = bi.getIcon(k);
            MediaTracker t = new MediaTracker(frame);
            t.addImage(im, 0);
            t.waitForAll();
            assertTrue(im.getWidth(null) >= 16);
        }
    }

    @Test
    public void externalizedBrowserComesBackTheSame() throws Exception {
        String loc = page("a.html", "<h1>A</h1>");
        ICEBrowser ice = new ICEBrowser(loc, null);
        ice.setName("bean");
        ice.setSize(321, 234);
        ice.setVisibleControl(false);
        // The bean is serialized in memory and read back; its size, name, control flag, child
        // count and location must survive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ice);
        }
        ICEBrowser back = (ICEBrowser) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new Dimension(321, 234), back.getSize());
        assertEquals("bean", back.getName());
        assertFalse(back.isVisibleControl());
        assertEquals(2, back.getComponentCount()); // the page and the status line
        assertEquals(loc, back.getCurrentLocation());
    }

    @Test
    public void barsComeAndGoAndLocationChangesThePage() throws Exception {
        page("b.html", lines());
        ICEBrowser ice = new ICEBrowser(page("a.html", "<h1>A</h1>"), null);
        show(ice);
        Browser b = ice.getBrowser();
        EventQueue.invokeAndWait(() -> {
            // With both bars shown, the Browser sits strictly inside ice, with room above and
            // below it; with both hidden, it fills ice.
            assertTrue(b.getY() > 0 && b.getY() + b.getHeight() < ice.getHeight());
            ice.setVisibleControl(false);
            ice.setVisibleStatus(false);
            assertEquals(ice.getSize(), b.getBounds().getSize());
            ice.setVisibleControl(true);
            ice.setVisibleStatus(true);
            assertTrue(b.getY() > 0 && b.getY() + b.getHeight() < ice.getHeight());
        });
        assertTrue(ice.getCurrentLocation().endsWith("/a.html"));
        // The relative name resolves against the current page, giving a location ending in
        // /b.html.
        ice.setCurrentLocation("b.html");
        assertTrue(ice.getCurrentLocation().endsWith("/b.html"));
        until(() -> b.getDocumentSize().height > b.getViewportSize().height);
    }

    @Test
    public void htmlStringIsDrawnAndReported() throws Exception {
        Browser b = new Browser();
        Hashtable ev = new Hashtable();
        // The map keeps the last non-null value for each property name.
        b.addPropertyChangeListener(e -> {
            if (e.getNewValue() != null)
                ev.put(e.getPropertyName(), e.getNewValue());
        });
        show(b);
        // nothing loaded: the current frame is a frameset without a document
        assertEquals("", b.getSelectedText());
        b.setHtmlBackground(Color.blue);
        // The meta tag must come back as the windowType property.
        b.htmlAppend("<title>T</title><meta type=window-type content=popup>" + lines());
        b.htmlWait(true);
        // parsing that ends between htmlWait's look at the flag and its wait still ends the wait
        DocContainer dc = (DocContainer) ((Container) b.getComponent(0)).getComponent(2);
        Field lock = DocContainer.class.getDeclaredField("parse_lock");
        lock.setAccessible(true);
        Thread w = new Thread(() -> b.htmlWait(false));
        w.setDaemon(true);
        // Resetting the flag makes htmlWait(false) actually wait.
        dc.setParsingDone(false, false);
        synchronized (lock.get(dc)) {
            w.start();
            // BLOCKED means w is stuck entering the monitor held here, and done is set before it
            // is released, so w must still see it.
            until(() -> w.getState() == Thread.State.BLOCKED);
            dc.setParsingDone(true, false);
        }
        w.join(5000);
        assertFalse(w.isAlive());
        assertEquals("T", ev.get("documentTitle"));
        assertEquals("popup", ev.get("windowType"));
        until(() -> String.valueOf(ev.get("parsingProgress")).endsWith(" _top"));
        until(() -> { // laid out to the viewport's width, taller than it
            Dimension v = b.getViewportSize(), d = b.getDocumentSize();
            return v.height > 0 && d.height > v.height && d.width <= v.width;
        });
        Dimension vp = b.getViewportSize();
        b.setHtmlBackground(Color.blue);
        // A scroll far past the end clamps to document height minus viewport height; for example,
        // 900 and 300 give y 600.
        EventQueue.invokeAndWait(() -> b.setScrollPosition(0, 100000));
        Point p = b.getScrollPosition();
        assertEquals(b.getDocumentSize().height - b.getViewportSize().height, p.y);
        assertEquals(p, ev.get("scrollPosition"));
        // The corner pixel must be the blue background, and more than 100 pixels in the 40
        // leftmost columns must differ from it, meaning text was drawn.
        Robot r = new Robot();
        until(() -> {
            BufferedImage im = r.createScreenCapture(new Rectangle(b.getLocationOnScreen(), vp));
            int text = 0;
            for (int y = 0; y < vp.height; y++)
                for (int x = 0; x < 40; x++)
                    text += im.getRGB(x, y) == Color.blue.getRGB() ? 0 : 1;
            return im.getRGB(2, 2) == Color.blue.getRGB() && text > 100;
        });
        b.htmlClear();
        assertEquals(new Dimension(0, 0), b.getDocumentSize());
        String loc = page("c.html", "<p>C");
        // documentBase is reported at once; the status later starts with "Reading", as ProcessURL
        // shows once connected.
        b.gotoLocation(loc, "_top", null);
        assertEquals(loc, ev.get("documentBase"));
        until(() -> String.valueOf(ev.get("statusString")).startsWith("Reading"));
    }
}
