/*
 * Adds a game-developer menu entry that tunes heuristics by simulated annealing. The listener gets
 * the default parameter map, shows it in an editor dialog and stops if the user cancels. It then
 * checks the map for warnings and starts a background worker. That worker runs the annealing test
 * on the current domain and shows the text result in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.genetic.SimulatedAnnealing;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Simulated annealing - using the current heuristics
 */
public class AnnealHeuristicsOption extends CommonOptionProvider
{
	public String displayName() 
	{
		return "Simulated Annealing (heuristcs)...";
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
				// The domain wrapper is captured on the event thread at click time, so the
				// background run uses that domain even if the context changes later.
				DomainWrapper dw = Context.getDomainWrapper();
				Map<String, Object> vals = SimulatedAnnealing.params();
				GenericMglEditorDialog settings = new GenericMglEditorDialog("Heuristic Tuner Parameters", vals);	
				settings.setVisible(true);
				// Nothing is read back from the dialog; validation and the tuner both receive the
				// same vals map that the dialog was given.
				if (settings.isCancelled)
					return;
				
				String warnings = SimulatedAnnealing.validate(vals);
				// An empty warning string lets the run go ahead. Otherwise showConfirmDialog
				// offers Yes/No/Cancel, and only Yes (equal to OK_OPTION) continues.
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
						// If the test throws, the trace is printed, no results dialog appears and
						// the empty string is returned.
						String result = "";
						try
						{
							result = SimulatedAnnealing.test(new SwingWorkerListener(worker), dw, vals);
							JDialog d = new ScrollingTextDialogue("Evolve playouts results", result);
							d.setVisible(true);
						}
						catch (Exception e1) {e1.printStackTrace();}	
						return result;
					}
				});
				worker.execute();
			}
			catch (Exception e2) {e2.printStackTrace();}
		};
	}
}
