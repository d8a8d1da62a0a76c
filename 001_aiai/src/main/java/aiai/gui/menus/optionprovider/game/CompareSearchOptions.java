/*
 * Adds an AI-developer report task that pits two GUCT searches against each other on the current
 * game. Both searches are set up with shortcut mode, quiet mode and a 0.3 second limit per search.
 * They differ only in node selection, UCB versus UCB1-Tuned. The comparison text is returned to
 * the report task base class for display.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.SearchComparator;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Map;

import javax.swing.KeyStroke;

import search.GUCT;
import search.Search;

/**
 * Comparison of UCT with UCT1-Tuned node selection on the current game
 */
public class CompareSearchOptions extends BackgroundReportTask
{
	public String displayName() 
	{
		return "UCT vs UCT1-Tuned (this)";
	}
	
	public KeyStroke accelerator()
	{
		return null;
	}
	
	public char mnemonic()
	{
		return 0;
	}
	
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.AI_DEV;
	}
	
	/**
	 * Runs on the background thread supplied by the base class; the listener is passed through for
	 * progress.
	 */
	public String doTheWork(final SwingWorkerListener listener)
	{
		Search guct1 = new GUCT();
		Map<String, Object> uctParams = guct1.defaults();
		uctParams.put("shortcutMode", Boolean.TRUE);
		uctParams.put("quietMode", Boolean.TRUE);
		uctParams.put("maxSearchSecs", 0.3);
		// Node selection is stored as the enum's string form, and init receives this map.
		uctParams.put("nodeSelectionMethod", GUCT.NodeSelectionMethod.UCB.toString());
		guct1.init(uctParams);

		Search guct2 = new GUCT();
		Map<String, Object> uctParams1 = guct1.defaults();
		uctParams1.put("shortcutMode", Boolean.TRUE);
		uctParams1.put("quietMode", Boolean.TRUE);
		uctParams1.put("maxSearchSecs", 0.3);
		uctParams1.put("nodeSelectionMethod", GUCT.NodeSelectionMethod.UCB1Tuned.toString());
		guct2.init(uctParams1);
		
		// The two labels follow the argument order, so "UCT" names guct1 and "UCT1-Tuned" names
		// guct2 in the report.
		return SearchComparator.test(listener, Context.getDomainWrapper(), guct1, guct2, "UCT", "UCT1-Tuned");
	}
}
