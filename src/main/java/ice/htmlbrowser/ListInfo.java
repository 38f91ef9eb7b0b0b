package ice.htmlbrowser;

/**
 * The list state of one indent level: type (-1 no list, 0 unordered, 1 ordered), subtype
 * (bullets 0 disc, 1 circle, 2 square; numbers 0 "1.", 1 "A.", 2 "a.", 3 "I.", 4 "i.") and the
 * next number.
 */
final class ListInfo {
    private static final String[] BULLETS = {"\u2022", "\u25E6", "\u25AA"};
    private static final String[] ROMAN = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX",
        "V", "IV", "I"};
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private int type = -1, subType, count = 1;

    int getType() {
        return type;
    }

    /** A list opens: numbering starts again at 1. */
    void setType(int t) {
        type = t;
        count = 1;
    }

    void setSubType(int s) {
        subType = s;
    }

    /**
     * The number the next item gets, as when a list starts at another value.
     */
    void setCount(int next) {
        count = next;
    }

    void init() {
        type = -1;
        subType = 0;
        count = 1;
    }

    /** The mark of the next item (attrib 11): its bullet, or its number, which then advances. */
    Box newBoxListItem(DocContainer doc, int font) {
        String mark;
        if (type == 1)
            mark = number(count++) + ".";
        else
            mark = BULLETS[subType < 0 ? 0 : subType > 2 ? 2 : subType];
        // The mark and one space form a single word box.
        Box b = new BoxWord(doc, font, mark + " ", false);
        b.setAttrib(11);
        return b;
    }

    private String number(int n) {
        StringBuffer b = new StringBuffer();
        if ((subType == 1 || subType == 2) && n > 0) {
            // Letters count without a zero: 1 A, 26 Z, 27 AA, 28 AB.
            for (; n > 0; n = (n - 1) / 26)
                b.insert(0, (char) ((subType == 1 ? 'A' : 'a') + (n - 1) % 26));
        } else if ((subType == 3 || subType == 4) && n > 0 && n < 4000) {
            for (int i = 0; i < ROMAN.length; i++)
                for (; n >= ROMAN_VALUES[i]; n -= ROMAN_VALUES[i])
                    b.append(ROMAN[i]);
            return subType == 4 ? b.toString().toLowerCase() : b.toString();
        } else
            b.append(n);
        return b.toString();
    }
}
