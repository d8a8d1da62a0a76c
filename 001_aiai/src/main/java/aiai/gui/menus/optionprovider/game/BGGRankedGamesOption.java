/*
 * Adds an always-available menu entry that builds an HTML list of games ordered by their BGG
 * ratings. On a background worker it asks for a username, generates the HTML and writes it to a
 * fixed report file under the application folder. It then opens that file in the desktop browser.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.statistics.GeekRatings;
import aiai.core.swing.StandardDialogs;
import aiai.core.utility.FileUtils;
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
import java.util.List;

public class BGGRankedGamesOption extends CommonOptionProvider
{
	public String displayName() 
	{
		return "Games by BGG Rating";
	}
	
	public char mnemonic()
	{
		return 0;
	}

	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ALWAYS;
	}
	
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The worker is named after the menu label, so the progress display shows the
					// same text as the menu.
					Workers.BackgroundWorker worker = Workers.getWorker(displayName());
					
					worker.setBackgroundAction(new Workers.BackgroundAction()
					{
						public String doAction(PropertyChangeListener listener)
						{
							String result = "";
							try
							{
								// The prompt is shown from inside the background action, not
								// before the worker starts; a blank entry is passed on as given.
								String val = StandardDialogs.promptForString(null, "BGG Username, or blank", "sample_player");
								String stats = GeekRatings.orderedGamesHtml(new SwingWorkerListener(worker), val);
								
								List<String> list = new ArrayList<>();
								list.add(stats);
								
								String baseFolder = FileUtils.getAppLocation();
								File base = new File(baseFolder);
								
								// Save the report
								File folder = new File(base, "analysis/temp/");
								// The analysis/temp folder is created if it is missing, so the
								// write below does not fail on a first run.
								if (!folder.exists())
									folder.mkdirs();
								// The fixed file name means each run overwrites the previous
								// report.
								File reportFile = new File(folder, "gameOrder.html");
								Files.write(reportFile.toPath(), list);
								
								Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
							}
							catch (Exception e1) {e1.printStackTrace();}							

							// The worker always returns the empty string; the report only reaches
							// the user through the browser.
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
