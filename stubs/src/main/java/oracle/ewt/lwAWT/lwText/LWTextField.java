// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT.lwText;

import java.awt.*;
import java.awt.event.*;

/** A one-line text field; Enter fires an ActionEvent from this field whose command is its text. */
public class LWTextField extends LWTextComponent {
    private ActionListener listeners;

    public LWTextField(int cols) {
        this("", cols);
    }

    public LWTextField(String text, int cols) {
        super(new TextField(text, cols));
        field.addActionListener(e -> {
            if (listeners != null)
                listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
        });
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }
}
