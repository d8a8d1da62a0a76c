package aiai.gui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Read-only HTML view of a game's rules and details; links open in the system browser.
 */
public class RulesPane extends JEditorPane {
	private static final long serialVersionUID = -2771658237420925611L;

	public RulesPane(String html) {
		// Set before any text, so the text is read as HTML rather than plain text.
		setContentType("text/html");
		setEditable(false);
		addHyperlinkListener(e -> {
			// Only clicks, not hovering, open a link. Where the desktop is unsupported, links do
			// nothing.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
					&& Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
		});
		updateRules(html);
	}

	/**
	 * Shows new rules text, scrolled back to the top. A null text clears the pane.
	 */
	public void updateRules(String html) {
		setText(html == null ? "" : html);
		setCaretPosition(0);
	}
}
