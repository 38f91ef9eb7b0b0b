package ice.htmlbrowser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits HTML into tokens: tags (3, the text between '<' and '>') and text (2, one token a word,
 * or in preformatted mode one a run of a line, each newline a token "\n"). Comments are skipped.
 */
final class Lex {
    /** The Latin-1 entity names of the characters 160 to 255, in order. */
    private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy "
        + "ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 "
        + "ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig "
        + "Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc "
        + "Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute "
        + "acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
        + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml "
        + "yacute thorn yuml";
    /**
     * Shared by all instances and filled once by the static block below.
     */
    private static Hashtable entities = new Hashtable();
    private Reader in;
    private LexCacheCell cell;
    /**
     * peek looks at most 2 characters ahead, far below this size, so fill always has room to read.
     */
    private char[] buf = new char[4096];
    private int pos, len, readCount, col;
    private boolean eof, pre, plain, isochars = true;
    private String token;
    /**
     * Whitespace seen before a tag, carried to the next text token so the words on either side of
     * the tag stay apart.
     */
    private boolean spaceBefore, spaceAfter, wsSinceText;

    /** New input (already decoded; encoding names its charset). Read characters go to cell too. */
    void setReader(Reader r, LexCacheCell cell, String encoding) throws IOException {
        in = r;
        this.cell = cell;
        pos = len = readCount = col = 0;
        eof = pre = plain = spaceBefore = spaceAfter = wsSinceText = false;
        isochars = true;
        token = null;
    }

    /** Stops reading: closes and forgets the reader. */
    void killReader() {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
        in = null;
        // With eof set, peek returns -1 at once and never calls fill on the null reader.
        eof = true;
        pos = len = 0;
    }

    int getReadCount() {
        return readCount;
    }

    void setPreformatted(boolean b) {
        pre = b;
        // col counts columns since the last line end, for tab stops.
        col = 0;
    }

    boolean isPreformatted() {
        return pre;
    }

    /** Plain text: nothing is a tag and entities stay as written. */
    void setPlainText(boolean b) {
        plain = b;
    }

    /** Entity substitution in text on (default) or off (MATH keeps its raw text). */
    void setIsochars(boolean b) {
        isochars = b;
    }

    String getTokenString() {
        return token;
    }

    boolean isSpaceBefore() {
        return spaceBefore;
    }

    boolean isSpaceAfter() {
        return spaceAfter;
    }

    /** A line may break before the token: whitespace came before it. */
    boolean isTokenBreakable() {
        return spaceBefore;
    }

    /** The next token: 3 a tag, 2 text, -1 at the end of input. */
    int getNextToken() {
        boolean ws = false;
        StringBuffer sb = new StringBuffer();
        for (;;) {
            int c = peek(0);
            if (c < 0)
                return -1;
            // In preformatted mode CR LF, a lone CR and a lone LF each give exactly one "\n"
            // token, with no space before it.
            if (pre && (c == '\n' || c == '\r')) {
                next();
                if (c == '\r' && peek(0) == '\n')
                    next();
                col = 0;
                wsSinceText = false;
                return token(2, "\n", false);
            }
            if (!pre && space(c)) {
                next();
                ws = true;
            } else if (tagStart()) {
                next();
                // "<!--" starts a comment. The loop below ends at the first '>' preceded by two or
                // more dashes, so "<!-->" does not close it, and an unclosed comment runs to the
                // end of input.
                if (peek(0) == '!' && peek(1) == '-' && peek(2) == '-') {
                    next();
                    next();
                    next();
                    for (int dashes = 0; (c = next()) >= 0 && (c != '>' || dashes < 2); )
                        dashes = c == '-' ? dashes + 1 : 0;
                } else {
                    readTag(sb);
                    wsSinceText |= ws; // whitespace between tags still parts the words around them
                    return token(3, sb.toString(), ws);
                }
            } else {
                // A word stops at whitespace (at a line end in preformatted mode) or at a tag
                // start. A '<' that starts no tag stays in the text. The token is never empty,
                // because the first character is neither space nor tag start.
                for (; (c = peek(0)) >= 0 && !(pre ? c == '\n' || c == '\r' : space(c))
                        && !tagStart(); next())
                    if (c == '\t' && pre) { // to the next multiple of 8 columns
                        // Always at least one space: col 3 gets 5 spaces, col 8 gets 8.
                        do
                            sb.append(' ');
                        while (++col % 8 != 0);
                    } else {
                        sb.append((char) c);
                        col++;
                    }
                String s = sb.toString();
                // Whitespace before a preceding tag counts as space before this word.
                ws |= wsSinceText;
                wsSinceText = false;
                return token(2, isochars && !plain ? substituteIsochars(s) : s, ws);
            }
        }
    }

