/*
 * Builds a three-row, two-column login form of name field, password field and OK/CANCEL buttons
 * inside an OKDialog, which handles the button clicks. Pressing Enter in the password field has
 * the same effect as OK: it sets the status and calls okSelected. The dialog reads the entered
 * values back through getName and getPasswd.
 */
package ice.htmlbrowser;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import oracle.ewt.lwAWT.LWButton;
import oracle.ewt.lwAWT.LWLabel;
import oracle.ewt.lwAWT.lwText.LWPasswordField;
import oracle.ewt.lwAWT.lwText.LWTextField;

class AuthDialogPanel extends oracle.ewt.lwAWT.LWContainer 
                        implements ActionListener{
    LWTextField name;
    LWTextField passwd;
    private OKDialog parent;
    public AuthDialogPanel(OKDialog parent){
	LWButton button;
	this.parent = parent;
	setLayout(new GridLayout(3,2));
	add(new LWLabel("Name     : ",2));
	add(name = new LWTextField(10));
	add(new LWLabel("Password : ",2));
	add(passwd = new LWPasswordField(10));
	passwd.addActionListener(this);
	add(button = new LWButton(" OK "));
	// Passing the dialog as listener sends the click to OKDialog.actionPerformed, which identifies
	// the button by its action command.
	parent.setOKButton(button,parent);
	add(button = new LWButton("CANCEL"));
	parent.setCANCELButton(button,parent);
    }
    public String getName(){ return name.getText(); }
    public String getPasswd(){ return passwd.getText(); }
    public void actionPerformed(ActionEvent e){
	// Only the password field registers this panel as listener, so this check just guards against
	// other sources.
	if(e.getSource() == passwd){
	    parent.setStatus(OKDialog.OK);
	    parent.okSelected();	
	}
    }
}
