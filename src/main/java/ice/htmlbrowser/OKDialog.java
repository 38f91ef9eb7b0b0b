/*
 * Base for dialogs whose buttons share one listener. The set*Button methods tag each button with a
 * fixed action command. actionPerformed maps that command to a status code and calls the matching
 * abstract callback. Subclasses implement the three callbacks, and callers read the outcome
 * through getStatus, which is 0 until the first action arrives.
 */
package ice.htmlbrowser;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import oracle.ewt.lwAWT.LWButton;

abstract class OKDialog extends oracle.ewt.lwAWT.BufferedDialog
			implements ActionListener{
    public static final int NONE = 1000;
    public static final int OK = 1001;
    public static final int APPLY = 1002;
    public static final int CANCEL = 1003;
    private int status;
    public OKDialog(Frame parent,String title,boolean modal){
	super(parent,title,modal);
    }
    public void actionPerformed(ActionEvent ae){
	String action = ae.getActionCommand();
	// Commands are compared with equals on the event's command, so a null command throws
	// NullPointerException. Any unmatched command sets NONE without calling a callback.
	if(action.equals(okAction)){
	    setStatus(OK);
	    okSelected();
	}
	else if(action.equals(applyAction)){
	    setStatus(APPLY);
	    applySelected();
	}
	else if(action.equals(cancelAction)){
	    setStatus(CANCEL);
	    cancelSelected();
	}
	else
	    setStatus(NONE);
    }
    public int getStatus(){ return status; }
    public void setStatus(int i){ status = i; }
    public abstract void okSelected();
    public abstract void cancelSelected();
    public abstract void applySelected();

    /* Buttons */
    public String okAction = 
	"ice.htmlbrowser.OKDialog.OK";
    public String applyAction = 
	"ice.htmlbrowser.OKDialog.APPLY";
    public String cancelAction = 
	"ice.htmlbrowser.OKDialog.CANCEL";
    private LWButton okButton;
    private LWButton applyButton;
    private LWButton cancelButton;
    /**
     * The command fields are public and are read when this is called, so reassigning okAction
     * afterwards leaves existing buttons unmatched.
     */
    public void setOKButton(LWButton button,ActionListener listener){
	okButton = button;
	button.setActionCommand(okAction);
	button.addActionListener(listener);
    }
    public void setAPPLYButton(LWButton button,ActionListener listener){
	applyButton = button;
	button.setActionCommand(applyAction);
        button.addActionListener(listener);
    }
    public void setCANCELButton(LWButton button,ActionListener listener){
	cancelButton = button;
	button.setActionCommand(cancelAction);
        button.addActionListener(listener);
    }
}
