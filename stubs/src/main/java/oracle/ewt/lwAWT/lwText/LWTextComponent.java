// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT.lwText;

import java.awt.*;
import oracle.ewt.lwAWT.LWComponent;

/** A lightweight text component filled by a java.awt.TextField. */
public class LWTextComponent extends LWComponent {
    final TextField field;

    LWTextComponent(TextField field) {
        this.field = field;
        setLayout(new BorderLayout());
        add(field, BorderLayout.CENTER);
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }
}
