/*
 * Adds a game-developer menu entry that measures branching statistics for the current game. A
 * small settings map holds a search time limit and a spread bound. It is edited in a dialog, read
 * back with fallback defaults and passed to a background worker. That worker runs the branching
 * test, saves the HTML result under a timestamped name and opens it in the browser.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.BranchingStats;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchingFullSmartSolved extends CommonOptionProvider
{
	/**
	 * Key for the spread bound in the settings map, shared by the default entry and the read-back
	 * so the two stay in sync.
	 */
	private final static String SPREAD = "Bounds(SD)";
	
	public String displayName() 
	{
		return "Branching (Full/Smart/True)...";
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
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					DomainWrapper dw = Context.getDomainWrapper();

					Map<String, Object> mgl = new HashMap<>();;
					// These defaults fill the dialog: 0.1 seconds of search and a spread of 1.0.
					mgl.put("maxSearchSecs", 0.1);
					mgl.put(SPREAD, 1.0);
					GenericMglEditorDialog settings = new GenericMglEditorDialog("Branching (Full/Smart/True)", mgl);
					settings.setVisible(true);
					if (settings.isCancelled)
						return;
					
					Workers.BackgroundWorker worker = Workers.getWorker("Branching (Full/Smart/True)");
					
					// Values are read after the dialog closes; the second argument of each call is
					// the fallback passed in when a key is missing.
					double duration = JSONUtilities.findDouble(mgl, "maxSearchSecs", 0.1);
					// Both values are captured as locals here so the background action sees fixed
					// numbers rather than the mutable map.
					double spread = JSONUtilities.findInt(mgl, SPREAD, 1);
					
					worker.setBackgroundAction(new Workers.BackgroundAction()
					{
						public String doAction(PropertyChangeListener listener)
						{
							String result = "";
							try
							{
								result = BranchingStats.test(dw, new SwingWorkerListener(worker), duration, spread);
								
								String baseFolder = FileUtils.getAppLocation();
								File base = new File(baseFolder);
								
								// Save the branching report
								File folder = new File(base, "analysis/temp/");
								if (!folder.exists())
									folder.mkdirs();
								// A millisecond timestamp in the name keeps earlier reports
								// instead of overwriting them.
								File reportFile = new File(folder, "branching_" + System.currentTimeMillis() + ".html");
								List<String> list = new ArrayList<>();
								list.add(result);
								Files.write(reportFile.toPath(), list);
								
								// The browser opens only after the write succeeds; any failure is
								// printed and the raw result is still returned.
								Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
							}
							catch (Exception e1) {e1.printStackTrace();}							

							return result;
						}
					});
					worker.execute();
				}
				catch (Exception e2) {e2.printStackTrace();}
			}
		};
	}

}
