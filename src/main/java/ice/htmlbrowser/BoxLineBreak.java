package ice.htmlbrowser;

/**
 * A line break. Kinds: 0 break without space, 1 line break, 2 paragraph, 3 repeated break;
 * kinds 2 and 3 are one text line high. It takes the whole available width, so the box after it
 * always starts a new line.
 */
class BoxLineBreak extends Box {
    private int para, font;

    BoxLineBreak(DocContainer doc) {
        this(doc, 1, 0);
    }

    BoxLineBreak(DocContainer doc, int paraType, int font) {
        super(doc);
        para = paraType;
        this.font = font;
    }

    int getPara() {
        return para;
    }

    /**
     * Always breakable, whatever setBreakable was given.
     */
    boolean isBreakable() {
        return true;
    }

    void layout(int available, boolean startsLine) {
        // Kinds 0 and 1 take no height and only end the line. Kinds 2 and 3 add one blank line in
        // their font.
        resize(available, para >= 2 ? doc.getFontMetrics(font).getHeight() : 0);
    }

    void paint(java.awt.Graphics g) {
    }
}
