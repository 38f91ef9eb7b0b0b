// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

import java.awt.*;

/** A lightweight one-line label; alignment 3 centres the text, 2 (and any other) puts it left. */
public class LWLabel extends LWComponent {
    private String text;
    private int alignment;

    public LWLabel(String text, int alignment) {
        this.text = text;
        this.alignment = alignment;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = metrics();
        return new Dimension(fm.stringWidth(text) + 4, fm.getHeight() + 4);
    }

    public void paintInterior(Graphics g) {
        FontMetrics fm = metrics();
        int x = alignment == 3 ? (getWidth() - fm.stringWidth(text)) / 2 : 2;
        g.setColor(getForeground());
        g.setFont(fm.getFont());
        g.drawString(text, x, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    }
}
