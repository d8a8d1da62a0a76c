/*
 * Adds a game-developer entry that ranks a chosen subset of Santorini powers with alpha-beta
 * search. The settings dialog shows the search defaults, a round count and the entries from
 * SantoriniHelper.powerSelectionMap. Unless cancelled, a background worker passes the map and the
 * same search to SantoriniRankings.subset and shows its text in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.analysis.game.santorini.SantoriniRankings;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

import search.AlphaBeta;
import search.Search;

public class SantoriniPowerRankingsSubset extends CommonOptionProvider{

	@Override
	public String displayName() {
		return "Santorini Power Rankings (Subset) ...";
	}

	@Override
	public char mnemonic() {
		return 'S';
	}
	@Override
	public KeyStroke accelerator() {
		return null;
	}
	
	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.GAME_DEV;
	}

	@Override
	public ActionListener toListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Search s = new AlphaBeta();

				Map<String, Object> defaults = s.defaults();
				defaults.put("NumberOfRounds", 1);
				// putAll comes last, so any key in the selection map replaces a search default or
				// the NumberOfRounds value of the same name.
				defaults.putAll(SantoriniHelper.powerSelectionMap());

				GenericMglEditorDialog settings =
				new GenericMglEditorDialog("Santorini Power Ranking Parameters", defaults);

				settings.setVisible(true);
				// Cancelling returns before a worker is created, so no analysis runs.
				if(settings.isCancelled) return;

				
				Workers.BackgroundWorker worker = Workers.getWorker("Santorini power rankings");
				worker.setBackgroundAction(new Workers.BackgroundAction() {
					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							result = SantoriniRankings.subset(new SwingWorkerListener(worker),s,defaults);

							JDialog d = new ScrollingTextDialogue("Comparison results",result);
							d.setVisible(true);
						} catch (Exception e1) {
							// A failure is only printed, and the empty string is returned if
							// subset threw.
							e1.printStackTrace();
						} 
						return result;
					}
				});
				worker.execute();
			}
		};
	}
}
