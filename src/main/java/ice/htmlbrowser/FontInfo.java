package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Fonts by index. An index packs type (bit 5: 0 proportional, 1 fixed width), style (bits 3-4,
 * java.awt.Font's BOLD 1 and ITALIC 2) and size (bits 0-2: 0..6 for HTML sizes 1..7).
 */
final class FontInfo {
    private static final int[] POINTS = {8, 10, 12, 14, 18, 24, 36};
    private Component comp;
    /**
     * 64 slots cover every 6-bit index. Each Font and its metrics are made on first use and then
     * kept.
     */
    private Font[] fonts = new Font[64];
    private FontMetrics[] metrics = new FontMetrics[64];

    /** c measures the fonts. */
    FontInfo(Component c) {
        comp = c;
    }

    static int makeFontIdx(int type, int style, int size) {
        // For example, fixed width, bold and size index 2 (12 pt) give 32 | 8 | 2 = 42.
        return type << 5 | style << 3 | size;
    }

    static int setType(int idx, int type) {
        return idx & ~32 | type << 5;
    }

    /** Adds the style bits. */
    static int setStyle(int idx, int style) {
        // It only ORs the bits, so a style that is already set cannot be cleared here.
        return idx | style << 3;
    }

    static int setSize(int idx, int size) {
        return idx & ~7 | size;
    }

    static int getSize(int idx) {
        return idx & 7;
    }

    Font getFont(int idx) {
        if (fonts[idx] == null)
            fonts[idx] = new Font((idx & 32) != 0 ? "Monospaced" : "SansSerif", idx >> 3 & 3,
                    POINTS[idx & 7]);
        return fonts[idx];
    }

    FontMetrics getFontMetrics(int idx) {
        if (metrics[idx] == null)
            metrics[idx] = comp.getFontMetrics(getFont(idx));
        return metrics[idx];
    }
}
