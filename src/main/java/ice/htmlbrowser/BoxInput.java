package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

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

    /** The component's own size, asked on the AWT event thread; null until then. */
    private volatile Dimension pref;

    /**
     * Puts c in the page as this box's component. The layout thread only reads sizes measured
     * here and hands moves to the event thread: a component touched from two threads can lock up.
     */
    void place(Component c) {
        comp = c;
        doc.setAWTComponent(this, c);
        EventQueue.invokeLater(() -> {
            // The preferred size is asked only on the event thread.
            Dimension d = comp.getPreferredSize();
            // A zero size is ignored. An unchanged size does not lay the document out again.
            if (d.width > 0 && d.height > 0 && !d.equals(pref)) {
                pref = d;
                comp.setSize(d);
                doc.doFullLayout();
            }
        });
    }

    void layout(int available, boolean startsLine) {
        Dimension d = pref;
        if (d == null) {
            FontMetrics fm = doc.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
            // Estimate in 12-point Dialog: cols widths of 'm' plus 12, rows lines plus 8.
            d = new Dimension(cols * fm.charWidth('m') + 12, rows * fm.getHeight() + 8);
        }
        resize(d.width, d.height);
    }

    void move(int x, int y) {
        super.move(x, y);
        moveComponent(comp);
    }

    void paint(Graphics g) {
    }
}
