package ice.htmlbrowser;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * One resource read through a URLConnection, opened again after disconnect (the same request:
 * Referer, POST body, and the login dialog on HTTP 401).
 */
class BrowserURLLoader {
    private URL url;
    private String post, referer;
    private URLConnection conn;
    private Pump in;

    BrowserURLLoader(URL url) {
        this.url = url;
    }

    /** post: a form-urlencoded body sent by POST, or null for GET; referer may be null. */
    BrowserURLLoader(URL url, String post, URL referer) {
        this.url = url;
        this.post = post;
        // Kept as text, since it is only sent as the Referer header.
        if (referer != null)
            this.referer = referer.toExternalForm();
    }

    /** The connection, opened on the first call and not yet connected. */
    synchronized URLConnection getConnection() throws IOException {
        // Opened once per connection. disconnect() clears conn, so the next call opens a new one
        // with the same headers.
        if (conn == null) {
            conn = url.openConnection();
            if (referer != null)
                conn.setRequestProperty("Referer", referer);
            if (post != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Only HTTP connections get the login dialog as authenticator.
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).setAuthenticator(AuthDialog.asker);
        }
        return conn;
    }

    /** Connects (sending the POST body) and returns the resource's stream. */
    InputStream getInputStream() throws IOException {
        URLConnection c = getConnection();
        // The body must be written before the response stream is asked for, and only once per
        // connection.
        if (in == null) {
            if (post != null) {
                OutputStream o = c.getOutputStream();
                // Each char below 256 is sent as one byte.
                o.write(post.getBytes("ISO-8859-1"));
                o.close();
            }
            in = new Pump(c.getInputStream());
        }
        return in;
    }

    /** Closes the connection; a reader blocked on it fails at once. The next getInputStream opens again. */
    void disconnect() {
        URLConnection c;
        Pump p;
        // The fields are swapped out under the lock, but stopping and disconnecting happen outside
        // it, so getConnection callers are not held up by a slow close.
        synchronized (this) {
            c = conn;
            p = in;
            conn = null;
            in = null;
        }
        // When there is a stream, stopping the pump is enough, because its thread closes the
        // source once its read returns. A connection that was never read is disconnected directly.
        if (p != null)
            p.stop();
        else if (c instanceof HttpURLConnection)
            ((HttpURLConnection) c).disconnect();
    }

    /**
     * The resource read on its own thread, as a blocked read holds the connection's lock that its
     * close needs: stop() makes the reader fail at once (an incomplete end), the thread closes the
     * source when its read returns. A failed read reaches the reader after the data before it.
     */
    private static class Pump extends InputStream implements Runnable {
        private InputStream src;
        private Vector chunks = new Vector();
        private int pos;
        private boolean end;
        private IOException error;

        Pump(InputStream src) {
            this.src = src;
            Thread t = new Thread(this, "BrowserURLLoader");
            // Daemon, so a read left blocked does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            IOException e = null;
            try {
                byte[] b = new byte[4096];
                for (int n; (n = src.read(b)) >= 0;)
                    synchronized (this) {
                        // After stop() the rest is dropped, including the chunk just read.
                        if (error != null)
                            break;
                        // Copied because b is reused by the next read.
                        byte[] c = new byte[n];
                        System.arraycopy(b, 0, c, 0, n);
                        chunks.addElement(c);
                        notifyAll();
                    }
            } catch (IOException x) {
                e = x;
            }
            synchronized (this) {
                // An error from stop() takes precedence over the read's own. e is null on a normal
                // end.
                if (error == null)
                    error = e;
                end = true;
                notifyAll();
            }
            try {
                src.close();
            } catch (IOException x) {
            }
        }

        synchronized void stop() {
            error = new IOException("stopped");
            chunks.removeAllElements();
            notifyAll();
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masked to 0..255, so a byte with all bits set is not taken for the end.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // Waits only while there is no data, the source has not ended and nothing has stopped
            // it.
            while (chunks.isEmpty() && !end && error == null)
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            // Data already read is handed out before the end or the error is reported.
            if (chunks.isEmpty()) {
                if (error != null)
                    throw error;
                return -1;
            }
            byte[] c = (byte[]) chunks.firstElement();
            // Returns at most the rest of the first chunk. For example, a 4096-byte chunk with pos
            // 4000 and len 500 gives 96.
            len = Math.min(len, c.length - pos);
            System.arraycopy(c, pos, b, off, len);
            pos += len;
            if (pos == c.length) {
                chunks.removeElementAt(0);
                pos = 0;
            }
            return len;
        }

        public void close() {
            stop();
        }
    }

    Image getImage() {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
}
