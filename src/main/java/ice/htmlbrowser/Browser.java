package ice.htmlbrowser;

import java.awt.Component;
import java.awt.PrintJob;
import java.util.Vector;

/**
 * The browser bean: a Document with navigation, history, reload, stop and the shared lexer
 * cache.
 */
public class Browser extends Document {
    private static LexCache lexCache = new LexCache();
    private int scrollMode = 0;
    /** Snapshots (Queue of FrameHistory) of the visited pages; the current page's is refreshed on leaving it. */
    private Vector history = new Vector();
    private int index = -1;

    public static LexCache getLexCache() {
        return lexCache;
    }

    /** The current state of all frames, with their scroll positions. */
    private Queue snapshot() {
        Queue q = new Queue();
        root.save(q);
        return q;
    }

    private void replay(Queue q) {
        root.restart();
        root.restore(q);
    }

    /** Loads location into the current frame. */
    public void gotoLocation(String location) {
        gotoLocation(location, getCurrentFrame(), null);
    }

    /** Records the page being left, drops the forward history, then loads. */
    public void gotoLocation(String location, String target, String data) {
        if (index >= 0)
            history.setElementAt(snapshot(), index);
        history.setSize(++index);
        history.addElement(null);
        super.gotoLocation(location, target, data);
    }

    public void goBack() {
        if (index > 0) {
            history.setElementAt(snapshot(), index);
            replay((Queue) history.elementAt(--index));
        }
    }

    public void goForward() {
        if (index < history.size() - 1) {
            history.setElementAt(snapshot(), index);
            replay((Queue) history.elementAt(++index));
        }
    }

    /** Loads the current page(s) again from the source. */
    public void reload() {
        Queue q = snapshot();
        lexCache.clear();
        replay(q);
    }

    /** Stops loading in every frame. */
    public void htmlInterrupt() {
        Component[] c = getComponents();
        for (int i = 0; i < c.length; i++)
            if (c[i] instanceof DocumentFrame)
                ((DocumentFrame) c[i]).htmlInterrupt();
    }

    public String getCurrentLocation() {
        return current().getDocumentBaseString();
    }

    public void setCurrentFrame(String name) {
        currentFrame = name;
    }

    /** The charset for pages whose server names none; the current page is loaded again. */
    public void setEncoding(String enc) {
        encoding = enc;
        reload();
    }

    /** Returns what to pass as start for the next match, -1 when none. */
    public int search(int start, String text, boolean b) {
        return current().search(start, text);
    }

    /** Scrollbar policy of frames without SCROLLING: 0 as needed, 1 always, 2 never. */
    public int getScrollMode() {
        return scrollMode;
    }

    public void setScrollMode(int mode) {
        scrollMode = mode;
        Component[] c = getComponents();
        for (int i = 0; i < c.length; i++)
            if (c[i] instanceof DocumentFrame)
                ((DocumentFrame) c[i]).refresh();
    }

    /** Prints the current frame's document with half-inch margins. */
    public void printDoc(PrintJob job, boolean b) {
        current().printDoc(job, 0.5, 0.5, 0.5, 0.5);
    }
}
