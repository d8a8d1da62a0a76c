/*
 * Prompts for a message text and, if one is given, sends it with the stored credentials through
 * the site to every user. The action is enabled only while logged in.
 */
package actions;

import aiai.core.swing.StandardDialogs;
import aiai.core.web.WebResponse;

import gui.Main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Sends one message to every user of the site.
 */
public class BroadcastMessageAction extends AbstractAction implements Managed {

	private static final String TITLE = "Broadcast Message";
	private static final long serialVersionUID = 3326164926946154917L;

	public BroadcastMessageAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	final String message = StandardDialogs.promptForString(Main.mainWindow, "Message to all users:", "");
    	// A null or empty reply ends here without contacting the site. The text is not trimmed, so
    	// text of spaces alone is still sent.
    	if (message == null || message.isEmpty()) {
    		return;
    	}

    	try {
    		final WebResponse response = RemoteCalls.broadcastMessage(Identity.getUsername(), Identity.getPassword(), message);
    		// The response is passed on whether or not the request succeeded.
    		RemoteCalls.messageOnCompletion(TITLE, response);
    	} catch (Exception ex) {
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

}
