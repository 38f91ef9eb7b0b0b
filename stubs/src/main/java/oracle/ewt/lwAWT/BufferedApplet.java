// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

/** An applet holding lightweight components. */
public class BufferedApplet extends java.applet.Applet {
}
