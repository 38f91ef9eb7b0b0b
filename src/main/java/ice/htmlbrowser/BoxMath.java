package ice.htmlbrowser;

import java.awt.FontMetrics;
import java.awt.Graphics;

/** The raw text of a MATH element, shown as one box in the current font. */
class BoxMath extends Box {
    private int font, ascent;
    private String text;

    BoxMath(DocContainer doc, int font, String text) {
        super(doc);
        this.font = font;
        this.text = text;
    }

    void layout(int available, boolean startsLine) {
        FontMetrics fm = doc.getFontMetrics(font);
        ascent = fm.getAscent();
        // The whole text is one unbreakable piece, one line high.
        resize(fm.stringWidth(text), fm.getHeight());
    }

    /**
     * The baseline at the ascent lines the text up with words beside it.
     */
    int getBaseLine() {
        return ascent;
    }

    String getOutputString() {
        return text;
    }

    void paint(Graphics g) {
        g.setFont(doc.getFont(font));
        g.setColor(color);
        g.drawString(text, 0, ascent);
    }
}
