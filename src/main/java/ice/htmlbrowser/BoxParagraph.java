package ice.htmlbrowser;

import java.awt.FontMetrics;

/**
 * BoxParagraph is a line break having some additional features.
 */
class BoxParagraph extends BoxLineBreak {
    private int font_idx;
    BoxParagraph(DocContainer doc, int font) {
	super(doc);
	font_idx = font;
    }
    void layout(int w, boolean wrap_words) {
	doc.getFont(font_idx);
	FontMetrics fm = doc.getFontMetrics(font_idx);
	// One line of this font plus 2 pixels; for example, font height 15 gives 17.
	resize(w, fm.getHeight() + 2);    
    }
}
