package ice.htmlbrowser;

import java.net.URL;

/** Small URL helpers. */
class BrowserTools {
    /** The URL as text without its #ref. */
    static String noRef(URL u) {
        String s = u.toExternalForm();
        // The split is at the first '#'. For example, "a.html#x#y" gives "a.html".
        int i = s.indexOf('#');
        return i < 0 ? s : s.substring(0, i);
    }

    /** True when both name the same document, ignoring #ref; false when either is null. */
    static boolean sameFile(URL a, URL b) {
        return a != null && b != null && noRef(a).equals(noRef(b));
    }
}
