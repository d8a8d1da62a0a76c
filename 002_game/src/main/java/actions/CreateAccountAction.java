package actions;

import aiai.core.web.WebResponse;

import gui.NewAccountDlg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import remote.RemoteCalls;

/**
 * Asks for the details of a new account and creates it on the site; the identity is left as it
 * is, so the new account is used after a log in.
 */
public class CreateAccountAction extends AbstractAction {

	private static final String TITLE = "Create Account";
	private static final long serialVersionUID = 8934176018937746302L;

	/**
	 * Not registered as managed, so it stays enabled whether or not anyone is logged in.
	 */
	public CreateAccountAction() {
		super(TITLE, null);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	final NewAccountDlg dlg = new NewAccountDlg();
    	// The fields are read as soon as setVisible returns, which relies on the dialog holding
    	// the thread until it is closed.
    	dlg.setVisible(true);
    	// A null username means Cancel or a closed window.
    	if (dlg.username == null) {
    		return;
    	}

    	try {
    		final WebResponse response = RemoteCalls.newAccount(dlg.username, dlg.password, dlg.emailAddress,
    				dlg.notificationsOn);
    		RemoteCalls.messageOnCompletion(TITLE, response);

    	} catch (Exception ex) {
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

}
