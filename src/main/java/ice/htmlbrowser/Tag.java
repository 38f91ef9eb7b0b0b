package ice.htmlbrowser;

import java.awt.Color;
import java.util.Locale;
import java.util.Vector;

/**
 * A tag's text as the lexer gives it, "NAME a=v a=\"v\" a='v' a": the name (upper-cased) and the
 * attributes (names matched ignoring case; the first of equal names counts). Also reads content
 * types with their ';' made a space: "text/html  charset=x".
 */
final class Tag {
    private static final String[] COLOR_NAMES = {"black", "silver", "gray", "white", "maroon",
        "red", "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal",
        "aqua"};
    private static final int[] COLOR_VALUES = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000,
        0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF,
        0x008080, 0x00FFFF};
    private String text, name;
    private Vector names = new Vector(), values = new Vector();

    Tag(String s) {
        text = s;
        // The name runs to the first whitespace after any leading blanks.
        int n = s.length(), i = 0, st;
        while (i < n && space(s.charAt(i)))
            i++;
        st = i;
        while (i < n && !space(s.charAt(i)))
            i++;
        name = s.substring(st, i).toUpperCase(Locale.ENGLISH);
        if (name.length() > 1 && name.endsWith("/")) // <br/>
            name = name.substring(0, name.length() - 1);
        while (i < n) {
            while (i < n && space(s.charAt(i)))
                i++;
            st = i;
            // An attribute name ends at whitespace or '='.
            while (i < n && !space(s.charAt(i)) && s.charAt(i) != '=')
                i++;
            if (i == st) { // a stray '=' or the end
                i++;
                continue;
            }
            // v stays null when no '=' follows: a bare attribute such as CHECKED.
            String a = s.substring(st, i), v = null;
            while (i < n && space(s.charAt(i)))
                i++;
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && space(s.charAt(i)))
                    i++;
                // A '=' at the very end gives an empty value, not null.
                char q = i < n ? s.charAt(i) : ' ';
                if (q == '"' || q == '\'') {
                    st = ++i;
                    while (i < n && s.charAt(i) != q)
                        i++;
                    // An unclosed quote takes the rest of the text. i++ steps over the closing
                    // quote.
                    v = s.substring(st, i++);
                } else {
                    st = i;
                    // An unquoted value runs to whitespace, so a=b=c gives a the value "b=c".
                    while (i < n && !space(s.charAt(i)))
                        i++;
                    v = s.substring(st, i);
                }
            }
            // Duplicates are all kept; index returns the first.
            names.addElement(a);
            values.addElement(v);
        }
    }

    private static boolean space(char c) {
        return Character.isWhitespace(c);
    }

    /** The name upper-cased, "/A" for an end tag. */
    String getValue() {
        return name;
    }

    public String toString() {
        return text;
    }

    boolean isParam(String n) {
        return index(n) >= 0;
    }

    private int index(String n) {
        for (int i = 0; i < names.size(); i++)
            if (n.equalsIgnoreCase((String) names.elementAt(i)))
                return i;
        return -1;
    }

    /** The value as written; null when absent or given without a value. */
    String getStringParam(String n) {
        int i = index(n);
        return i < 0 ? null : (String) values.elementAt(i);
    }

    String getStringParam(String n, boolean upper) {
        String v = getStringParam(n);
        return v != null && upper ? v.toUpperCase(Locale.ENGLISH) : v;
    }

    /** The number the value starts with ("50%" gives 50), -1 when absent or not a number. */
    int getIntParam(String n) {
        String v = getStringParam(n);
        // "50%" gives 50, "-5" gives -5, and "abc" or a number too big for int gives -1, just like
        // a written "-1".
        return v == null ? -1 : leadingInt(v.trim());
    }

    /** "#rrggbb", "rrggbb" or one of the 16 HTML colour names; null otherwise. */
    Color getColorParam(String n) {
        String v = getStringParam(n);
        if (v == null)
            return null;
        v = v.trim();
        // Names are tried before hex, so "red" is never read as hex.
        for (int i = 0; i < COLOR_NAMES.length; i++)
            if (COLOR_NAMES[i].equalsIgnoreCase(v))
                return new Color(COLOR_VALUES[i]);
        if (v.startsWith("#"))
            v = v.substring(1);
        try {
            // Only 6 hex digits count: "#fff" gives null.
            return v.length() == 6 ? new Color(Integer.parseInt(v, 16)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The signed whole number s starts with, -1 when it starts with none. */
    static int leadingInt(String s) {
        // A lone sign, or an empty string, fails parseInt and gives -1.
        int e = s.startsWith("+") || s.startsWith("-") ? 1 : 0;
        while (e < s.length() && s.charAt(e) >= '0' && s.charAt(e) <= '9')
            e++;
        try {
            return Integer.parseInt(s.substring(0, e));
        } catch (NumberFormatException x) {
            return -1;
        }
    }
}
