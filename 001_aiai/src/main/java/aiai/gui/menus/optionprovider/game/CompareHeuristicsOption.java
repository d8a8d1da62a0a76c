/*
 * Adds a game-developer menu entry that ranks heuristics by pairwise comparison. The default
 * ranking parameters are edited in a dialog, and nothing runs if the user cancels. A background
 * worker then runs the ranking against the current domain and shows the text in a scrolling
 * dialog.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.HeuristicsRankings;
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

/**
 * Pairwise comparison and ranking of heuristics
 */
public class CompareHeuristicsOption extends CommonOptionProvider
{
	public String displayName() 
	{
		return "Compare Heuristics (Pairwise)...";
	}
	
	/**
	 * No keyboard shortcut; the entry is reached only through its mnemonic C.
	 */
	public KeyStroke accelerator()
	{
		return null;
	}
	
	public char mnemonic()
	{
		return 'C';
	}
	
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.GAME_DEV;
	}
	
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The same map object given to the dialog is later passed unchanged to the
					// ranking test.
					Map<String, Object> vals = HeuristicsRankings.params();
					GenericMglEditorDialog settings = new GenericMglEditorDialog("Heuristic Ranking Paramaeters", vals);	
					settings.setVisible(true);
					if (settings.isCancelled)
						return;
					
					Workers.BackgroundWorker worker = Workers.getWorker("Comparing heuristics");
					worker.setBackgroundAction(new Workers.BackgroundAction()
					{
						public String doAction(PropertyChangeListener listener)
						{
							String result = "";
							try
							{
								// The domain is fetched inside the background action, so it is
								// whichever game is current when the worker runs, not at click
								// time.
								result = HeuristicsRankings.test(Context.getDomainWrapper(), new SwingWorkerListener(worker), vals);
								JDialog d = new ScrollingTextDialogue("Heuristics ranking results", result);
								d.setVisible(true);
							}
							catch (Throwable t) {t.printStackTrace();}	
							return result;
						}
					});
					worker.execute();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
		};
	}
}
