/*
 * Menu option that opens doc/index.html under the application location in the default browser.
 * When that file is absent, toListener returns null instead of a listener.
 */
package aiai.gui.menus.optionprovider.mgl;

import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.KeyStroke;

/**
 * Provide a menu option to launch the system API javadoc.
 */
public class JavadocOption extends CommonOptionProvider {

	@Override
	public String displayName() {
		return "Javadoc...";
	}

	@Override
	public KeyStroke accelerator() {
		return null;
	}

	@Override
	public char mnemonic() {
		return 'J';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.ANY_DEV;
	}

	@Override
	public ActionListener toListener() {
		// The existence check runs each time toListener is called, not when the item is clicked,
		// so a file removed afterwards only fails inside browse, where the error is printed.
		File test =
				new File(FileUtils.getAppLocation() + "/doc/index.html");
		if (!test.exists()) {
			return null;
		}
		final File htmlFile = test;
		
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(htmlFile.toURI());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
	}
}
