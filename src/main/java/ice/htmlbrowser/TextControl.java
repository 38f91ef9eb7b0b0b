package ice.htmlbrowser;

import java.awt.Color;

/** The text style in force: font index (see FontInfo), colour, underline, strikeout. */
final class TextControl {
    private int font;
    private Color color;
    private boolean underline, strikeout;

    /**
     * No setters: a new style means a new TextControl, as the second constructor makes.
     */
    TextControl(int font, Color color, boolean underline, boolean strikeout) {
        this.font = font;
        this.color = color;
        this.underline = underline;
        this.strikeout = strikeout;
    }

    /** The style of tc with another font. */
    TextControl(TextControl tc, int font) {
        this(font, tc.color, tc.underline, tc.strikeout);
    }

    int getFont() {
        return font;
    }

    Color getColor() {
        return color;
    }

    boolean getUnderline() {
        return underline;
    }

    boolean getStrikeout() {
        return strikeout;
    }
}
