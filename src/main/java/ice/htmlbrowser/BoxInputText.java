/*
 * Shows a text field as an AWT TextField, or any TextComponent given to the second constructor.
 * The field is filled with the initial value, and getData sends NAME with the current text.
 */
package ice.htmlbrowser;

import java.awt.TextComponent;
import java.awt.TextField;

/** An INPUT TYPE=TEXT, and the base of the other text fields. */
class BoxInputText extends BoxInput {
    BoxInputText(DocContainer doc, FormInfo form, String name, String value, int size, int maxLength) {
        // SIZE 0 or less falls back to 20 columns, both for the field and for the placeholder
        // width.
        this(doc, form, name, value, new TextField(size > 0 ? size : 20));
        cols = size > 0 ? size : 20;
        TextField t = (TextField) comp;
        // Each text change past maxLength is cut back. Example: maxLength 5 and "abcdefg" pasted
        // leave "abcde" with the caret at 5.
        if (maxLength > 0)
            t.addTextListener(e -> {
                String s = t.getText();
                if (s.length() > maxLength) {
                    t.setText(s.substring(0, maxLength));
                    t.setCaretPosition(maxLength);
                }
            });
    }

    BoxInputText(DocContainer doc, FormInfo form, String name, String value, TextComponent c) {
        super(doc, form, name, value);
        place(c);
        // Puts the initial value into the field; this runs after place, once comp is set.
        reset();
    }

    public String getData() {
        return FormInfo.pair(name, ((TextComponent) comp).getText());
    }

    public void reset() {
        ((TextComponent) comp).setText(value);
    }
}
