package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A horizontal rule: width 0 is the full available width, negative is a percent of it; size is
 * the thickness. Drawn etched in shades of its colour (the page background), or solid.
 */
class BoxHorRule extends Box {
    private int ruleWidth, size, margin;
    private boolean noShade;

    BoxHorRule(DocContainer doc, int width, int size, boolean noShade, int font) {
        super(doc);
        ruleWidth = width;
        this.size = size;
        this.noShade = noShade;
        // A margin of half a text line lies above and below the rule.
        margin = doc.getFontMetrics(font).getHeight() / 2;
        setBreakable(true);
    }

    /** Not starting a line, it claims the whole width: a rule always starts a line. */
    void layout(int available, boolean startsLine) {
        // With -50 and 600 available the rule is 300 wide.
        int w = ruleWidth == 0 ? available : ruleWidth < 0 ? available * -ruleWidth / 100 : ruleWidth;
        resize(startsLine ? w : Math.max(w, available), size + 2 * margin);
    }

    void paint(Graphics g) {
        if (noShade) {
            g.setColor(Color.gray);
            g.fillRect(0, margin, width, size);
        } else {
            g.setColor(color);
            // width - 1 and size - 1 keep the outline inside the box; false draws it sunken.
            g.draw3DRect(0, margin, width - 1, size - 1, false);
        }
    }
}
