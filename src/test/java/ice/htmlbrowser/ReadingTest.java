/*
 * Checks the reading side of the browser in small units. It covers the Lex tokenizer in its
 * normal, preformatted, plain and raw-entity modes, entity decoding, Tag attribute and colour
 * parsing, FontInfo index packing, CoordsList and Queue. Two tests feed HTML to a Browser with
 * htmlAppend and wait for parsing with htmlWait. They then check the result through search, the
 * selected text and the laid-out boxes found in the DocContainer's private box list.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.StringReader;
import org.junit.Test;

public class ReadingTest {
    /** Tokens of s: "<tag>" for tags, words in [], with "_" / "+" marking whitespace before / after. */
    private static String lex(String s, boolean pre, boolean plain) throws Exception {
        Lex l = new Lex();
        l.setReader(new StringReader(s), null, null);
        l.setPreformatted(pre);
        l.setPlainText(plain);
        StringBuffer b = new StringBuffer();
        // Reads until getNextToken returns a negative value; tokens of type 3 are written in angle
        // brackets, all others in square brackets.
        for (int t; (t = l.getNextToken()) >= 0; ) {
            // For every token, a space before it and the token being breakable must coincide.
            assertEquals(l.isSpaceBefore(), l.isTokenBreakable());
            String x = l.getTokenString();
            b.append(l.isSpaceBefore() ? "_" : "").append(t == 3 ? "<" + x + ">" : "[" + x + "]")
                    .append(l.isSpaceAfter() ? "+" : "");
        }
        // getReadCount must cover the whole input, including trailing space and comments.
        assertEquals(s.length(), l.getReadCount());
        return b.toString();
    }

    @Test
    public void lexSplitsTagsWordsAndSpaces() throws Exception {
        assertEquals("[a]<b>[b]</b>+", lex("a<b>b</b> ", false, false));
        assertEquals("[a]+_<b>_[b]</b>", lex("a \n<b>b</b>", false, false));
        // comments vanish, leaving the space around them; a quoted value may hold '>' and spaces
        assertEquals("[x]_[y]+_<a href=\"p>q r\" n=1>+_[z]",
                lex("x<!-- <b> -- > -->\t y <a href=\"p>q r\" n=1> z", false, false));
        // '<' that starts no tag is text; a '<' inside a tag ends it (script: if (a<b))
        assertEquals("[a]+_[<]+_[b<3]+_[if]+_[(a]<b) x() ><y></script>",
                lex("a < b<3 if (a<b) x() <y</script>", false, false));
        // Entities are decoded inside the word, and the decoded &nbsp; does not split it, so it
        // and the & stay in one token.
        assertEquals("[caf\u00e9\u00a0&]+_[<]", lex("caf&eacute;&nbsp;&amp; &lt;", false, false));
        // Input with only whitespace and a comment yields no token at all.
        assertEquals("", lex("  <!-- only -->\n", false, false));
    }

    @Test
    public void lexPreformattedAndPlain() throws Exception {
        // In preformatted mode spaces are kept, \r\n gives one line-break token, and a tab at
        // column 0 pads to column 8.
        assertEquals("[ a  b]<b>[x]</b>[ ][\n][ ][\n][        c]",
                lex(" a  b<b>x</b> \r\n \n\tc", true, false));
        // After ab at column 2, the tab adds six spaces to reach column 8.
        assertEquals("[ab      c]", lex("ab\tc", true, false));
        assertEquals("[<b>a &amp;]", lex("<b>a &amp;", true, true));
    }

    @Test
    public void lexMathKeepsEntitiesAndModesRestartWithInput() throws Exception {
        Lex l = new Lex();
        l.setReader(new StringReader("a&lt;b c"), null, null);
        // With entity substitution off and preformatted on, the whole input, space included, is
        // one undecoded token.
        l.setIsochars(false);
        l.setPreformatted(true);
        l.getNextToken();
        assertEquals("a&lt;b c", l.getTokenString());
        // A new reader resets both modes, so the same input now decodes &lt; and splits at the
        // space.
        l.setReader(new StringReader("a&lt;b c"), null, null);
        l.getNextToken();
        assertEquals("a<b", l.getTokenString());
        l.killReader();
        assertEquals(-1, l.getNextToken());
    }

    @Test(timeout = 20000)
    public void parserReadsTitleEntitiesAndListMarks() throws Exception {
        Browser b = new Browser();
        StringBuffer title = new StringBuffer();
        b.addPropertyChangeListener("documentTitle", e -> title.replace(0, title.length(), "" + e.getNewValue()));
        b.htmlAppend("<title>Caf&eacute; &amp;\n Bar<b>s</b></title><ol type=I start=4>"
                + "<li>four x<ul><li>dot y</ul><li type=a>five six</ol>"
                + "<ol><li>one<li>two<table><tr><td><ul><li>x</ul><font size=1>y<td><font size=1>z</table>"
                + "<li>three <font size=\"\">big</font> <a href=\"q?a=1&amp;b=2\">lnk</a></ol>");
        b.htmlWait(false);
        // The line break and the following space collapse to one space, and the tag inside the
        // title is dropped.
        assertEquals("Caf\u00e9 & Bars", title.toString());
        // Search matches the lower-case iv against the Roman marker IV, numbered from START=4.
        assertTrue(b.search(0, "iv. four", false) > 0);
        assertEquals("IV. four", b.getSelectedText().replace("\n", ""));
        assertTrue(b.search(0, "\u25e6 dot", false) > 0);
        // the ordered list still counts after the nested one, in the item's TYPE
        assertTrue(b.search(0, "e. five", false) > 0);
        assertEquals("e. five", b.getSelectedText().replace("\n", ""));
        // a list in a table keeps its own levels, and a style left open in a cell ends with the table
        assertTrue(b.search(0, "3. three", false) > 0);
        assertEquals(word(b, "one").height, word(b, "three").height);
        assertEquals(word(b, "one").height, word(b, "big").height); // an empty SIZE changes nothing
        assertEquals("q?a=1&b=2", word(b, "lnk").link);
    }

    private static Box word(Browser b, String text) throws Exception {
        java.lang.reflect.Field f = DocContainer.class.getDeclaredField("boxListHead");
        f.setAccessible(true);
        Box x = (Box) f.get(((java.awt.Container) b.getComponent(0)).getComponent(2));
        // The word must be on the page, because the walk has no stop at the end of the list.
        while (!(x instanceof BoxWord && x.getOutputString().equals(text)))
            x = x.getNext();
        x.layout(500, true); // measured in its font
        return x;
    }

    @Test
    public void entities() {
        // Named, decimal and hex references decode, and &auml decodes without its semicolon.
        // Unknown names, AT&T, &#; and a lone & stay as written, and a code point above U+FFFF
        // becomes a surrogate pair.
        assertEquals("\u00e9\u00e9\u00e9\u00a9<>\"&\u00ff\u00c4 \u00e4\u00a0x &bogus; AT&T &#; & \ud83d\ude00",
                Lex.substituteIsochars(
                        "&eacute;&#233;&#xE9;&copy;&lt;&gt;&quot;&amp;&yuml;&Auml; &auml&nbsp;x &bogus; AT&T &#; & &#x1F600;"));
        assertNull(Lex.substituteIsochars(null));
        assertEquals("\u00d7\u00f7\u00bf", Lex.substituteIsochars("&times;&divide;&iquest;"));
    }

    @Test
    public void tagAttributes() {
        Tag t = new Tag("img SRC=\"a b>c\" Width = 50% alt='it''s' ismap border align=left");
        assertEquals("IMG", t.getValue());
        assertEquals("a b>c", t.getStringParam("src"));
        // Attribute names match in any case, spaces around = are allowed, and 50% reads as 50.
        assertEquals(50, t.getIntParam("WIDTH"));
        assertEquals("it", t.getStringParam("ALT"));
        // The two-argument form with true returns the value in upper case.
        assertEquals("LEFT", t.getStringParam("Align", true));
        assertEquals("left", t.getStringParam("Align"));
        // A name without a value is present but has no string value; its int value is -1, like a
        // missing or non-numeric one.
        assertTrue(t.isParam("ISMAP"));
        assertNull(t.getStringParam("ismap"));
        assertEquals(-1, t.getIntParam("BORDER"));
        assertFalse(t.isParam("HEIGHT"));
        assertEquals(-1, t.getIntParam("HEIGHT"));
        assertEquals(-1, t.getIntParam("alt"));
        assertEquals("/A", new Tag("/a").getValue());
        // The tag name is upper-cased and a trailing / is dropped.
        assertEquals("BR", new Tag("br/").getValue());
        assertEquals(" p x=1", new Tag(" p x=1").toString());
        assertEquals("x", new Tag("text/html  charset=x").getStringParam("charset"));
        // With the semicolon turned into a space, a content-type value yields its charset with the
        // quotes removed.
        assertEquals("utf-8", new Tag("text/html; charset=\"utf-8\"".replace(';', ' ')).getStringParam("CHARSET"));
        assertEquals(3, new Tag("font size=+3").getIntParam("size"));
    }

    @Test
    public void tagColors() {
        // Hex with or without # and named colours are read; an unknown name, a five-digit hex or
        // an absent attribute gives null.
        Tag t = new Tag("body bgcolor=#FF8000 text=00ff00 link=Navy vlink=nothing alink=#12345");
        assertEquals(new Color(255, 128, 0), t.getColorParam("BGCOLOR"));
        assertEquals(Color.green, t.getColorParam("TEXT"));
        assertEquals(new Color(0, 0, 128), t.getColorParam("LINK"));
        assertNull(t.getColorParam("VLINK"));
        assertNull(t.getColorParam("ALINK"));
        assertNull(t.getColorParam("BACKGROUND"));
    }

    @Test
    public void fontIndexPacking() {
        // makeFontIdx takes type, style and size. Styles accumulate, so 1 then 2 gives 3 and
        // setting 1 again changes nothing. setSize and setType replace their part, even back to 0.
        int f = FontInfo.makeFontIdx(0, 0, 2);
        assertEquals(2, FontInfo.getSize(f));
        int b = FontInfo.setStyle(FontInfo.setStyle(f, 1), 2);
        assertEquals(FontInfo.makeFontIdx(0, 3, 2), b);
        assertEquals(b, FontInfo.setStyle(b, 1));
        int m = FontInfo.setType(FontInfo.setSize(b, 6), 1);
        assertEquals(FontInfo.makeFontIdx(1, 3, 6), m);
        assertEquals(6, FontInfo.getSize(m));
        assertEquals(FontInfo.makeFontIdx(0, 3, 0), FontInfo.setType(FontInfo.setSize(m, 0), 0));
    }

    @Test
    public void coordsListTypes() {
        // A plain number is absolute (type 0) and 20% is a percentage. A lone * counts as a
        // relative 1, while 2* is a relative 2.
        CoordsList c = new CoordsList("10, 20%,*,2*");
        assertEquals(4, c.size());
        assertArrayEquals(new int[] {10, 20, 1, 2}, c.getListOfValues());
        assertArrayEquals(new int[] {0, FrameInfo.PERCENT, FrameInfo.RELATIVE, FrameInfo.RELATIVE}, c.getListOfTypes());
        assertEquals(20, c.getItemValue(1));
        assertEquals(1, c.getItemType(1));
    }

    @Test
    public void queueIsFifo() {
        Queue q = new Queue();
        assertTrue(q.empty());
        q.push("a");
        q.push("b");
        // Pushing the popped a puts it behind b, so the first in is the first out.
        q.push(q.pop());
        assertEquals("b", q.pop());
        assertFalse(q.isEmpty());
        assertEquals("a", q.pop());
        assertTrue(q.isEmpty());
    }

    @Test
    public void mathIsOneBoxOfRawTextInTheTextColour() throws Exception {
        Browser b = new Browser();
        b.htmlAppend("<body text=#008000>a <math>x &lt; y</math>");
        b.htmlWait(false);
        Box m = ((DocContainer) ((java.awt.Container) b.getComponent(0)).getComponent(2)).lastBox();
        assertTrue(m instanceof BoxMath);
        // The content stays raw, entity included, in one box coloured with the BODY text colour.
        assertEquals("x &lt; y", m.getOutputString());
        assertEquals(new Color(0, 128, 0), m.color);
    }
}
