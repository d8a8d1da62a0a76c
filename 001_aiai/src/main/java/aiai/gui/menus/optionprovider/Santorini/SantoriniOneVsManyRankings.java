/*
 * Adds a game-developer entry that ranks one chosen Santorini power against the others using an
 * alpha-beta search. It first asks for a power from the two-player list. It then shows the
 * search's default parameters, extended with that power, a round count and a filter. Unless
 * cancelled, a background worker runs SantoriniRankings.allVsOneAis with the same search and map
 * and shows the text result.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.analysis.game.santorini.SantoriniRankings;
import aiai.core.swing.StandardDialogs;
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

public class SantoriniOneVsManyRankings extends CommonOptionProvider{

	@Override
	public String displayName() {
		return "Santorini 1 vs All ...";
	}

	@Override
	public char mnemonic() {
		return '1';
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
				// This search instance supplies the defaults and is captured by the worker, so the
				// analysis runs on the same object.
				Search s = new AlphaBeta();
				
				String power = StandardDialogs.selectString(null, "Select power",SantoriniHelper.powerList(2,true,""));

				// Entries added below go into the map returned by defaults() and overwrite any
				// search default of the same name: the selected power, 10 rounds, and a power
				// filter of TESTING.
				Map<String, Object> defaults = s.defaults();
				defaults.put("power",power);
				defaults.put("NumberOfRounds", 10);
				defaults.put("powerFilter","TESTING");

				GenericMglEditorDialog settings =
				new GenericMglEditorDialog("Santorini Ranking Parameters", defaults);

				settings.setVisible(true);
				if(settings.isCancelled) return;

				
				Workers.BackgroundWorker worker = Workers.getWorker("Santorini power rankings");
				worker.setBackgroundAction(new Workers.BackgroundAction() {
					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							result = SantoriniRankings.allVsOneAis(new SwingWorkerListener(worker),s,defaults);

							JDialog d = new ScrollingTextDialogue("Comparison results",result);
							d.setVisible(true);
						} catch (Exception e1) {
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
