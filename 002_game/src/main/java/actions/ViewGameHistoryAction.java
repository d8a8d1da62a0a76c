/*
 * Lets the user pick a game file, then lists every game played with it. SelectActiveGameDlg
 * supplies the file name in its gameFile field; that name goes to the site with the stored
 * credentials, and the parsed records open NotMyGameListDlg together with the file name. Errors
 * are handled as in the other list actions, and identityChange enables the action only while
 * logged in.
 */
package actions;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import gui.NotMyGameListDlg;
import gui.SelectActiveGameDlg;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Lists all the games, by anyone, played with a game file chosen from those played on the site.
 */
public class ViewGameHistoryAction extends AbstractAction implements Managed {

	private static final String TITLE = "View Game History";
	private static final long serialVersionUID = 2785150381064357329L;

	public ViewGameHistoryAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
    	try {
    		final SelectActiveGameDlg selGameDlg = new SelectActiveGameDlg("Select Game");
    		// The dialog disposes itself when the game list cannot be fetched; it then shows nothing.
    		if (selGameDlg.isDisplayable()) {
    			selGameDlg.setVisible(true);
    		}
    		// gameFile is read as soon as setVisible returns, so the dialog must block until it is
    		// closed. If the dialog was disposed and never shown, gameFile is whatever it holds at
    		// that point. A null or empty name ends here without a request.
    		final String filename = selGameDlg.gameFile;
    		if (filename == null || filename.isEmpty()) {
    			return;
    		}

    		final WebResponse response = RemoteCalls.gameHistory(Identity.getUsername(), Identity.getPassword(), filename);
    		if (!response.isSuccess()) {
    			RemoteCalls.showError(TITLE, response);
    			return;
    		}
    		final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
    		final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
    		if (records == null || records.isEmpty()) {
    			JOptionPane.showMessageDialog(Main.mainWindow, "Nothing to show.", "Game History Successful",
    					JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		new NotMyGameListDlg(filename, records).setVisible(true);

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
