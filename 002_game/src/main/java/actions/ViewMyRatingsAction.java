/*
 * Fetches the logged-in user's ratings across all games and shows one HTML table row per game. No
 * selection dialogue is needed because the request is keyed only on the stored credentials. Server
 * errors go to RemoteCalls.showError, and exceptions are both printed and shown. The action is
 * managed and is enabled only while logged in.
 */
package actions;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.Main;
import aiai.gui.dialogue.ScrollingTextDialogue;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * View my ELO, wins, draws, losses
 */
public class ViewMyRatingsAction extends AbstractAction implements Managed {

	private static final long serialVersionUID = -8351108503034491082L;

	public ViewMyRatingsAction() {
		super("My Ratings", null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	WebResponse response;
    	@SuppressWarnings("unchecked")
		Map<String, Object> json;
    	@SuppressWarnings("unchecked")
		List<Map<String, Object>> records;
    	StringBuilder body;
    	ScrollingTextDialogue dlg;

    	try {
    		response = RemoteCalls.myRating(Identity.getUsername(), Identity.getPassword());
    		if (response.isSuccess()) {
    			json = (Map<String, Object>)JSONUtilities.stringToJSON(response.responseBody);
    			// The response must parse to a JSON object with a "records" list of row maps, or
    			// the casts or loop throw into the catch below.
    			records = (List<Map<String, Object>>)json.get("records");
    			body = new StringBuilder();
    			body.append("<html>");
    			body.append("<table>");
    			body.append("<tr><th>Game</th><th>File</th><th>ELO</th><th>Wins</th><th>Draws</th><th>Losses</th></tr>");
    			// The six cells are written in the header's order: game name, game file, elo,
    			// wins, draws, losses.
    			for (Map<String, Object> row : records) {
    				body.append("<tr>");
    				body.append("<td>").append(escapeHtml(row.get("game_name"))).append("</td>");
    				body.append("<td>").append(escapeHtml(row.get("game_file"))).append("</td>");
    				body.append("<td>").append(escapeHtml(row.get("elo"))).append("</td>");
    				body.append("<td>").append(escapeHtml(row.get("wins"))).append("</td>");
    				body.append("<td>").append(escapeHtml(row.get("draws"))).append("</td>");
    				body.append("<td>").append(escapeHtml(row.get("losses"))).append("</td>");
    				body.append("</tr>");
    			}
    			body.append("</table>");
    			body.append("</html>");
    			// The dialogue title uses the current username rather than any value from the
    			// response.
    			dlg = new ScrollingTextDialogue(new StringBuilder("Ratings for ").append(Identity.getUsername()).toString(), body.toString());
    			dlg.setVisible(true);

    		} else {
        		RemoteCalls.showError("My Ratings", response);
        	}

    	} catch (Exception ex) {
    		ex.printStackTrace();
    		// Any exception is both printed and shown in a dialogue titled "My Ratings".
    		RemoteCalls.showException("My Ratings", ex);
    	}

    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

    /**
     * String.valueOf maps null to "null"; the five characters &, <, >, double quote and apostrophe
     * become entities, e.g. 5 & "x" becomes 5 &amp; &quot;x&quot;.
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
