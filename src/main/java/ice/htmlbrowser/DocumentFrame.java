package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.Reader;
import java.net.URL;

import oracle.ewt.lwAWT.LWContainer;

/**
 * The scrolled view of one frame's document: its DocContainer and two scrollbars. VisDocument
 * reports the document size here from its layout thread; the scrollbars are set on the AWT
 * event thread.
 */
class DocumentFrame extends LWContainer implements AdjustmentListener, Runnable {
    private static final int SB = 16; // scrollbar thickness

    FrameInfo frame;
    private int scrolling; // 0 the Browser's scroll mode, 1 always, 2 never
    private DocContainer container;
    private Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL);
    private Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL);
    private int sx, sy, docW, docH;
    /**
     * volatile because these are written from the layout thread and read on the event thread.
     */
    private volatile boolean layoutDone = true, queued;
    private int shownPolicy; // the policy the bars were last set for
    private volatile URL waitRef;
    private volatile Point waitPos;

    DocumentFrame(FrameInfo frame, int scrolling) {
        setLayout(null);
        this.frame = frame;
        this.scrolling = scrolling;
        vbar.setVisible(false);
        hbar.setVisible(false);
        vbar.setUnitIncrement(SB);
        hbar.setUnitIncrement(SB);
        vbar.addAdjustmentListener(this);
        hbar.addAdjustmentListener(this);
        add(vbar);
        add(hbar);
        container = new DocContainer(frame, this);
        add(container);
    }

    private int policy() {
        Container p = getParent();
        // Scrolling 0 defers to the Browser's mode. Outside a Browser it stays 0, meaning bars as
        // needed.
        return scrolling != 0 || !(p instanceof Browser) ? scrolling : ((Browser) p).getScrollMode();
    }

    /** The document gets the area less the visible scrollbars; a new width lays it out again. */
    public void doLayout() {
        int p = policy();
        // Fixed policies set the bars here; the as-needed policy is left to run().
        if (p != 0) {
            vbar.setVisible(p == 1);
            hbar.setVisible(p == 1);
        }
        Dimension v = getViewportSize();
        // Only a width change needs a new layout; a height change just shows more or less of the
        // document.
        if (container.getWidth() != v.width)
            container.invalidate();
        container.setBounds(0, 0, v.width, v.height);
        vbar.setBounds(v.width, 0, SB, v.height);
        hbar.setBounds(0, v.height, v.width, SB);
    }

    boolean isScrollPane() {
        return false;
    }

    boolean isParsingDone() {
        return container.isParsingDone();
    }

    /** Visible part of the document, less the scrollbars. */
    Dimension getViewportSize() {
        return new Dimension(Math.max(0, getWidth() - (vbar.isVisible() ? SB : 0)),
                Math.max(0, getHeight() - (hbar.isVisible() ? SB : 0)));
    }

    Dimension getDocumentSize() {
        return container.getHTMLDocumentSize();
    }

    Point getScrollPosition() {
        return new Point(sx, sy);
    }

    /** Scrolls to x, y, kept within the document. */
    void setScrollPosition(int x, int y) {
        Dimension v = getViewportSize();
        // Clamped to 0..(document size less viewport). For example, document height 1000, viewport
        // 300 and y 900 give 700. A document smaller than the view gives 0.
        sx = Math.max(0, Math.min(x, docW - v.width));
        sy = Math.max(0, Math.min(y, docH - v.height));
        setBars(v);
        container.scrollJumpTo(sx, sy);
    }

    private void setBars(Dimension v) {
        // The maximum is at least the viewport, so a short document gets a full thumb at value 0.
        vbar.setValues(sy, v.height, 0, Math.max(docH, v.height));
        hbar.setValues(sx, v.width, 0, Math.max(docW, v.width));
        // A page step keeps one scrollbar thickness of overlap, with a minimum of 1 for tiny
        // views.
        vbar.setBlockIncrement(Math.max(1, v.height - SB));
        hbar.setBlockIncrement(Math.max(1, v.width - SB));
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        sx = hbar.getValue();
        sy = vbar.getValue();
        container.scrollTo(sx, sy);
    }

    /** Layout restarts. */
    void firstDocumentDimension() {
        layoutDone = false;
    }

    /** The document grows while it is laid out. */
    void updateDocumentDimension(int w, int h) {
        // The size only grows while layout runs, so the bars do not shrink mid-relayout.
        // finalDocumentDimension later sets the real size.
        docW = Math.max(docW, w);
        docH = Math.max(docH, h);
        refresh();
    }

    /** Layout done (done true), or a jump inside the laid-out document. */
    void finalDocumentDimension(boolean done) {
        // With done false this only refreshes, to carry out a pending jump.
        if (done) {
            Dimension d = container.getHTMLDocumentSize();
            docW = d.width;
            docH = d.height;
            layoutDone = true;
        }
        refresh();
    }

    /** Scroll to url's anchor once the document is laid out. */
    void setWaitForRef(URL url) {
        waitRef = url;
        refresh();
    }

    /** Scroll to pos once the document is laid out (history). */
    void setWaitForPos(Point pos) {
        waitPos = pos;
        refresh();
    }

    /** Runs run() now on the event thread, else once later on it. */
    void refresh() {
        if (EventQueue.isDispatchThread())
            run();
        else if (!queued) {
            queued = true;
            EventQueue.invokeLater(this);
        }
    }

    /**
     * Shows or hides the scrollbars (as needed: while a layout runs they are only shown, so the
     * narrower relayout cannot make them flip; a new policy counts at once), sets them, and
     * carries out a pending scroll.
     */
    public void run() {
        // Cleared first, so a change reported during this run queues another one.
        queued = false;
        int w = getWidth(), h = getHeight(), p = policy();
        boolean v = vbar.isVisible(), hz = hbar.isVisible(), nv = p == 1, nh = nv;
        // During the same layout under an unchanged policy, a visible bar stays visible.
        boolean keep = !layoutDone && p == shownPolicy;
        shownPolicy = p;
        if (p == 0) {
            nv = v;
            nh = hz;
            // Two passes are needed because each bar narrows the area the other depends on. A
            // vertical bar can leave the width too small and call for a horizontal one. Nothing is
            // recomputed while the frame has no size.
            for (int i = 0; i < 2 && w > 0 && h > 0; i++) {
                nv = docH > h - (nh ? SB : 0) || keep && v;
                nh = docW > w - (nv ? SB : 0) || keep && hz;
            }
        }
        if (nv != v || nh != hz) {
            vbar.setVisible(nv);
            hbar.setVisible(nh);
            int old = container.getWidth();
            // The viewport changed, so the container is resized, and a changed width lays the
            // document out at once.
            doLayout();
            if (container.getWidth() != old)
                container.doLayout();
        }
        Dimension d = getViewportSize();
        // The jump waits for both layout and parsing so the target position is known. A saved
        // position takes precedence over a ref, and an anchor that is not found just drops the
        // wait.
        if (layoutDone && container.isParsingDone() && (waitRef != null || waitPos != null)) {
            Point q = waitPos != null ? waitPos : container.getAnchorPosition(waitRef);
            waitRef = null;
            waitPos = null;
            if (q != null) {
                setScrollPosition(q.x, q.y);
                return;
            }
        }
        // A document now smaller than the scroll position pulls the position back into range;
        // otherwise only the bars are updated.
        if (layoutDone && (sx > Math.max(0, docW - d.width) || sy > Math.max(0, docH - d.height)))
            setScrollPosition(sx, sy);
        else
            setBars(d);
    }

    void htmlAppend(Reader r, String mimeType, int length) {
        // No MIME type means HTML.
        container.htmlAppendReader(r, mimeType == null ? "text/html" : mimeType, length);
    }

    /** Reads url from its source; its #name is scrolled to once laid out, as from the cache. */
    void htmlAppend(URL url, String formdata) {
        container.htmlAppendURL(url, formdata);
        setWaitForRef(url);
    }

    /** A new empty document at the top. */
    void htmlBeginDocument() {
        container.htmlBeginDocument();
        // Everything resets for the new document, and pending jumps of the old one are dropped.
        sx = sy = docW = docH = 0;
        layoutDone = true;
        waitRef = null;
        waitPos = null;
        refresh();
    }

    void htmlEndDocument() {
        container.htmlEndDocument();
    }

    void htmlInterrupt() {
        container.htmlInterrupt();
    }

    void htmlWait(boolean images) {
        container.htmlWait(images);
    }

    void printDoc(PrintJob job, double left, double right, double top, double bottom) {
        container.printDoc(job, left, right, top, bottom);
    }

    int search(int start, String s) {
        return container.search(start, s);
    }

    String getSelectedText() {
        return container.getSelectedText();
    }

    void setHtmlBackground(Color c) {
        container.setHtmlBackground(c);
    }

    void setHtmlLinkForeground(Color c) {
        container.setHtmlLinkForeground(c);
    }

    void setHtmlTextForeground(Color c) {
        container.setHtmlTextForeground(c);
    }

    public void setCursor(Cursor c) {
        super.setCursor(c);
        container.setCursor(c);
    }
}
