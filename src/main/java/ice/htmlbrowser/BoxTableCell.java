package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The content of one table cell: its own box list, laid out by its own VisDocument at 0,0 and
 * then moved to the cell's place in the document (translate). Mouse and paint calls come in
 * cell-local coordinates and reach the VisDocument with the cell's origin as scroll offset.
 */
class BoxTableCell implements Cloneable {
    int minWidth, maxWidth;
    private Box head, tail;
    /**
     * ox, oy: where the cell's origin now lies in the document.
     */
    private int count, ox, oy;
    private VisDocument vd = new VisDocument();

    void addBox(Box b) {
        if (head == null)
            head = b;
        else
            tail.setNext(b);
        tail = b;
        count++;
    }

    Box getBoxListHead() {
        return head;
    }

    boolean isEmpty() {
        return head == null;
    }

    void minMaxLayout() {
        Dimension d = vd.minMaxLayout(head);
        minWidth = d.width;
        // VisDocument hands back the minimum and maximum widths as width and height.
        maxWidth = d.height;
    }

    void layout(int width, int startWidth) {
        // Boxes go back to the cell origin first, since layout places them cell-locally; the next
        // translate then moves them by the full offset.
        translate(0, 0);
        vd.prepareFullLayout();
        vd.doLayout(head, count, width, startWidth);
    }

    Dimension size() {
        return vd.docSize();
    }

    /** Moves the laid-out boxes so that the cell's origin is at x, y of the document. */
    void translate(int x, int y) {
        for (Box b = head; b != null; b = b.getNext())
            b.move(b.x + x - ox, b.y + y - oy);
        ox = x;
        oy = y;
    }

    void paint(Graphics g) {
        vd.paint(g, ox, oy);
    }

    Box mouseClicked(int x, int y) {
        return vd.mouseClicked(x + ox, y + oy, oy);
    }

    Box mouseMoved(int x, int y) {
        return vd.mouseMoved(x + ox, y + oy, oy);
    }

    void mouseDragged(int x, int y) {
        vd.mouseDragged(x + ox, y + oy, oy);
    }

    /** A drag enters the cell: forward from its first box (true) or backward from its last. */
    void setDragStart(boolean forward) {
        if (head != null)
            vd.setDragStart(forward ? head : tail);
    }

    void setSelected(boolean s) {
        for (Box b = head; b != null; b = b.getNext())
            b.setSelected(s);
    }

    Box getAnchorBox(String name) {
        Box a = null;
        // The first box in list order carrying the name wins.
        for (Box b = head; b != null && a == null; b = b.getNext())
            a = b.getAnchorBox(name);
        return a;
    }

    void activeShow() {
        active(0);
    }

    void activeHide() {
        active(1);
    }

    void activeInterrupt() {
        active(2);
    }

    /**
     * what: 0 shows, 1 hides, anything else interrupts. Only this cell's boxes are told.
     */
    private void active(int what) {
        for (Box b = head; b != null; b = b.getNext()) {
            if (b instanceof ActiveBox) {
                ActiveBox a = (ActiveBox) b;
                if (what == 0)
                    a.activeShow();
                else if (what == 1)
                    a.activeHide();
                else
                    a.activeInterrupt();
            }
        }
    }

    /** A copy holding copies of the boxes (same order) and its own VisDocument. */
    protected Object clone() throws CloneNotSupportedException {
        // super.clone shares vd and the list. Both are replaced so laying out the copy leaves the
        // original alone; ox, oy carry over.
        BoxTableCell c = (BoxTableCell) super.clone();
        c.vd = new VisDocument();
        c.head = c.tail = null;
        c.count = 0;
        for (Box b = head; b != null; b = b.getNext()) {
            Box n = (Box) b.clone();
            // A clone keeps the original's next; cutting it lets addBox link copies only.
            n.setNext(null);
            c.addBox(n);
        }
        return c;
    }
}