    private int token(int type, String s, boolean ws) {
        token = s;
        spaceBefore = ws;
        // This peek may read more input, so it can block on the reader.
        spaceAfter = !pre && space(peek(0));
        return type;
    }

    /**
     * Reads a tag after its '<' up to '>'. A quote after '=' opens a value that may hold '>'; a
     * '<' outside quotes ends the tag (as in "if (a<b)" in a script) and starts the next token.
     */
    private void readTag(StringBuffer sb) {
        // q is the open quote character (0 when none). eq tells whether the last non-space
        // character was '=', so a quote only opens a value right after '='.
        int q = 0;
        boolean eq = false;
        for (int c; (c = peek(0)) >= 0; sb.append((char) c)) {
            // The '<' is left unread so that it starts the next token.
            if (q == 0 && (c == '<' || c == '>')) {
                if (c == '>')
                    next();
                return;
            }
            next();
            if (q == c)
                q = 0;
            else if (q == 0 && eq && (c == '"' || c == '\''))
                q = c;
            // Whitespace between '=' and a quote keeps eq set: a = "x>y" still quotes.
            if (!space(c))
                eq = c == '=';
        }
    }

    private boolean tagStart() {
        if (plain || peek(0) != '<')
            return false;
        int d = peek(1);
        // Only '<' followed by a letter, '/', '!' or '?' starts a tag, so "a < b" stays text.
        // Always false in plain-text mode.
        return d == '/' || d == '!' || d == '?' || d >= 0 && Character.isLetter((char) d);
    }

    private static boolean space(int c) {
        // -1, the end of input, counts as no space.
        return c >= 0 && Character.isWhitespace((char) c);
    }

    private int next() {
        int c = peek(0);
        if (c >= 0) {
            pos++;
            // readCount counts only characters actually consumed.
            readCount++;
        }
        return c;
    }

    /** The k-th character ahead, -1 past the end of input. */
    private int peek(int k) {
        // A read that returns 0 sets neither len nor eof, so this loop simply calls fill again.
        while (pos + k >= len && !eof)
            fill();
        return pos + k < len ? buf[pos + k] : -1;
    }

    private void fill() {
        // Moves the unread characters to the front before reading more.
        System.arraycopy(buf, pos, buf, 0, len - pos);
        len -= pos;
        pos = 0;
        int n = -1;
        try {
            if (in != null)
                n = in.read(buf, len, buf.length - len);
        } catch (IOException e) {
            in = null; // a failed read is an incomplete end: nothing for the cell
        }
        if (n > 0) {
            if (cell != null)
                cell.record(buf, len, n);
            len += n;
        } else if (n < 0) {
            eof = true;
            // in is null after a failed read or with no reader, so only a real end of stream hands
            // the cell to the cache.
            if (in != null && cell != null)
                cell.recordEnd();
        }
    }

    /** s with its entities (&amp;eacute; &amp;#233; &amp;#xE9;) replaced; unknown ones stay. */
    static String substituteIsochars(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuffer b = new StringBuffer();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '&') {
                // radix 0 means a named entity, 10 "&#", 16 "&#x".
                int e = i + 1, radix = 0;
                if (e < n && s.charAt(e) == '#') {
                    radix = 10;
                    if (++e < n && (s.charAt(e) == 'x' || s.charAt(e) == 'X')) {
                        radix = 16;
                        e++;
                    }
                }
                int st = e;
                // Names are taken greedily: "&copyx" looks up "copyx", finds nothing and stays as
                // written.
                while (e < n && (radix == 0 ? Character.isLetterOrDigit(s.charAt(e))
                        : Character.digit(s.charAt(e), radix) >= 0))
                    e++;
                int code = -1;
                if (radix == 0) {
                    Object o = entities.get(s.substring(st, e));
                    if (o != null)
                        code = ((Integer) o).intValue();
                } else if (e > st && e - st < 8)
                    code = Integer.parseInt(s.substring(st, e), radix);
                // Code 0 or anything above the Unicode maximum stays as written.
                if (code > 0 && code <= 0x10FFFF) {
                    b.appendCodePoint(code);
                    // A following ';' is consumed. Without one, "&amp" still becomes "&".
                    i = e < n && s.charAt(e) == ';' ? e : e - 1;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static {
        // Index i maps to code 160 + i, so LATIN1's order must not change. The lookup is
        // case-sensitive: "AElig" and "aelig" differ.
        String[] names = LATIN1.split(" ");
        for (int i = 0; i < names.length; i++)
            entities.put(names[i], Integer.valueOf(160 + i));
        entities.put("amp", Integer.valueOf('&'));
        entities.put("lt", Integer.valueOf('<'));
        entities.put("gt", Integer.valueOf('>'));
        entities.put("quot", Integer.valueOf('"'));
    }
}
