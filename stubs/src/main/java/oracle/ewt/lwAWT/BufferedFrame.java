// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

/** A frame holding lightweight components. */
public class BufferedFrame extends java.awt.Frame {
}
