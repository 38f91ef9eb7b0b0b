/*
 * Shows a Button labelled with the value. Its click submits the form, and getData adds NAME=VALUE
 * only for the button that did the submit.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** An INPUT TYPE=SUBMIT or BUTTON: sends the form, with its own NAME=VALUE. */
class BoxInputSubmit extends BoxInput implements ActionListener {
    BoxInputSubmit(DocContainer doc, FormInfo form, String name, String value) {
        super(doc, form, name, value);
        // The label plus two characters sizes the box until the button reports its own size.
        cols = value.length() + 2;
        Button b = new Button(value);
        b.addActionListener(this);
        place(b);
    }

    public void actionPerformed(ActionEvent e) {
        form.submit(this);
    }

    public String getData() {
        // Only the submitting button is sent, so a form with several buttons tells which one was
        // pressed.
        return form.submitter == this ? FormInfo.pair(name, value) : null;
    }

    public void reset() {
    }
}
