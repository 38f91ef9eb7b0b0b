package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Reader;
import java.util.Vector;

import oracle.ewt.lwAWT.LWContainer;

/**
 * The HTML rendering bean: shows a document or a frameset over its whole area. The API acts on
 * the current frame ("_top" at first).
 */
public class Document extends LWContainer {
    FrameInfo root;
    private FontInfo fontInfo;
    String encoding;
    String currentFrame = "_top";

    public Document() {
        setLayout(null);
        setPreferredSize(new Dimension(400, 300));
        fontInfo = new FontInfo(this);
        // The root frame is named "_top", the same as the default current frame.
        root = new FrameInfo(this, "_top");
    }

    /** Page colour until BODY BGCOLOR. */
    public static Color getDefaultBackground() {
        return Color.white;
    }

    /** The current frame, or the root when no frame has that name. */
    FrameInfo current() {
        // An unknown name falls back to the root, so callers never get null here.
        FrameInfo fi = root.findFrame(currentFrame);
        return fi == null ? root : fi;
    }

    /** Lays the frames over the whole area. */
    public void doLayout() {
        root.doLayout(0, 0, getWidth(), getHeight());
    }

    FontInfo getFontInfo() {
        return fontInfo;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getCurrentFrame() {
        return currentFrame;
    }

    void setDocumentTitle(String t) {
        // With a null old value, PropertyChangeSupport always fires, so the same title or status
        // can be sent again.
        firePropertyChange("documentTitle", null, t);
    }

    void setStatusString(String s) {
        firePropertyChange("statusString", null, s);
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Public, widening Component's protected method, so other classes can fire these
        // properties on the bean.
        super.firePropertyChange(name, oldValue, newValue);
    }

    /** Link under the pointer: 3 entered, 2 moved in an image map, 4 left, 1 clicked. */
    void fireMouseOverLink(MouseOverLinkEvent e) {
        switch (e.getID()) {
        case 1:
            gotoLocation(e.getHref(), e.getTarget(), null);
            break;
        case 2:
        case 3:
            setStatusString(e.getHref());
            break;
        case 4:
            setStatusString("");
        }
    }

    /**
     * Loads location into the frame named target ("_top" when no frame has that name); data is a
     * POST body, null for a plain load.
     */
    public void gotoLocation(String location, String target, String data) {
        // A null or unknown target loads into the root frame.
        FrameInfo fi = target == null ? null : root.findFrame(target);
        (fi == null ? root : fi).setCurrentLocation(location, data);
    }

    public void htmlAppend(String s) {
        current().htmlAppend(s);
    }

    public void htmlAppend(Reader in, String mimeType) {
        current().htmlAppend(in, mimeType);
    }

    public void htmlClear() {
        current().htmlClear();
    }

    public void htmlWait(boolean images) {
        current().htmlWait(images);
    }

    /** The current frame when it shows a document, null for a frameset. */
    FrameInfo shown() {
        FrameInfo fi = current();
        // A frame shows a document only when one of this container's DocumentFrames belongs to it;
        // a frameset has none.
        Component[] k = getComponents();
        for (int i = 0; i < k.length; i++)
            if (k[i] instanceof DocumentFrame && ((DocumentFrame) k[i]).frame == fi)
                return fi;
        return null;
    }

    /** "" when the current frame is a frameset. */
    public String getSelectedText() {
        FrameInfo fi = shown();
        return fi == null ? "" : fi.getSelectedText();
    }

    public Dimension getDocumentSize() {
        return current().getDocumentSize();
    }

    public Dimension getViewportSize() {
        return current().getViewportSize();
    }

    public Point getScrollPosition() {
        return current().getScrollPosition();
    }

    public void setScrollPosition(int x, int y) {
        current().setScrollPosition(x, y);
    }

    /** The colours act on the shown document until it is cleared; a frameset has none. */
    public void setHtmlBackground(Color c) {
        FrameInfo fi = shown();
        if (fi != null)
            fi.setHtmlBackground(c);
    }

    public void setHtmlLinkForeground(Color c) {
        FrameInfo fi = shown();
        if (fi != null)
            fi.setHtmlLinkForeground(c);
    }

    public void setHtmlTextForeground(Color c) {
        FrameInfo fi = shown();
        if (fi != null)
            fi.setHtmlTextForeground(c);
    }

    public void setAbsoluteTableWidths(boolean b) {
        current().setAbsoluteTableWidths(b);
    }

    public String getParsingProgress() {
        return current().getParsingProgress();
    }

    /** The component's cursor, and the default cursor of the current frame's document. */
    public void setCursor(Cursor c) {
        super.setCursor(c);
        // The frame's document gets the cursor only when the frame shows one.
        FrameInfo fi = shown();
        if (fi != null)
            fi.setCursor(c);
    }

    /** Ends the current frame's documents and takes them away. */
    public void dispose() {
        current().dispose();
    }

    /** Names of the current frame ("_top": all frames) and its subframes, its own first. */
    public Vector getFrameNames() {
        Vector v = new Vector();
        current().addNames(v);
        return v;
    }
}
