// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

import java.awt.Frame;

/** A dialog holding lightweight components. */
public class BufferedDialog extends java.awt.Dialog {
    public BufferedDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    }
}
