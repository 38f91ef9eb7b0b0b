// Stand-in for Oracle's lightweight AWT kit (oracle.ewt), written for this project on plain java.awt.
package oracle.ewt.button;

import java.awt.*;
import java.awt.event.*;
import oracle.ewt.lwAWT.LWComponent;

/** A lightweight push button: a click fires an ActionEvent whose command defaults to the label. */
public class PushButton extends LWComponent {
    private String label, command;
    private ActionListener listeners;
    private boolean pressed;

    public PushButton(String label) {
        this.label = label;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void setActionCommand(String command) {
        this.command = command;
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = metrics();
        return new Dimension(fm.stringWidth(label) + 16, fm.getHeight() + 8);
    }

    public void paintInterior(Graphics g) {
        FontMetrics fm = metrics();
        g.setColor(getBackground());
        g.fill3DRect(0, 0, getWidth(), getHeight(), !pressed);
        g.setColor(getForeground());
        g.setFont(fm.getFont());
        g.drawString(label, (getWidth() - fm.stringWidth(label)) / 2,
                (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    }

    protected void processMouseEvent(MouseEvent e) {
        int id = e.getID();
        if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED) {
            pressed = id == MouseEvent.MOUSE_PRESSED;
            repaint();
        } else if (id == MouseEvent.MOUSE_CLICKED && listeners != null) {
            listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    command != null ? command : label));
        }
        super.processMouseEvent(e);
    }
}
