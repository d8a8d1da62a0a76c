/*
 * Sidebar panel that shows inspection details as HTML in a read-only editor pane and opens clicked
 * links in the system browser. updateText replaces the whole content each time, and the panel
 * listens to its own pane for hyperlink events.
 */
package aiai.gui.sidebar;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;

/**
 * Panel to display inspection details as HTML.
 * 
 *
 */
public class InspectionInfo extends JPanel implements HyperlinkListener  {
	
	private static final long serialVersionUID = 7494315688857550325L;

	
	/**
	 * Fancy text
	 */
	private final JEditorPane feelGood;

	
	public InspectionInfo(int width, int height) {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setBorder(BorderFactory.createEtchedBorder());
		this.setPreferredSize(new Dimension(width-20, height));

		// HTML
		feelGood = new JEditorPane();
		// Being read-only also matters for links, since JEditorPane fires hyperlink events only
		// when it is not editable.
		feelGood.setEditable(false);
		// The HTML kit makes text passed to updateText render as markup rather than appear raw.
		EditorKit kit = JEditorPane.createEditorKitForContentType("text/html");

		feelGood.setEditorKit(kit);
		
		// In order to track mouse clicks
		feelGood.addHyperlinkListener(this);
		
		JScrollPane scrollPane = new JScrollPane(feelGood);
		this.add(scrollPane);

		this.updateText("");
	}

	public void updateText(String description) {
		feelGood.setText(description);
	}

	/**
	 * Callback for mouse click of hyper links.
	 * 
	 * @param e The hyperlink event
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks act; hover enter and exit events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// Without desktop support a click does nothing, and a failure to browse is printed and
			// ignored.
			if ((Desktop.isDesktopSupported())) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (IOException | URISyntaxException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
}
