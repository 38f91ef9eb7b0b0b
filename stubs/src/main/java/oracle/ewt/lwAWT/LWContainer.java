// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.lwAWT;

/** A lightweight container. */
public class LWContainer extends LWComponent {
}
