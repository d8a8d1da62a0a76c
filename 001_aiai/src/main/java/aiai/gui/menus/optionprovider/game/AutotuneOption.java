/*
 * Adds a game-developer menu entry that autotunes the current heuristics. It follows the same path
 * as the annealing option: edit the default parameter map in a dialog, stop on cancel, and require
 * confirmation when validation returns warnings. It then runs the autotuner on a background
 * worker.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.genetic.Autotuner;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Autotuning using the current heuristics
 */
public class AutotuneOption extends CommonOptionProvider
{
	public String displayName() 
	{
		return "Autotune (heuristcs)...";
	}
	
	public char mnemonic()
	{
		return 0;
	}
	
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.GAME_DEV;
	}
	
	public ActionListener toListener()
	{
		return e ->
		{
			try
			{
				// The domain is captured before the worker starts, so the tuning targets the game
				// that was current when the entry was chosen.
				DomainWrapper dw = Context.getDomainWrapper();
				Map<String, Object> vals = Autotuner.params();
				GenericMglEditorDialog settings = new GenericMglEditorDialog("Autotune Parameters", vals);	
				settings.setVisible(true);
				if (settings.isCancelled)
					return;
				
				String warnings = Autotuner.validate(vals);
				// Only the Yes button, whose value equals OK_OPTION, lets tuning start; No, Cancel
				// or closing the prompt abort it.
				if (!warnings.isEmpty())
				{
					int result = JOptionPane.showConfirmDialog(null, warnings);
					if (result != JOptionPane.OK_OPTION)
						return;
				}
				Workers.BackgroundWorker worker = Workers.getWorker("Tuning");
				worker.setBackgroundAction(new Workers.BackgroundAction()
				{
					public String doAction(PropertyChangeListener listener)
					{
						String result = "";
						try
						{
							// The tuner's return value is not used, and the worker always yields
							// an empty string, whether or not the run succeeded.
							Autotuner.test(new SwingWorkerListener(worker), dw, vals);
						}
						catch (Exception e1) {e1.printStackTrace();}	
						return "";
					}
				});
				worker.execute();
			}
			catch (Exception e2) {e2.printStackTrace();}
		};
	}

}
