/*
 * Fetches the challenges that still wait for players and opens OpenListDlg on them, where each can
 * be joined. The credentials stored in Identity go with the request. An unsuccessful response
 * shows the site's error, a missing or empty records list shows a notice, and any exception, a
 * parse failure included, is printed and shown.
 */
package actions;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import gui.OpenListDlg;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Lists the open challenges that still wait for players, with a Join button on each.
 */
public class OpenGamesAction extends AbstractAction implements Managed {

	private static final String TITLE = "Open Games";
	private static final long serialVersionUID = -1407432556720873601L;

	public OpenGamesAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
    	try {
    		final WebResponse response = RemoteCalls.listOpen(Identity.getUsername(), Identity.getPassword());
    		if (!response.isSuccess()) {
    			RemoteCalls.showError(TITLE, response);
    			return;
    		}
    		final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
    		// The unchecked cast only tests that the value is a List; its elements are taken as
    		// maps without being checked here.
    		final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
    		if (records == null || records.isEmpty()) {
    			JOptionPane.showMessageDialog(Main.mainWindow, "Nothing to show.", "List Open Games Successful",
    					JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		new OpenListDlg(records).setVisible(true);

    	} catch (Exception ex) {
    		ex.printStackTrace();
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

    @Override
	public void identityChange() {
    	// Listing needs the stored credentials, so the action follows the logged-in state.
    	setEnabled(Identity.isLoggedIn());
	}

}
