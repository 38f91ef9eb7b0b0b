// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

import java.awt.*;
import java.awt.event.MouseEvent;

/** A lightweight component: paints its background (when set), its interior, then its children. */
public class LWComponent extends Container {
    private boolean redispatching;

    /** Fills a set background, calls paintInterior, then paints the lightweight children. */
    public void paint(Graphics g) {
        if (isBackgroundSet()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Graphics ig = g.create();
        paintInterior(ig);
        ig.dispose();
        super.paint(g);
    }

    /** Paints only the children; a subclass's update adds its interior (DocContainer does). */
    public void update(Graphics g) {
        super.paint(g);
    }

    /** Hook for the component's own drawing. */
    public void paintInterior(Graphics g) {
    }

    /** Delivers an event from a descendant to this component's own listeners. */
    public void redispatchEvent(AWTEvent e) {
        if (redispatching) return;
        redispatching = true;
        try {
            if (e instanceof MouseEvent) {
                MouseEvent m = (MouseEvent) e;
                int x = m.getX(), y = m.getY();
                for (Component c = (Component) m.getSource(); c != null && c != this; c = c.getParent()) {
                    x += c.getX();
                    y += c.getY();
                }
                e = new MouseEvent(this, m.getID(), m.getWhen(), m.getModifiersEx(), x, y,
                        m.getClickCount(), m.isPopupTrigger(), m.getButton());
            }
            processEvent(e);
        } finally {
            redispatching = false;
        }
    }

    /** A flow layout's size wraps its rows at the width of the nearest laid-out ancestor. */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        Container c = this;
        while (c != null && c.getWidth() == 0)
            c = c.getParent();
        if (!(getLayout() instanceof FlowLayout) || c == null)
            return d;
        FlowLayout f = (FlowLayout) getLayout();
        int x = 0, h = f.getVgap(), row = 0;
        for (Component m : getComponents()) {
            Dimension p = m.getPreferredSize();
            if (x > 0 && x + p.width + f.getHgap() > c.getWidth()) {
                h += row + f.getVgap();
                x = row = 0;
            }
            x += p.width + f.getHgap();
            row = Math.max(row, p.height);
        }
        return new Dimension(d.width, h + row + f.getVgap());
    }

    /** Metrics of the current font (Dialog 12 before one is inherited). */
    protected FontMetrics metrics() {
        Font f = getFont();
        return getFontMetrics(f != null ? f : new Font("Dialog", Font.PLAIN, 12));
    }
}
