/*
 * Adds a game-developer menu entry that runs a Santorini test comparing a reference think time
 * with a variable one. Choosing it starts a background worker. Inside the worker's action, a
 * settings dialog is shown pre-filled with four defaults. Unless that dialog is cancelled, the map
 * values are passed to SantoriniTurnwiseTest.test, and its text report is shown in a scrolling
 * dialog and returned as the worker's result.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.game.santorini.SantoriniTurnwiseTest;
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

public class CheckVariableTimeLimits extends CommonOptionProvider{

	/**
	 * Keys of the settings map, used both to seed the defaults and to read the values back for the
	 * test call.
	 */
	private static final String NUM_GAMES = "#Games";
	private static final String VARIABLE_NEXT = "Variable/next=";
	private static final String VARIABLE_START = "Variable/start="; 
	private static final String REF_T = "Ref/t="; 

	@Override
	public String displayName() {
		return "Santorini Variable Thinking Time...";
	}
	
	@Override
	public char mnemonic() {
		return 0;
	}
	
	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.GAME_DEV;
	}

	@Override
	public ActionListener toListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Workers.BackgroundWorker worker = Workers.getWorker(displayName());
				worker.setBackgroundAction(new Workers.BackgroundAction() {
					
					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							Map<String,Object> map = new HashMap<>();
							map.put(REF_T, 0.5);
							map.put(VARIABLE_START, 0.6);
							map.put(VARIABLE_NEXT, 0.3);
							map.put(NUM_GAMES, 1000);
							GenericMglEditorDialog settings = new GenericMglEditorDialog("Santorini Variable Time Test",map);
							
							settings.setVisible(true);
							// Cancelling returns the empty string as the worker result without
							// running the test.
							if(settings.isCancelled) return "";

							// The casts need the map to still hold an Integer for the game count
							// and Doubles for the three times after the dialog closes. Any
							// exception here, including a failed cast, is caught below and
							// printed, and the result stays empty.
							result = SantoriniTurnwiseTest.test(new SwingWorkerListener(worker), (Integer)map.get(NUM_GAMES),(Double)map.get(REF_T),(Double)map.get(VARIABLE_START),(Double)map.get(VARIABLE_NEXT));

							JDialog dlg = new ScrollingTextDialogue("Santorini Variable Time Test results", result);

							dlg.setVisible(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
				});
				worker.execute();
			}
		};
	}
	
	
}
