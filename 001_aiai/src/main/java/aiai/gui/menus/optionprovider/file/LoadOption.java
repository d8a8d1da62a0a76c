/*
 * Menu option that asks for an .mgl, .mgs or .mgc file and passes it to doLoad. When loading
 * throws, the message of the exception and of every cause is gathered into one dialog.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.swing.StandardDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

/**
 * Select a MGL, MGS or MGC file and load it
 *
 */
public class LoadOption extends AbstractLoadOption {
	@Override
	public String displayName() {
		return "Load Game/Position/Config (*.mgl,*.mgs, *.mgc)...";
	}

	@Override
	public char mnemonic() {
		return 'L';
	}

	@Override
	public ActionListener toListener() {
		return e -> {
			String fileName = StandardDialogs.persistentSelectFile("loadOption", true, "Open game/position", "mgl", "mgc", "mgs");
			if (fileName == null)
				return;
			try {
				doLoad(fileName);
			} catch (Exception e1) {
				e1.printStackTrace();
				StringBuilder messages = new StringBuilder();
				Throwable ex = e1;
				// Walks the cause chain one line per link, so a wrapper with one cause gives two
				// lines.
				while (ex != null) {
					messages.append(ex.getMessage()).append("\n");
					ex = ex.getCause();
				}
				JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
						"Error loading file " + fileName + "\n\n" + messages.toString(),
						"Game load error", JOptionPane.PLAIN_MESSAGE);
			}
			// Runs whether or not doLoad threw, so the status is refreshed in both cases.
			DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
		};
	}
}
