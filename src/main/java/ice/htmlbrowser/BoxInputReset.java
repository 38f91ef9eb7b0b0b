package ice.htmlbrowser;

import java.awt.event.ActionEvent;

/** An INPUT TYPE=RESET: puts every field of the form back. */
class BoxInputReset extends BoxInputSubmit {
    BoxInputReset(DocContainer doc, FormInfo form, String name, String value) {
        super(doc, form, name, value);
    }

    public void actionPerformed(ActionEvent e) {
        // It never submits, so its getData gives null.
        form.reset();
    }
}
