package ice.htmlbrowser;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One word of text with its leading space (dropped when the word starts a line). A list mark
 * (attrib 11) always starts a line: it is breakable and, when not at a line start, claims the
 * whole width.
 */
class BoxWord extends Box {
    private int font, vpos, ascent, shift;
    private String text, str;
    private boolean space, underline, strikeout;

    BoxWord(DocContainer doc, int font, String text, boolean spaceBefore) {
        super(doc);
        this.font = font;
        this.text = text;
        space = spaceBefore;
        str = space ? " " + text : text;
    }

    void layout(int available, boolean startsLine) {
        FontMetrics fm = doc.getFontMetrics(font);
        // The leading space is decided at every layout, because the same word may start a line
        // after a rewrap. The width is measured on str.
        str = space && !startsLine ? " " + text : text;
        int w = fm.stringWidth(str);
        // A list mark that is not at a line start takes all the available width, so nothing else
        // fits beside it.
        if (getAttrib() == 11 && !startsLine)
            w = Math.max(w, available);
        ascent = fm.getAscent();
        // Each vpos step is a third of the ascent. For example, ascent 12 with vpos 1 gives shift
        // 4, and vpos -1 gives -4.
        shift = vpos * ascent / 3;
        resize(w, fm.getHeight());
    }

    boolean isBreakable() {
        return getAttrib() == 11 || super.isBreakable();
    }

    int getBaseLine() {
        return ascent + shift;
    }

    /** Paints through vd.drawString, which joins adjacent words into one run. */
    void paint(Graphics g, VisDocument vd) {
        draw(g, vd, x, y);
    }

    void paint(Graphics g) {
        draw(g, null, 0, 0);
    }

    private void draw(Graphics g, VisDocument vd, int bx, int by) {
        boolean sel = isSelected();
        Color c = sel ? doc.getSelColor() : color;
        if (sel) {
            g.setColor(doc.getSelBackColor());
            g.fillRect(bx, by, width, height);
        }
        by += ascent;
        if (vd != null) {
            // the leading space is drawn without the word's underline or strike-out
            int sw = str != text && (underline || strikeout) ? doc.getFontMetrics(font).charWidth(' ') : 0;
            if (sw > 0)
                vd.drawString(g, " ", doc.getFont(font), c, bx, by, sw, false, false, sel);
            vd.drawString(g, str.substring(sw > 0 ? 1 : 0), doc.getFont(font), c, bx + sw, by, width - sw, underline, strikeout, sel);
            return;
        }
        g.setFont(doc.getFont(font));
        g.setColor(c);
        g.drawString(str, bx, by);
        // The underline sits one pixel below the baseline and the strike-out four above it, both
        // across the whole box width.
        if (underline)
            g.drawLine(bx, by + 1, bx + width, by + 1);
        if (strikeout)
            g.drawLine(bx, by - 4, bx + width, by - 4);
    }

    /** The word as laid out, with its leading space if it has one. */
    String getSelectedText() {
        return str;
    }

    String getOutputString() {
        return text;
    }

    /** Steps above (positive, SUP) or below (negative, SUB) the baseline. */
    void setVerticalPosition(int v) {
        vpos = v;
    }

    void setUnderline() {
        underline = true;
    }

    void setStrikeout() {
        strikeout = true;
    }
}
