package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

/** A form field shown by an AWT component placed in the page over the box. */
abstract class BoxInput extends Box implements FormEntry {
    FormInfo form;
    String name, value;
    Component comp;
    /** Size in characters, used while the component cannot tell its size yet. */
    int cols = 2, rows = 1;

    BoxInput(DocContainer doc, FormInfo form, String name, String value) {
        super(doc);
        this.form = form;
        this.name = name;
        this.value = value;
    }

    /** Puts c in the page as this box's component. */
    void place(Component c) {
        comp = c;
        doc.setAWTComponent(this, c);
    }

    void layout(int available, boolean startsLine) {
        Dimension d = comp.getPreferredSize();
        if (d.width <= 0 || d.height <= 0) {
            FontMetrics fm = doc.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
            d = new Dimension(cols * fm.charWidth('m') + 12, rows * fm.getHeight() + 8);
        }
        comp.setSize(d);
        resize(d.width, d.height);
    }

    void move(int x, int y) {
        super.move(x, y);
        Point s = doc.getScrollPosition();
        if (!copy)
            comp.setLocation(x - s.x, y - s.y);
    }

    /** A print copy shares the component, so it leaves it where the page has it. */
    private boolean copy;

    protected Object clone() throws CloneNotSupportedException {
        BoxInput b = (BoxInput) super.clone();
        b.copy = true;
        return b;
    }

    void paint(Graphics g) {
    }
}
