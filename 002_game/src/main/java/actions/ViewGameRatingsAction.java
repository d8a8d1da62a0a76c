/*
 * Asks the user to pick a game file, fetches the ratings for that game from the server, and shows
 * one HTML table row per player. The selection dialogue returns the file path, which is sent in
 * relative form. Each record's fields are escaped and laid out in a fixed column order before the
 * scrolling dialogue is shown. The action is managed and is enabled only while logged in.
 */
package actions;

import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import aiai.gui.dialogue.ScrollingTextDialogue;
import gui.SelectActiveGameDlg;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * View ELO, wins, draws, losses of the players of a selected game
 */
public class ViewGameRatingsAction extends AbstractAction implements Managed {

	private static final long serialVersionUID = -8351108503034491082L;

	public ViewGameRatingsAction() {
		super("View Game Ratings", null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	SelectActiveGameDlg selGameDlg;
    	String filename;
    	WebResponse response;
    	@SuppressWarnings("unchecked")
		Map<String, Object> json;
    	@SuppressWarnings("unchecked")
		List<Map<String, Object>> records;
    	StringBuilder body;
    	ScrollingTextDialogue dlg;

    	try {
			// Select game
			selGameDlg = new SelectActiveGameDlg("Select Game");
			selGameDlg.setVisible(true);
			filename = selGameDlg.gameFile;
			// A null or empty gameFile means nothing was selected, so no request is made.
			if (filename == null || filename.isEmpty()) {
				return;
			}

			// The server receives the path from FileUtils.relativeFilename, while the dialogue
			// title built later uses the full selected path.
			response = RemoteCalls.gameRating(Identity.getUsername(), Identity.getPassword(), FileUtils.relativeFilename(filename));
			if (response.isSuccess()) {
				json = (Map<String, Object>)JSONUtilities.stringToJSON(response.responseBody);
				// The response must be a JSON object with a "records" list; another shape throws
				// and is caught below.
				records = (List<Map<String, Object>>)json.get("records");
				body = new StringBuilder();
				body.append("<html>");
				body.append("<table>");
				body.append("<tr><th>User</th><th>ELO</th><th>Wins</th><th>Draws</th><th>Losses</th></tr>");
				// Columns follow the header order, username, elo, wins, draws, losses. A missing
				// field shows as "null" because escapeHtml uses String.valueOf.
				for (Map<String, Object> row : records) {
					body.append("<tr>");
					body.append("<td>").append(escapeHtml(row.get("username"))).append("</td>");
					body.append("<td>").append(escapeHtml(row.get("elo"))).append("</td>");
					body.append("<td>").append(escapeHtml(row.get("wins"))).append("</td>");
					body.append("<td>").append(escapeHtml(row.get("draws"))).append("</td>");
					body.append("<td>").append(escapeHtml(row.get("losses"))).append("</td>");
					body.append("</tr>");
				}
				body.append("</table>");
				body.append("</html>");
				dlg = new ScrollingTextDialogue(new StringBuilder("Ratings for ").append(filename).toString(), body.toString());
				dlg.setVisible(true);

			} else {
				RemoteCalls.showError("Ratings", response);
			}

		} catch (Exception e1) {
			// Exceptions here are only printed to the stack trace; unlike the other ratings and
			// message actions, no error dialog is shown.
			e1.printStackTrace();
		}

    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

    /**
     * Replaces the five HTML-special characters with entities and copies the rest, so "Bob's
     * <team>" becomes Bob&#39;s &lt;team&gt;. A null value becomes the text "null".
     */
    private static String escapeHtml(Object value) {
    	String s = String.valueOf(value);
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

}
