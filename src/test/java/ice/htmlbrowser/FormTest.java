package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.jar.*;
import javax.tools.ToolProvider;
import org.junit.*;

public class FormTest {
    private HttpServer server;
    /**
     * Filled by the server thread and polled with a timeout by the test thread.
     */
    private BlockingQueue<String> got = new LinkedBlockingQueue<>();
    /**
     * Read on the server thread for every plain request, so load sets it before navigating.
     */
    private String page;
    private Frame window = new Frame();
    private Browser browser = new Browser();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port; load reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = page.getBytes("ISO-8859-1");
            // The page's own GET has neither a query nor POST, so it gets page; a submission is
            // recorded instead.
            if (x.getRequestURI().getRawQuery() != null || x.getRequestMethod().equals("POST")) {
                got.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " "
                        + x.getRequestURI().getRawQuery() + " "
                        + new String(x.getRequestBody().readAllBytes(), "ISO-8859-1") + " "
                        + x.getRequestHeaders().getFirst("Content-Type"));
                b = "<p>answer".getBytes();
            }
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        window.add(browser);
        window.setSize(600, 300);
        window.setVisible(true);
    }

    @After
    public void stop() {
        window.dispose();
        server.stop(0);
    }

    private void load(String html) throws Exception {
        page = html;
        browser.gotoLocation("http://127.0.0.1:" + server.getAddress().getPort() + "/form.html");
        browser.htmlWait(false);
    }

    /**
     * Results follow a depth-first walk of the component tree, so tests index them in the order
     * the fields appear in the page.
     */
    private <T> List<T> find(Class<T> c) {
        List<T> l = new ArrayList<>();
        walk(browser, c, l);
        return l;
    }

    private static <T> void walk(Component p, Class<T> c, List<T> l) {
        if (c.isInstance(p))
            l.add(c.cast(p));
        if (p instanceof Container)
            for (Component k : ((Container) p).getComponents())
                walk(k, c, l);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more, so a condition
     * that becomes true at the end still passes.
     */
    private static void waitFor(BooleanSupplier b) throws Exception {
        for (int i = 0; i < 100 && !b.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(b.getAsBoolean());
    }

    private static void press(Button b) throws Exception {
        // Runs on the event dispatch thread and waits, so the form's reaction starts before the
        // test continues.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
    }

    @Test
    public void getSendsTheSuccessfulFieldsAndMovesThemWithThePage() throws Exception {
        // The twenty trailing paragraphs make the page tall enough to scroll; maxlength=5 limits
        // the first field.
        load("<form action='answer?old=1#x'><input name=t value='a b' maxlength=5>"
                + "<input type=password name=pw value=x><input type=checkbox name=c1 value=yes>"
                + "<input type=checkbox name=c2 checked><input type=radio name=r value=1 checked>"
                + "<input type=radio name=r value=2><input type=radio name=q value=z>"
                + "<input type=hidden name=h value='&amp;='><select name=s><option>One"
                + "<option value=2 selected>Two</select><select name=m multiple><option selected>A"
                + "<option>B<option selected>C</select><textarea name=ta>some text</textarea>"
                + "<input type=submit name=go value=Go><input type=submit name=no>"
                + "<p>.</p>".repeat(20) + "</form>");
        List<TextField> t = find(TextField.class);
        List<Checkbox> c = find(Checkbox.class);
        assertEquals('*', t.get(1).getEchoChar());
        EventQueue.invokeAndWait(() -> {
            t.get(0).setText("abcdefgh");
            // Checkbox order is c1, c2, r=1, r=2, q, so these calls check c1, the second r radio
            // and q.
            c.get(0).setState(true);
            c.get(3).setState(true);
            c.get(4).setState(true);
        });
        // Text set past maxlength is cut back to its first five characters.
        waitFor(() -> t.get(0).getText().equals("abcde"));
        assertFalse(c.get(2).getState()); // one radio per name
        Thread.sleep(500);
        int y = t.get(0).getY();
        browser.setScrollPosition(0, 40);
        waitFor(() -> t.get(0).getY() == y - 40);
        // A relayout caused by resizing while scrolled must keep the field at the scrolled
        // position.
        window.setSize(640, 300); // laid out again while scrolled
        Thread.sleep(500);
        assertEquals(y - 40, t.get(0).getY());
        // A submit button without a value gets the default label.
        assertEquals("Submit Query", find(Button.class).get(1).getLabel());
        press(find(Button.class).get(0));
        // The action's old query and fragment are dropped; c2 without a value sends "on"; "&=" is
        // escaped; spaces become "+"; a multiple select sends each selected option; only the
        // pressed submit is sent. The body is empty and there is no Content-Type.
        assertEquals("GET /answer t=abcde&pw=x&c1=yes&c2=on&r=2&q=z&h=%26%3D&s=2&m=A&m=C&ta=some+text&go=Go  null",
                got.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void resetRestoresAndImagePostsTheClick() throws Exception {
        load("<form method=post><table><tr><td>cell<td><input name=u value=in></table>"
                + "<input name=t value=init><input type=image name=img src=i.png width=40 height=20>"
                + "<input type=checkbox name=c checked><input type=checkbox name=d><input type=radio name=r value=1>"
                + "<input type=radio name=r value=2 checked><input type=radio name=q><select name=s><option>One<option selected>"
                + "Two</select><textarea name=ta>orig</textarea><input type=reset></form>");
        // TextComponent covers both fields and the textarea: u in the table cell, t, then ta.
        List<TextComponent> t = find(TextComponent.class);
        List<Checkbox> c = find(Checkbox.class);
        Choice s = find(Choice.class).get(0);
        EventQueue.invokeAndWait(() -> {
            for (TextComponent x : t)
                x.setText("new");
            c.get(0).setState(false);
            // i goes 1, 2, 4 because it doubles, checking d, the r=1 radio and q after c was
            // cleared.
            for (int i = 1; i < 5; i += i)
                c.get(i).setState(true);
            s.select(0);
        });
        press(find(Button.class).get(0));
        assertEquals("in init orig", t.get(0).getText() + " " + t.get(1).getText() + " " + t.get(2).getText());
        // After reset: c on, d off, r=1 off, r=2 on, q off.
        assertEquals("10010", "" + find(Checkbox.class).stream().map(x -> x.getState() ? "1" : "0").reduce("", String::concat));
        assertEquals(1, s.getSelectedIndex());

        // Waits until u sits in the second cell, to the right and above t.
        waitFor(() -> t.get(0).getX() > 30 && t.get(0).getY() < t.get(1).getY()); // in its cell
        Thread.sleep(500);
        // The image input follows t; with its 20-pixel height bottom-aligned with t, this point
        // lies 7 pixels into the image and 5 below its top, matching img.x=7 and img.y=5.
        Component f = t.get(1), doc = f.getParent();
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            EventQueue.invokeAndWait(() -> doc.dispatchEvent(new MouseEvent(doc, id, 0, 0,
                    f.getX() + f.getWidth() + 7, f.getY() + f.getHeight() - 15, 1, false, MouseEvent.BUTTON1)));
        // Without an action the form posts to its own page; unchecked boxes and the q radio, which
        // has no checked member, are left out.
        assertEquals("POST /form.html null u=in&t=init&img.x=7&img.y=5&c=on&r=2&s=Two&ta=orig "
                + "application/x-www-form-urlencoded", got.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 20000)
    public void formWithoutActionInAPageWithoutURL() throws Exception {
        // The page has no URL, so the form has nothing to resolve an action against; the timeout
        // catches a hang.
        browser.htmlAppend("<form><input name=a></form><p>after");
        browser.htmlWait(false);
        assertEquals(1, find(TextField.class).size());
    }

    @Test
    public void appletIsLoadedPlacedAndRun() throws Exception {
        Path dir = Files.createTempDirectory("applet"), src = dir.resolve("Probe.java");
        // Probe logs its lifecycle calls by appending them to the "probe" system property, which
        // the test thread can read.
        Files.writeString(src, "package pkg; public class Probe extends java.applet.Applet {"
                + " public void init() { log(getParameter(\"Greeting\") + ' ' + getWidth()); }"
                + " public void start() { log(\"start\"); } public void stop() { log(\"stop\"); }"
                + " public void destroy() { log(\"destroy\"); } void log(String s) {"
                + " System.setProperty(\"probe\", System.getProperty(\"probe\", \"\") + s + ' '); } }");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.toString(), src.toString());
        Files.createDirectory(dir.resolve("lib"));
        // The class goes into lib/a.jar, so it can be loaded only through the codebase and archive
        // attributes.
        try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(dir.resolve("lib/a.jar")))) {
            j.putNextEntry(new JarEntry("pkg/Probe.class"));
            j.write(Files.readAllBytes(dir.resolve("pkg/Probe.class")));
        }
        Path html = dir.resolve("p.html");
        Files.writeString(html, "<applet code=pkg.Probe.class codebase=lib archive=a.jar width=120 height=50>"
                + "<param name=x value=y>".repeat(500) // so the box is laid out before init
                + "<param name=GREETING value=hi></applet><applet code=Missing width=30 height=30></applet>");
        List<Object> status = new Vector<>();
        browser.addPropertyChangeListener("statusString", e -> status.add(e.getNewValue()));
        System.clearProperty("probe");
        browser.gotoLocation(html.toUri().toString());
        browser.htmlWait(false);
        // GREETING in the page matches getParameter("Greeting") here, and init already sees the
        // width of 120.
        waitFor(() -> "hi 120 start ".equals(System.getProperty("probe")));
        Applet a = find(Applet.class).get(0);
        waitFor(() -> a.isShowing() && a.getParent().getSize().equals(new Dimension(120, 50)));
        // The second applet's class cannot be found, and its name must appear in a status message.
        assertTrue(status.toString().contains("Missing"));
        // Leaving the page must stop and then destroy the applet.
        browser.gotoLocation(dir.resolve("none.html").toUri().toString());
        waitFor(() -> "hi 120 start stop destroy ".equals(System.getProperty("probe")));
    }
}
