/*
 * Advanced-level option that asks for the number of recent file names to show and stores it in
 * Context under "recentFileNamesMaxSize".
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.core.swing.StandardDialogs;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileListCountOption extends CommonOptionProvider {

	public String displayName() {
		return "Number of Recent Files to Display...";
	}

	public char mnemonic() {
		return 0;
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.ADVANCED;
	}

	public ActionListener toListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Falls back to 6 when the key has never been set.
				int t = Context.get("recentFileNamesMaxSize", 6);

				int maxSize = StandardDialogs.getInt(null, t, displayName(), t + "");
				// A negative answer leaves the stored value unchanged, while zero is accepted and
				// stored.
				if (maxSize < 0)
					return;
				Context.put("recentFileNamesMaxSize", maxSize);
			}
		};
	}

}
