/*
 * Fetches the logged-in user's finished games from the site and, when there are any, opens
 * HistoryListDlg on the parsed records. It follows the same steps as the other list actions: one
 * remote call with the stored credentials, an error dialog on an unsuccessful response, a notice
 * when the records list is missing or empty, and one catch for every other failure. identityChange
 * enables it only while logged in.
 */
package actions;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import gui.HistoryListDlg;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Lists the finished games of the user, to view, save or message about.
 */
public class MyCompletedGamesAction extends AbstractAction implements Managed {

	private static final String TITLE = "My Completed Games";
	private static final long serialVersionUID = 6216094719823551804L;

	public MyCompletedGamesAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
    	try {
    		final WebResponse response = RemoteCalls.listMyHistory(Identity.getUsername(), Identity.getPassword());
    		if (!response.isSuccess()) {
    			RemoteCalls.showError(TITLE, response);
    			return;
    		}
    		final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
    		final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
    		if (records == null || records.isEmpty()) {
    			JOptionPane.showMessageDialog(Main.mainWindow, "Nothing to show.", "List Game History Successful",
    					JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		new HistoryListDlg(records).setVisible(true);

    	} catch (Exception ex) {
    		// The stack trace goes to standard error before the error dialog is shown.
    		ex.printStackTrace();
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

}
