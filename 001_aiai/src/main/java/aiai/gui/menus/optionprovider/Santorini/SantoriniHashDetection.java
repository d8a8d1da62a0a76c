/*
 * Adds a game-developer entry that checks every Santorini power for hash collisions. It first asks
 * for a number of rounds in a settings dialog. Only if that dialog is not cancelled does it start
 * a background worker, which passes the map to SantoriniRankings.allPowersHashCollisionDetection
 * and shows the returned text in a scrolling dialog.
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
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class SantoriniHashDetection extends CommonOptionProvider{

	@Override
	public String displayName() {
		return "Santorini Hash Collisions (All) ...";
	}

	@Override
	public char mnemonic() {
		return 0;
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
				// The map holds just NumberOfRounds, default 1. It is the same object later handed
				// to the worker, so whatever the dialog leaves in it reaches the analysis.
				Map<String, Object> defaults = new HashMap<>();
				defaults.put("NumberOfRounds", 1);

				GenericMglEditorDialog settings =
				new GenericMglEditorDialog("Choose number of rounds", defaults);

				settings.setVisible(true);
				// Cancelling returns before any worker is created.
				if(settings.isCancelled) return;

				
				Workers.BackgroundWorker worker = Workers.getWorker("Santorini hash detection");
				worker.setBackgroundAction(new Workers.BackgroundAction() {
					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							result = SantoriniRankings.allPowersHashCollisionDetection(new SwingWorkerListener(worker), defaults);

							JDialog d = new ScrollingTextDialogue("Collision Detection Results",result);
							d.setVisible(true);
						} catch (Exception e1) {
							// Failures are printed, and the worker result stays empty.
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
