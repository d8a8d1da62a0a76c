/*
 * Fetches the logged-in user's games in progress from the site and shows them in a list dialog.
 * actionPerformed makes one remote call with the stored username and password, parses the JSON
 * body and hands its records list to InProgressListDlg. identityChange keeps the action enabled
 * only while someone is logged in.
 */
package actions;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import gui.InProgressListDlg;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Lists the user's games in progress in InProgressListDlg, from the same call as its Refresh.
 */
public class AllActiveGamesAction extends AbstractAction implements Managed {

	private static final String TITLE = "All Active Games";
	private static final long serialVersionUID = -4873201976420518123L;

	public AllActiveGamesAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
    	try {
    		// Any failure from here on, including a body that does not parse or a records value
    		// that is not a list, ends in the catch below.
    		final WebResponse response = RemoteCalls.listMyCurrent(Identity.getUsername(), Identity.getPassword());
    		if (!response.isSuccess()) {
    			RemoteCalls.showError(TITLE, response);
    			return;
    		}
    		final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
    		final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
    		// A missing records list and an empty one give the same notice, and no dialog is
    		// opened.
    		if (records == null || records.isEmpty()) {
    			JOptionPane.showMessageDialog(Main.mainWindow, "Nothing to show.", "List Active Games Successful",
    					JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		new InProgressListDlg(records).setVisible(true);

    	} catch (Exception ex) {
    		ex.printStackTrace();
    		RemoteCalls.showException(TITLE, ex);
    	}
    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

}
