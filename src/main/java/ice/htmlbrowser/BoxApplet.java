/*
 * Loads an APPLET's class through a URLClassLoader over the code base and the ARCHIVE jars, then
 * puts the instance into a holder Container that is placed over the box, serving as the applet's
 * stub and context. Callers build it with getBoxApplet, apply the setters, and then call init.
 * layout computes the box size, and fit sizes the holder and the applet to it on the event thread.
 * The ActiveBox calls drive the applet's life: activeShow starts it, activeInterrupt stops it, and
 * activeHide stops and destroys it.
 */
package ice.htmlbrowser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * An APPLET in the page: loads the class from CODEBASE and the ARCHIVE jars and is the applet's
 * stub and context. Negative sizes are percent of the available width / the viewport height.
 */
class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext {
    /**
     * Document base, viewport size and status line come from frame; target is where
     * showDocument(url) loads.
     */
    private FrameInfo frame;
    private String code, target = "_self";
    private URL codeBase;
    /**
     * Empty by default, so the loader then searches only the code base.
     */
    private String[] archives = {};
    /**
     * w and h are the requested applet size, with a negative value meaning a percent; font is the
     * index handed to doc.getFont.
     */
    private int w, h, hspace, vspace, font;
    /**
     * params is keyed by upper-case name; streams holds what the applet stores through setStream.
     */
    private Hashtable params = new Hashtable(), streams = new Hashtable();
    /** Holds the applet at (hspace, vspace); placed over the box. */
    private Container holder;
    /**
     * Null before init succeeds and after activeHide.
     */
    private Applet applet;
    /**
     * Set by start and cleared by stop, so a second activeShow or activeInterrupt does nothing.
     */
    private boolean running;

    private BoxApplet(DocContainer doc, FrameInfo frame, String code, String codebase, int width, int height) {
        super(doc);
        this.frame = frame;
        this.code = code;
        w = width;
        h = height;
        // With no CODEBASE, the code base is the document's own directory.
        if (codebase == null)
            codebase = ".";
        try {
            // The trailing slash makes the URL a directory. Against a page at /a/p.html, "cls"
            // alone resolves to /a/cls and "x.jar" then to /a/x.jar; "cls/" gives /a/cls/x.jar.
            // URLClassLoader also reads only slash-ending URLs as directories.
            codeBase = new URL(frame.getDocumentBase(), codebase.endsWith("/") ? codebase : codebase + "/");
        } catch (MalformedURLException e) {
        }
    }

    static BoxApplet getBoxApplet(DocContainer doc, FrameInfo frame, String code, String codebase,
            int width, int height, int counter) {
        return new BoxApplet(doc, frame, code, codebase, width, height);
    }

    void addParam(String name, String value) {
        // Names are stored in upper case so that getParameter matches them in any case.
        params.put(name.toUpperCase(), value);
    }

    void setTargetFrame(String target) {
        this.target = target;
    }

    void setHSpace(int hspace) {
        this.hspace = hspace;
    }

    void setVSpace(int vspace) {
        this.vspace = vspace;
    }

    void setArchiveList(String[] archives) {
        this.archives = archives;
    }

    void setFont(int fontIdx) {
        font = fontIdx;
    }

    /** Loads the applet, puts it in the page and calls its init; the status line tells a failure. */
    void init() {
        try {
            URL[] urls = new URL[archives.length + 1];
            urls[0] = codeBase;
            for (int i = 0; i < archives.length; i++)
                urls[i + 1] = new URL(codeBase, archives[i]);
            // "Foo.class" becomes "Foo" and "pkg/Foo" becomes "pkg.Foo", giving the binary name
            // loadClass expects.
            String name = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
            Applet a = (Applet) new URLClassLoader(urls).loadClass(name.replace('/', '.'))
                    .getDeclaredConstructor().newInstance();
            // The stub is set before init so that the applet can read its parameters and bases
            // inside init.
            a.setStub(this);
            a.setFont(doc.getFont(font));
            // Percent sizes are negative here and clamp to 0 until layout gives the real size.
            a.setBounds(hspace, vspace, Math.max(w, 0), Math.max(h, 0));
            holder = new Container();
            holder.add(a);
            applet = a;
            doc.setAWTComponent(this, holder);
            fit(); // the box may have been laid out already
            // Any Throwable, including a class that is not an Applet, ends up as the status
            // message, and the box stays empty.
            a.init();
        } catch (Throwable e) {
            frame.showStatus("Applet " + code + " not loaded: " + e);
        }
    }

    void layout(int available, boolean startsLine) {
        // Example: w = -50 with 600 available gives 300; with hspace 5 the box is 310 wide. h =
        // -25 in a viewport 400 high gives 100.
        int aw = w < 0 ? -w * available / 100 : w;
        int ah = h < 0 ? -h * frame.getViewportSize().height / 100 : h;
        resize(aw + 2 * hspace, ah + 2 * vspace);
        fit();
    }

    /** Sizes holder and applet to the laid-out box once both are there, on the event thread as moveComponent does. */
    private void fit() {
        if (!copy)
            EventQueue.invokeLater(() -> {
                // Nothing can be fitted before init has run or before the first layout, when width
                // is still 0.
                if (applet == null || width == 0)
                    return;
                holder.setSize(width, height);
                // setBounds, as setSize would come back through appletResize
                applet.setBounds(hspace, vspace, width - 2 * hspace, height - 2 * vspace);
                applet.validate();
            });
    }

    void move(int x, int y) {
        super.move(x, y);
        // The holder exists only after a successful init.
        if (holder != null)
            moveComponent(holder);
    }

    void paint(Graphics g) {
    }

    public void activeShow() {
        if (applet != null && !running) {
            running = true;
            applet.start();
        }
    }

    public void activeInterrupt() {
        if (running) {
            running = false;
            applet.stop();
        }
    }

    public void activeHide() {
        // The applet is stopped before it is destroyed; clearing applet afterwards makes later
        // activeShow and fit calls do nothing.
        activeInterrupt();
        if (applet != null)
            applet.destroy();
        applet = null;
    }

    public boolean isActive() {
        return running;
    }

    public URL getDocumentBase() {
        return frame.getDocumentBase();
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        // Lookup is case-insensitive because addParam stored the name in upper case.
        return (String) params.get(name.toUpperCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Only records the new size, which the next layout uses.
     */
    public void appletResize(int width, int height) {
        w = width;
        h = height;
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /** The applet of the page whose NAME parameter is name. */
    public Applet getApplet(String name) {
        for (Enumeration e = getApplets(); e.hasMoreElements();) {
            Applet a = (Applet) e.nextElement();
            // Applets without a NAME parameter never match.
            if (name.equalsIgnoreCase(a.getParameter("NAME")))
                return a;
        }
        return null;
    }

    /** The applets of the page. */
    public Enumeration getApplets() {
        Vector v = new Vector();
        Component[] c = doc.getComponents();
        // Counts any page component that is a Container whose first child is an Applet, the shape
        // init gives each holder.
        for (int i = 0; i < c.length; i++)
            if (c[i] instanceof Container && ((Container) c[i]).getComponentCount() > 0
                    && ((Container) c[i]).getComponent(0) instanceof Applet)
                v.addElement(((Container) c[i]).getComponent(0));
        return v.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, target);
    }

    public void showDocument(URL url, String target) {
        FormInfo.load(doc, frame, url.toString(), target, null);
    }

    public void showStatus(String status) {
        frame.showStatus(status);
    }

    public void setStream(String key, InputStream stream) {
        // A Hashtable cannot hold null, so a null stream removes the key instead.
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
