/*
 * Fetches the logged-in user's message history from the server and shows it as an HTML table in a
 * scrolling dialogue. Each record becomes one row with date, game instance, summary and message,
 * and every cell value passes through escapeHtml before it goes into the markup. Failed responses
 * go to RemoteCalls.showError. Exceptions are both printed and shown. The action registers itself
 * as managed and is enabled only while logged in.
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

public class MessageHistoryAction extends AbstractAction implements Managed {

	private static final long serialVersionUID = -8351108503034491082L;

	public MessageHistoryAction() {
		super("Message History", null);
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
    	Object id;
    	ScrollingTextDialogue dlg;

    	try {
    		response = RemoteCalls.myMessageHistory(Identity.getUsername(), Identity.getPassword(), -7, 0);
    		if (response.isSuccess()) {
    			// The body must parse to a JSON object whose "records" entry is a list of row
    			// maps; any other shape throws ClassCastException or NullPointerException, which
    			// the outer catch reports.
    			json = (Map<String, Object>)JSONUtilities.stringToJSON(response.responseBody);
    			records = (List<Map<String, Object>>)json.get("records");

    			body = new StringBuilder();
    			body.append("<html>");
    			body.append("<table rules=all>");
    			body.append("<tr><th>Date</th><th>Intance</th><th>Summary</th><th>Message</th></tr>");
    			for (Map<String, Object> row : records) {
    				body.append("<tr>");
    				id = row.get("game_instance_id");
    				// Rows with no game_instance_id are drawn in red with an empty Instance cell,
    				// setting them apart from game messages.
    				if (id == null) {
    					// Not related to games
    					body.append("<td>")
    						.append("<span color=\"red\">").append(escapeHtml(row.get("msg_date"))).append("</span>")
    						.append("</td>")
    						.append("<td>")
    						.append("</td>")
    						.append("<td>")
    						.append("<span color=\"red\">").append(escapeHtml(row.get("summary"))).append("</span>")
    						.append("</td>")
    						.append("<td>")
    						.append("<span color=\"red\">").append(escapeHtml(row.get("message").toString().replace("\n\n", "\n").replace("\n", " // "))).append("</span>")
    						.append("</td>");

    				} else {
    					// Blank lines are collapsed first and each remaining newline becomes " //
    					// ", so "hi\n\nsee\nyou" shows as "hi // see // you". A null message
    					// throws and is handled by the outer catch.
    					body.append("<td>").append(escapeHtml(row.get("msg_date"))).append("</td>")
    						.append("<td>").append(escapeHtml(id)).append("</td>")
    						.append("<td>").append(escapeHtml(row.get("summary"))).append("</td>")
    						.append("<td>").append(escapeHtml(row.get("message").toString().replace("\n\n", "\n").replace("\n", " // "))).append("</td>");
    				}
    				body.append("</tr>");
    			}
    			body.append("</table>");
    			body.append("</html>");
    			// The dialogue title names the user whose history was fetched.
    			dlg = new ScrollingTextDialogue(new StringBuilder("Message history for ").append(Identity.getUsername()).toString(), body.toString());
    			dlg.setVisible(true);

    		} else {
        		RemoteCalls.showError("Message History", response);
        	}

    	} catch (Exception ex) {
    		ex.printStackTrace();
    		RemoteCalls.showException("Message History", ex);
    	}

    }

    @Override
	public void identityChange() {
    	setEnabled(Identity.isLoggedIn());
	}

    /**
     * String.valueOf turns a null value into the text "null" rather than failing. The five
     * characters that HTML treats specially become entities; every other character is copied
     * unchanged, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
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
