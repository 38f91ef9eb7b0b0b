package ice.htmlbrowser;

import java.awt.TextField;

/** An INPUT TYPE=PASSWORD: a text field echoing '*'. */
class BoxInputPassword extends BoxInputText {
    BoxInputPassword(DocContainer doc, FormInfo form, String name, String value, int size, int maxLength) {
        // Set after super has built the TextField; getData still sends the typed text.
        super(doc, form, name, value, size, maxLength);
        ((TextField) comp).setEchoChar('*');
    }
}
