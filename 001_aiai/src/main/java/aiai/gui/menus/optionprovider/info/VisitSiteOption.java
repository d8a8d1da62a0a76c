/*
 * Menu option that, when chosen, opens the project home page in the platform's default browser
 * through java.awt.Desktop.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

/**
 * Provides a menu option that takes the user to the main Ai Ai website.
 */
public class VisitSiteOption extends CommonOptionProvider {
	
	@Override
	public String displayName() {
		return "Visit Ai Ai Web Site...";
	}

	@Override
	public char mnemonic() {
		return 'W';
	}

	@Override
	public ActionListener toListener() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String url = "http://aiai-site.example/index.php/aiai-home/aiai/";
					// The string goes through URL to URI, and a malformed address, an unsupported
					// Desktop or a failed browser launch is caught below and printed, so the
					// action does not throw.
					Desktop.getDesktop().browse(new URL(url).toURI());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
	}

}
