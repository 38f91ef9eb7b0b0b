package ice.htmlbrowser;

import java.util.StringTokenizer;

/**
 * A list such as "10,20%,*,2*": each item has a value and a type, 0 pixels, 1 percent
 * (FrameInfo.PERCENT) or 2 relative star (FrameInfo.RELATIVE, "*" alone is 1).
 */
final class CoordsList {
    private int[] values, types;

    CoordsList(String s) {
        // Commas and whitespace both separate items, and empty items vanish: "10,,*" has two.
        StringTokenizer t = new StringTokenizer(s, ", \t\r\n");
        int n = t.countTokens();
        values = new int[n];
        types = new int[n];
        for (int i = 0; i < n; i++) {
            String item = t.nextToken();
            int type = item.endsWith("%") ? FrameInfo.PERCENT
                    : item.endsWith("*") ? FrameInfo.RELATIVE : 0;
            int v = Tag.leadingInt(item);
            // When leadingInt gives a negative value, "*" becomes 1 and anything else 0. For
            // example, "2*" is 2 relative and "20%" is 20 percent.
            values[i] = v >= 0 ? v : type == FrameInfo.RELATIVE ? 1 : 0;
            types[i] = type;
        }
    }

    int size() {
        return values.length;
    }

    int getItemValue(int i) {
        return values[i];
    }

    int getItemType(int i) {
        return types[i];
    }

    /**
     * These are the arrays themselves, so changes made through them show in this list.
     */
    int[] getListOfValues() {
        return values;
    }

    int[] getListOfTypes() {
        return types;
    }
}
