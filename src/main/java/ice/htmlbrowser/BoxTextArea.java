/*
 * A multi-line form text field whose rows and columns fall back to 2 and 20 when not positive, so
 * rows 0, cols -1 gives 2 by 20; setText stores the initial value, then calls reset.
 */
package ice.htmlbrowser;

import java.awt.TextArea;

/** A TEXTAREA; its initial text comes through setText. */
class BoxTextArea extends BoxInputText {
    BoxTextArea(DocContainer doc, FormInfo form, String name, int rows, int cols) {
        super(doc, form, name, null, new TextArea(rows > 0 ? rows : 2, cols > 0 ? cols : 20));
        this.rows = rows > 0 ? rows : 2;
        this.cols = cols > 0 ? cols : 20;
    }

    void setText(String text) {
        value = text;
        reset();
    }
}
