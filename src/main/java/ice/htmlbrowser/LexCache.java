package ice.htmlbrowser;

import java.net.URL;
import java.util.Hashtable;

/** The text of loaded pages, kept by URL (without #ref) to show them again without loading. */
class LexCache {
    private Hashtable cells = new Hashtable();

    /** A new recording cell for url; getCachedURL finds it once its recordEnd is called. */
    LexCacheCell newCell(URL url, String mimeType) {
        // Keys drop the #ref, so page.html#a and page.html#b share one recording.
        return new LexCacheCell(this, BrowserTools.noRef(url), mimeType);
    }

    /**
     * A new recording under the same key replaces the old one.
     */
    void put(String key, LexCacheCell cell) {
        cells.put(key, cell);
    }

    /** A fresh reader over the complete recording for url, or null. */
    LexCacheCell getCachedURL(URL url) {
        LexCacheCell c = (LexCacheCell) cells.get(BrowserTools.noRef(url));
        // The copy starts reading at position 0 and never registers itself in the cache.
        return c == null ? null : c.copy();
    }

    void clear() {
        cells.clear();
    }
}
