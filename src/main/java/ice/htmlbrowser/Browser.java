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
    /** Snapshots (Queue of FrameHistory) and titles of the visited pages; refreshed on leaving one. */
    private Vector history = new Vector(), titles = new Vector();
    private int index = -1;
    private String title;

    public static LexCache getLexCache() {
        return lexCache;
    }

    void setDocumentTitle(String t) {
        title = t;
        super.setDocumentTitle(t);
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
        keep();
        // The index moves to the new page's slot. setSize drops the forward entries and leaves the
        // new slot null until keep() fills it when the page is left.
        history.setSize(++index + 1);
        titles.setSize(index + 1);
        super.gotoLocation(location, target, data);
    }

    private void keep() {
        // index is -1 before the first load, so nothing is recorded then.
        if (index >= 0) {
            history.setElementAt(snapshot(), index);
            titles.setElementAt(title, index);
        }
    }

    /** Shows history entry i; a frameset's title is not read again, so it is set here. */
    private void go(int i) {
        keep();
        index = i;
        replay((Queue) history.elementAt(i));
        setDocumentTitle((String) titles.elementAt(i));
    }

    public void goBack() {
        if (index > 0)
            go(index - 1);
    }

    public void goForward() {
        if (index < history.size() - 1)
            go(index + 1);
    }

    /** Loads the current page(s) again from the source. */
    public void reload() {
        // The snapshot is taken first, so the frames and their scroll positions come back after
        // the reload.
        Queue q = snapshot();
        // The cache is static and shared by every Browser, so clearing it here affects all of
        // them.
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
        // Frames refresh so their bars follow the new mode. A frame with its own SCROLLING value
        // keeps its policy.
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
