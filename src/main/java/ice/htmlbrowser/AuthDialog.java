package ice.htmlbrowser;

import java.awt.Frame;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Modal dialog asking for the name and password of an HTTP login. */
class AuthDialog extends OKDialog {
    AuthDialogPanel panel;

    /** The window to put the dialog over, for the loading thread (ProcessURL sets it). */
    static ThreadLocal owner = new ThreadLocal();

    /**
     * Answers HTTP authentication requests through the dialog; null (no retry) on CANCEL. One
     * instance for all loads, so Java reuses the accepted credentials for the site.
     */
    static final Authenticator asker = new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
            Frame f = (Frame) owner.get();
            String p = getRequestingPrompt();
            // With no window set for this thread a new Frame serves as owner. The title reads
            // "Login: <prompt> at <host>", or "Login: <host>" when the prompt is empty.
            AuthDialog d = new AuthDialog(f != null ? f : new Frame(), "Login: "
                    + (p != null && p.length() > 0 ? p + " at " : "") + getRequestingHost());
            // The dialog is modal, so this blocks until OK or CANCEL disposes it; the status is
            // read only after that.
            d.setVisible(true);
            if (d.getStatus() != OK)
                return null;
            // The fields are read after dispose, since the panel outlives its window.
            return new PasswordAuthentication(d.panel.getName(), d.panel.getPasswd().toCharArray());
        }
    };

    AuthDialog(Frame parent, String title) {
        super(parent, title, true);
        add(panel = new AuthDialogPanel(this));
        pack();
        setLocationRelativeTo(parent);
    }

    public void okSelected() {
        dispose();
    }

    public void cancelSelected() {
        dispose();
    }

    public void applySelected() {
    }
}
