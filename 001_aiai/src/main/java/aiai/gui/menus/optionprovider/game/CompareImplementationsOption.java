/*
 * Adds a developer menu entry that compares two game implementation files using either UCT or
 * alpha-beta search, as chosen in the constructor. The user picks two mgl files in turn;
 * cancelling either picker stops the action. The two short file names label the background worker,
 * which runs the comparison and shows the text result in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.Compare;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Comparison of two selected game implementations
 */
public class CompareImplementationsOption extends CommonOptionProvider
{
	/**
	 * Named values for the constructor argument: UCT is true and AB is false.
	 */
	public static final boolean UCT = true, AB = !UCT;
	final boolean useUCT;
	
	public CompareImplementationsOption(boolean useUCT)
	{
		this.useUCT = useUCT;
	}
	
	public String displayName() 
	{
		// For the UCT variant this gives the label with "( UCT)" appended; otherwise " (αβ)" is
		// appended.
		return "Compare Implementations" + (useUCT ? "( UCT)" : " (αβ)") + "...";
	}
	
	public KeyStroke accelerator()
	{
		return null;
	}
	
	public char mnemonic()
	{
		return useUCT ? 'I' : 0;
	}
	
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ANY_DEV;
	}
	
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				final String fileName1 = ExtraDialogs.selectFile(null, true, "Lorderix Games", "mgl");
				if (fileName1 == null)
					return;
				final String fileName2 = ExtraDialogs.selectFile(null, true, "Lorderix Games", "mgl");
				if (fileName2 == null)
					return;
				// Only the base names are used for the worker label; full paths go to the
				// comparison.
				String f1 = new File(fileName1).getName();
				String f2 = new File(fileName2).getName();
				
				Workers.BackgroundWorker worker = Workers.getWorker(f1 + " vs " + f2);
				worker.setBackgroundAction(new Workers.BackgroundAction()
				{
					public String doAction(PropertyChangeListener listener)
					{
						String result = "";
						try
						{
							// useUCT decides which search the comparison uses; a failure prints
							// the trace and returns an empty result without showing a dialog.
							result = Compare.test(new SwingWorkerListener(worker),  useUCT, fileName1, fileName2);
							JDialog d = new ScrollingTextDialogue("Comparison results", result);
							d.setVisible(true);
						}
						catch (Exception e1) {e1.printStackTrace();}	
						return result;
					}
				});
				worker.execute();
			}
		};
	}
}
