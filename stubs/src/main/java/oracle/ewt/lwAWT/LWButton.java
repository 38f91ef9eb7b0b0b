// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

/** A lightweight push button. */
public class LWButton extends oracle.ewt.button.PushButton {
    public LWButton(String label) {
        super(label);
    }
}
