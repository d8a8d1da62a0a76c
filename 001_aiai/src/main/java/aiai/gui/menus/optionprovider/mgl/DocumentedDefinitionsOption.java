/*
 * Menu option that renders the name-to-text map from Utility.documentedDefinitions as a two-column
 * HTML table and shows it in a scrolling dialogue.
 */
package aiai.gui.menus.optionprovider.mgl;

import aiai.Utility;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Provide a menu option to show all the definitions the system knows 
 * about, for which there is context-sensitive help available.
 */
public class DocumentedDefinitionsOption extends CommonOptionProvider {

	@Override
	public String displayName() {
		return "Documented Definitions...";
	}
	
	@Override
	public KeyStroke accelerator() {
		return null;
	}
	
	@Override
	public char mnemonic() {
		return 'D';
	}
	
	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.NEVER;
	}

	@Override
	public ActionListener toListener() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					showDocumentedDefinitions();
				} catch (Throwable t) {
					// Catching Throwable means errors as well as exceptions from building or
					// showing the table are printed here rather than thrown out of the menu
					// action.
					t.printStackTrace();
				}
			}
			
		};
	}

	/**
	 * Show the documented definitions
	 */
	public static final void showDocumentedDefinitions() {
		StringBuilder sb = new StringBuilder();
		Map<String, String> map = Utility.documentedDefinitions();
		sb.append("<HTML><BODY><TABLE>");
		// Rows follow the map's iteration order, with keys as header cells and values as data
		// cells, appended as they are so any HTML in a value is rendered. An empty map gives an
		// empty table.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append("<TR><TH>");
			sb.append(entry.getKey());
			sb.append("</TH><TD>");
			sb.append(entry.getValue());
			sb.append("</TD></TR>");
		}
		sb.append("</TABLE></BODY></HTML>");
		
		JDialog d =
				new ScrollingTextDialogue("Documented Definitions", sb.toString());
		d.setVisible(true);		
	}

}
