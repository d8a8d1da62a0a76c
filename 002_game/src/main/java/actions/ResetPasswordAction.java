/*
 * Prompts for a username, offering the stored one, and asks the site to send that account a new
 * password. It needs no password of its own, so it is not Managed and stays enabled while logged
 * out.
 */
package actions;

import aiai.core.swing.StandardDialogs;
import aiai.core.web.WebResponse;

import gui.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

/**
 * Asks the site to send a new password to the email address of an account.
 */
public class ResetPasswordAction extends AbstractAction {

	private static final String TITLE = "Reset Password";
	private static final long serialVersionUID = -6279093617351823530L;

	public ResetPasswordAction() {
		super(TITLE, null);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	final String username = StandardDialogs.promptForString(Main.mainWindow,
    			"Username whose password is to be reset:", Identity.getUsername());
    	// Null or blank input ends here, and the name is trimmed before it is sent.
    	if (username == null || username.trim().isEmpty()) {
    		return;
    	}

    	try {
    		final WebResponse response = RemoteCalls.resetPassword(username.trim());
    		RemoteCalls.messageOnCompletion(TITLE, response);
    	} catch (Exception ex) {
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

}
