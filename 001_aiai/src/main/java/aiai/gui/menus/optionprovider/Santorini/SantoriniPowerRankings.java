/*
 * Adds a game-developer entry that runs an all-versus-all Santorini power ranking with alpha-beta
 * search. The search's defaults, plus a round count of 1 and a powerFilter entry, are offered for
 * editing first. Unless cancelled, a background worker passes the same search and map to
 * SantoriniRankings.allPlayAllAis and shows the report in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.Santorini;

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

public class SantoriniPowerRankings extends CommonOptionProvider{

	@Override
	public String displayName() {
		return "Santorini Power Rankings (All) ...";
	}

	@Override
	public char mnemonic() {
		return 'A';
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
				// The same search object fills the defaults and is captured by the worker for the
				// ranking run.
				Search s = new AlphaBeta();
				Map<String, Object> defaults = s.defaults();
				defaults.put("NumberOfRounds", 1);
				defaults.put("powerFilter","");

				GenericMglEditorDialog settings =
				new GenericMglEditorDialog("Santorini Power Parameters", defaults);

				settings.setVisible(true);
				if(settings.isCancelled) return;

				
				Workers.BackgroundWorker worker = Workers.getWorker("Santorini power rankings");
				worker.setBackgroundAction(new Workers.BackgroundAction() {
					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							result = SantoriniRankings.allPlayAllAis(new SwingWorkerListener(worker),s,defaults);

							JDialog d = new ScrollingTextDialogue("Comparison results",result);
							d.setVisible(true);
						} catch (Exception e1) {
							// Exceptions, including any thrown by the report dialog, are printed,
							// and the worker returns whatever result was already assigned.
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
