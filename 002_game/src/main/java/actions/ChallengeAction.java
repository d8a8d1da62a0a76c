/*
 * Lets a logged-in user challenge other players to a game. It fetches the user list, collects the
 * challenge settings from a ChallengeParamsDlg2, builds a JSON request body from the chosen game
 * and settings, and submits it with RemoteCalls.issueChallenge. The constructor registers the
 * action with Main's managed components, so identityChange keeps it enabled only while a user is
 * logged in.
 */
package actions;

import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.ChallengeParamsDlg2;
import gui.Main;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

public class ChallengeAction extends AbstractAction implements Managed {

	private static final long serialVersionUID = -8351108503034491082L;

	public ChallengeAction() {
		super("Challenge", null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	String[] users;
    	ChallengeParamsDlg2 dlg;
    	Map<String, Object> body;
    	String bodyString;
    	WebResponse response;
    	String[] userArray;
    	List<String> userList;

    	// The user list is fetched before the dialog is built; a null or empty result aborts with
    	// a message and no dialog is shown.
    	users = ChallengeParamsDlg2.fetchUsers();
        if (users == null || users.length == 0) {
        	JOptionPane.showMessageDialog(Main.mainWindow, "Error fetching user list. Please try later.");
        	return;
        }

        dlg = new ChallengeParamsDlg2(users);
        dlg.setVisible(true);
        // The dialog's fields are read as soon as setVisible returns, so they must be final by
        // then.
        if (dlg.wasCancelled) { return; }

        try {
        	body = new HashMap<>();
        	body.put("description", dlg.description);
        	body.put("game_name", dlg.dw.domain().name());
        	body.put("game_file", FileUtils.relativeFilename(dlg.dw.getFileName()));
        	body.put("days_per_move", dlg.timeout);
        	body.put("num_players", dlg.dw.domain().numAgents());
        	body.put("to_move", dlg.dw.domain().getOwner());
        	body.put("challenger_id", Identity.getUsername());
        	body.put("state_description", dlg.dw.domain().stateDescription());
        	body.put("initial_state_description", dlg.dw.domain().getInitialStateDescription());
        	body.put("mgl", dlg.dw.fullMglDescription(true));
        	// Usernames are split on commas with no trimming, so "ann, bob" gives "ann" and "
        	// bob".
        	userArray = dlg.usernames.split(",");
        	// Arrays.asList returns a fixed-size list backed by the array, which
        	// Collections.shuffle can still reorder in place.
        	userList = Arrays.asList(userArray);
        	if (dlg.randomiseTurnOrder.isSelected()) {
        		Collections.shuffle(userList);
        	}
        	// Unless randomised, the turn order sent is the order the names were typed.
        	body.put("player_list", userList);

        	bodyString = JSONUtilities.objectToString(body);

        	response = RemoteCalls.issueChallenge(Identity.getUsername(), Identity.getPassword(), bodyString);
        	if (response.isSuccess()) {
        		RemoteCalls.showSuccess("Challenge", response);
        	} else {
        		RemoteCalls.showError("Challenge", response);
        	}

        } catch (IOException e1) {
        	// Only I/O failures are shown to the user; any other exception is printed to the stack
        	// trace and the action ends without a dialog.
        	RemoteCalls.showException("Challenge", e1);

        } catch (Exception e1) {
			e1.printStackTrace();
		}
    }

    @Override
	public void identityChange() {
    	// Called on identity changes because the action was registered in the constructor.
    	setEnabled(Identity.isLoggedIn());
	}

}
