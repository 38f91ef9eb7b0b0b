/*
 * Loading runs on one daemon thread and can be stopped from another thread at any moment.
 * startThread creates the thread at most once, and never after a stop. run builds the loader and
 * publishes it under the lock, so stopThread either prevents the load or disconnects that loader.
 * A successful connect hands the stream to the parser. A failure becomes a generated error page
 * unless the load was stopped, in which case it ends quietly.
 */
package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

/**
 * Loads one URL into a frame on its own thread: connects, then hands the stream to the parser
 * (recording a GET in the lexer cache), or shows an error page.
 */
class ProcessURL implements Runnable {
    private FrameInfo frame;
    private DocContainer doc;
    private Parser parser;
    private URL url;
    private String formdata;
    private Thread thread;
    private boolean stopped;
    private BrowserURLLoader loader;

    ProcessURL(FrameInfo frame, DocContainer doc, Parser parser, URL url, String formdata) {
        this.frame = frame;
        this.doc = doc;
        this.parser = parser;
        this.url = url;
        this.formdata = formdata;
    }

    /** Starts the loading; later calls do nothing. */
    synchronized void startThread() {
        if (thread == null && !stopped) {
            thread = new Thread(this, "ProcessURL " + url);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Ends the load: the connection is closed, a thread blocked on it returns. */
    void stopThread() {
        BrowserURLLoader bl;
        // The flag and the loader are read together under the lock, and the disconnect happens
        // outside it so the monitor is not held while the connection closes.
        synchronized (this) {
            stopped = true;
            bl = loader;
        }
        if (bl != null)
            bl.disconnect();
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    public void run() {
        Component c = doc;
        // This walks up to the nearest enclosing Frame; c stays null when doc has none.
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        AuthDialog.owner.set(c);
        BrowserURLLoader bl = new BrowserURLLoader(url, formdata, frame.getReferer());
        // A stopThread before this point makes run return here; one after it finds loader set and
        // disconnects it.
        synchronized (this) {
            if (stopped)
                return;
            loader = bl;
        }
        try {
            String h = url.getHost();
            frame.showStatus("Connecting to " + (h.length() > 0 ? h : url.toString()) + "...");
            bl.getInputStream();
            // A stop during the connect is turned into an exception so the catch takes its quiet
            // branch.
            if (isStopped())
                throw new IOException("stopped");
            String type = bl.getConnection().getContentType();
            if (type == null)
                type = "text/html";
            frame.showStatus("Reading " + url + "...");
            LexCache cache = Browser.getLexCache();
            LexCacheCell cell = null;
            // Only loads without form data get a cache cell to record into.
            if (formdata == null && cache != null)
                cell = cache.newCell(url, type);
            parser.setLexURLLoader(bl, type, cell);
        } catch (Exception e) {
            if (isStopped()) { // nothing read: the load is over
                bl.disconnect();
                frame.passParsingProgress(0, 0);
                return;
            }
            frame.showStatus("Cannot load " + url);
            // The exception's text becomes the body of the error page.
            String s = "<html><head><title>Error</title></head><body><h3>Cannot load " + url
                    + "</h3>" + e + "</body></html>";
            try {
                // If even the error page cannot be parsed, the document is still marked as done
                // parsing.
                parser.setLexReader(new StringReader(s), "text/html", null, s.length(), null);
            } catch (Exception ex) {
                doc.setParsingDone(true, false);
            }
        }
    }
}
