/*
 * Adds a menu entry that starts a new Santorini game for a fixed player count. Its listener shows
 * a power-selection dialog, builds a game definition from the chosen power names, installs it as
 * the current domain wrapper and forces the domain view to redraw.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.Context;
import aiai.DisplayController;
import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.core.domain.DomainWrapper;
import aiai.gui.DomainView;
import aiai.gui.dialogue.SantoriniPowerSelection;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.KeyStroke;

public class SantoriniGameOption extends CommonOptionProvider {
	/**
	 * Fixed at construction; drives the menu label, the mnemonic and the selection dialog.
	 */
	final int numPlayers;
	final boolean showExperimental;

	
	public SantoriniGameOption(int numPlayers, boolean  showExperimental) {
		this.numPlayers = numPlayers;
		this.showExperimental = showExperimental;

	}
	@Override
	public String displayName() {
		return "Start Santorini game ("+numPlayers+" player)...";
	}
	
	@Override
	public char mnemonic() {
		// Gives the player count as a digit character, e.g. 2 becomes '2'; this holds for counts 0
		// to 9.
		return (char) ('0' + numPlayers);
	}

	@Override
	public KeyStroke accelerator() {
		return null;
	}
	
	@Override
	public ActionListener toListener() {
		return e -> {
			try {
				SantoriniPowerSelection dlg = new SantoriniPowerSelection(numPlayers,showExperimental);
				dlg.setVisible(true);
				// Cancelling leaves the lambda at once, so the final refresh below runs only after
				// a completed attempt, whether it succeeded or threw.
				if(dlg.userCancelled) return;
				Map<String,Object> def = SantoriniHelper.powerGameDef(dlg.powerNames);
				DomainWrapper dw = new DomainWrapper(def,false);
				DisplayController.changeDomainWrapper(dw);
				DomainView dv = (DomainView) Context.get("domainView");
				dv.forceRedraw();
				DisplayController.refreshView(null);
			} catch(Exception cce) {
				cce.printStackTrace();
			}
			DisplayController.refreshViewAndDomain(null);
		};
	}
}
