package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;

/**
 * One laid-out piece of a document: a word, a break, an image, a table... Boxes form a singly
 * linked list that VisDocument lays out line by line. Location is in document coordinates.
 */
abstract class Box implements Cloneable {
    DocContainer doc;
    Color color = Color.black;
    Color backColor;
    int x, y, width, height;
    String link, linkTarget, anchor;
    /**
     * Next box of the list; null at its end.
     */
    private Box next;
    private boolean breakable, selected;
    /** A clone made for printing: it shares the original's AWT component and leaves it alone. */
    boolean copy;
    private int attrib;

    Box(DocContainer doc) {
        this.doc = doc;
    }

    /** Sets the size for the available width; startsLine tells that the box begins a line. */
    abstract void layout(int available, boolean startsLine);

    /** Paints the box with the graphics origin at the box's top left corner. */
    abstract void paint(Graphics g);

    Point location() {
        return new Point(x, y);
    }

    Dimension size() {
        return new Dimension(width, height);
    }

    void move(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void resize(int w, int h) {
        width = w;
        height = h;
    }

    Box getNext() {
        return next;
    }

    void setNext(Box b) {
        next = b;
    }

    boolean isBreakable() {
        return breakable;
    }

    void setBreakable(boolean b) {
        breakable = b;
    }

    /** 1-3 line alignment, 4/5 float left/right, 6-8 clear, 9/10 indent/outdent, 11 list mark. */
    int getAttrib() {
        return attrib;
    }

    void setAttrib(int a) {
        attrib = a;
    }

    /** Distance from the top of the box to the line's baseline: by default its bottom. */
    int getBaseLine() {
        return height;
    }

    /** Box-local click: the box itself when it carries a link, else null. */
    Box mouseClicked(int x, int y) {
        // x and y go unused here; subclasses with areas use them.
        return link != null ? this : null;
    }

    /** Box-local move: the box itself when it carries a link, else null. */
    Box mouseMoved(int x, int y) {
        return link != null ? this : null;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean b) {
        selected = b;
    }

    String getLink() {
        return link;
    }

    void setLink(String link, String target) {
        this.link = link;
        linkTarget = target;
    }

    /** Names this box as the anchor that "#name" scrolls to. */
    void setAnchor(String name) {
        anchor = name;
    }

    /**
     * A link with no target opens in the frame that holds it.
     */
    String getLinkTargetFrame() {
        return linkTarget == null ? "_self" : linkTarget;
    }

    /** The box's text; empty for boxes without text. */
    String getOutputString() {
        return "";
    }

    /** This box when it is the anchor of that name, else null. */
    Box getAnchorBox(String name) {
        // name must not be null. A box with no anchor never matches.
        return name.equals(anchor) ? this : null;
    }

    void setColor(Color c) {
        color = c;
    }

    /** The background of the table cell holding the box. */
    void setBackColor(Color c) {
        backColor = c;
    }

    /**
     * The copy is shallow: it shares doc, next and any component. copy = true keeps moveComponent
     * from moving the shared component.
     */
    protected Object clone() throws CloneNotSupportedException {
        Box b = (Box) super.clone();
        b.copy = true;
        return b;
    }

    /**
     * Moves c, the AWT component shown over this box, to the box's place in the view. It is done
     * on the event thread: a component touched from the layout thread too can lock up.
     */
    void moveComponent(Component c) {
        if (!copy)
            EventQueue.invokeLater(() -> {
                // The scroll position and x, y are read when the task runs, so the component goes
                // where the box is shown at that moment.
                Point s = doc.getScrollPosition();
                c.setLocation(x - s.x, y - s.y);
            });
    }
}
