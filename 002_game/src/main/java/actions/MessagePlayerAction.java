/*
 * Sends one typed message to one or more players. The recipients and text come from a
 * SendToUserDlg, one RemoteCalls.sendMessageToPlayer request is issued per recipient, and a count
 * of recipients is shown on success. The action is managed and is enabled only while logged in.
 */
package actions;

import aiai.core.web.WebResponse;

import gui.Main;
import gui.SendToUserDlg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

public class MessagePlayerAction extends AbstractAction implements Managed {

	private static final String TITLE = "Message Player(s)";
	private static final long serialVersionUID = -8351108503034491082L;

	public MessagePlayerAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	SendToUserDlg dlg;
    	String[] ulist;
    	WebResponse response;

    	try {
	    	dlg = new SendToUserDlg();
	    	dlg.setVisible(true);
	    	// A missing or empty recipient list or message ends the action silently, with nothing
	    	// sent.
	    	if (dlg.usernames == null || dlg.usernames.isEmpty()
	    			|| dlg.message == null || dlg.message.isEmpty()) {
	    		return;
	    	}

	    	ulist = dlg.usernames.split(",");
	    	// Recipients are sent to in order, and the first failure stops the loop. Messages
	    	// already sent to earlier names stay sent.
	    	for (String u : ulist) {
	    		response = RemoteCalls.sendMessageToPlayer(Identity.getUsername(), Identity.getPassword(),
	    				dlg.message, u);
	        	if (!response.isSuccess()) {
	        		RemoteCalls.showError(TITLE, response);
	        		return;
	        	}
	    	}
        	// The count is the number of comma-separated entries, e.g. "ann,bob" reports 2.
        	JOptionPane.showMessageDialog(Main.mainWindow, new StringBuilder("Send message to ").append(ulist.length).append(" users").toString(), "Success", JOptionPane.PLAIN_MESSAGE);

    	} catch (Exception ex) {
    		RemoteCalls.showException(TITLE, ex);
    	}

    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

}
