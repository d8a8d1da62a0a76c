/*
 * Menu option that lets the user pick an .mgl game from a GameLister dialog and makes it the
 * current game. The chosen path goes to DisplayController.setDomainWrapper, then the shared
 * DomainView from Context is redrawn and the status line names the loaded domain.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;
import aiai.gui.DomainView;
import aiai.gui.dialogue.GameLister;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Select a MGL file using the game lister
 *
 */
public class ChooseGameOption extends CommonOptionProvider {

	public String displayName() {
		return "Choose Game (*.mgl)...";
	}

	public char mnemonic() {
		return 'C';
	}

	public ActionListener toListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					GameLister lister = new GameLister(GameLister.AnimationMode.RANDOM_GAME, "mgl", "mgl");
					lister.setVisible(true);
					String selection = lister.selectedFile;
					// A null selection leaves the current game, view and status untouched.
					if (selection != null) {
						// The -1 matches what doLoad passes when opening an .mgl file, but this
						// path skips doLoad's validation.
						DisplayController.setDomainWrapper(selection, -1);
						DomainView dv = (DomainView) Context.get("domainView");
						dv.forceRedraw();
						DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
					}
				}
				catch (Exception e2) {
					// Failures are only printed, and the user sees no dialog.
					e2.printStackTrace();
				}
			}
		};
	}
}
