package actions;

import gui.Main;
import gui.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import aiai.core.identity.Identity;

import utility.Managed;

/**
 * Forgets the stored password of the current user, so that nothing more is sent to the site until
 * the next log in; enabled only while logged in.
 */
public class LogOutAction extends AbstractAction implements Managed {

	/**
	 * Kept so that serialized forms of this action stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -2304791830517160465L;

	public LogOutAction() {
		super("Log Out", null);
		// Registers with Main so that identityChange runs on every login state change; the action
		// is enabled only while logged in.
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	final String user = Identity.getUsername();
    	// An empty password is what Identity.isLoggedIn reads as logged out.
    	Identity.setPassword(user, "");
    	// Runs after the password is cleared, so every managed action reads the logged-out state
    	// when it updates itself.
    	Main.notifyIdentityChanged();
    	MainWindow.showInfo(user + " logged out");
    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

}
