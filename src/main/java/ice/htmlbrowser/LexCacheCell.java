package ice.htmlbrowser;

import java.io.Reader;

/** The characters of one page as Lex read them; replayed as a Reader from its start. */
class LexCacheCell extends Reader {
    private LexCache cache;
    private String key, mimeType;
    private char[] data = new char[4096];
    private int count, pos;

    LexCacheCell(LexCache cache, String key, String mimeType) {
        this.cache = cache;
        this.key = key;
        this.mimeType = mimeType;
    }

    synchronized void record(char[] buf, int off, int len) {
        if (count + len > data.length) {
            // Grows to at least double: with 4096 held and 5000 more, the new size is 9096.
            char[] d = new char[Math.max(2 * data.length, count + len)];
            System.arraycopy(data, 0, d, 0, count);
            data = d;
        }
        System.arraycopy(buf, off, data, count, len);
        count += len;
    }

    /** The recording is complete: the cache serves it from now on. */
    synchronized void recordEnd() {
        if (cache != null)
            cache.put(key, this);
    }

    /** Forgets what was recorded so far (the page is read again). */
    synchronized void restartCaching() {
        // The buffer is kept; only the length goes back to 0.
        count = 0;
    }

    synchronized LexCacheCell copy() {
        // The copy shares data but fixes its own count now, so it reads only what was recorded up
        // to this call. Its null cache makes its recordEnd do nothing.
        LexCacheCell c = new LexCacheCell(null, key, mimeType);
        c.data = data;
        c.count = count;
        return c;
    }

    String getMimeType() {
        return mimeType;
    }

    int getLength() {
        return count;
    }

    public synchronized int read(char[] buf, int off, int len) {
        // The end of the recording, and every later call, returns -1.
        if (pos >= count)
            return -1;
        len = Math.min(len, count - pos);
        System.arraycopy(data, pos, buf, off, len);
        pos += len;
        return len;
    }

    public void close() {
    }
}
