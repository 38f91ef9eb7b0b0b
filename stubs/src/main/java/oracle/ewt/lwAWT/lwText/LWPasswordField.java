// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT.lwText;

/** A text field that echoes '*'. */
public class LWPasswordField extends LWTextField {
    public LWPasswordField(int cols) {
        super(cols);
        field.setEchoChar('*');
    }
}
