package ice.htmlbrowser;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One resource read through a URLConnection, opened again after disconnect (the same request:
 * Referer, POST body, and the login dialog on HTTP 401).
 */
class BrowserURLLoader {
    private URL url;
    private String post, referer;
    private URLConnection conn;
    private InputStream in;

    BrowserURLLoader(URL url) {
        this.url = url;
    }

    /** post: a form-urlencoded body sent by POST, or null for GET; referer may be null. */
    BrowserURLLoader(URL url, String post, URL referer) {
        this.url = url;
        this.post = post;
        if (referer != null)
            this.referer = referer.toExternalForm();
    }

    /** The connection, opened on the first call and not yet connected. */
    synchronized URLConnection getConnection() throws IOException {
        if (conn == null) {
            conn = url.openConnection();
            if (referer != null)
                conn.setRequestProperty("Referer", referer);
            if (post != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).setAuthenticator(AuthDialog.asker);
        }
        return conn;
    }

    /** Connects (sending the POST body) and returns the resource's stream. */
    InputStream getInputStream() throws IOException {
        URLConnection c = getConnection();
        if (in == null) {
            if (post != null) {
                OutputStream o = c.getOutputStream();
                o.write(post.getBytes("ISO-8859-1"));
                o.close();
            }
            in = c.getInputStream();
        }
        return in;
    }

    /** Closes the connection; a reader blocked on it fails. The next getInputStream opens again. */
    void disconnect() {
        URLConnection c;
        InputStream i;
        synchronized (this) {
            c = conn;
            i = in;
            conn = null;
            in = null;
        }
        if (c instanceof HttpURLConnection)
            ((HttpURLConnection) c).disconnect();
        else if (i != null)
            try {
                i.close();
            } catch (IOException e) {
            }
    }

    Image getImage() {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
}
