/*
 * Adds a menu action that computes Kolmogorov-style complexity statistics for all games, off the
 * event thread. On click it requests a background worker named "Complexity". The worker's action
 * calls ComplexityStats.kolmogorovComplexityAll and saves the returned string as a timestamped
 * HTML file under analysis/temp/ in the application folder. It then opens that file in the desktop
 * browser.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.statistics.ComplexityStats;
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

public class  KComplexityStatsOption extends CommonOptionProvider
	{
	
	@Override
	public String displayName()
		{
		return "Kolmogorov Complexity (ish)...";
		}
	
	@Override
	public char mnemonic()
		{
		return 0;
		}
	
	@Override
	public OptionAccessType accessLevel()
		{
		return OptionAccessType.GAME_DEV;
		}
	
	@Override
	public ActionListener toListener()
		{
		return new ActionListener()
			{
			public void actionPerformed(final ActionEvent e)
				{
				try
					{
					Workers.BackgroundWorker worker = Workers.getWorker("Complexity");
					worker.setBackgroundAction(new Workers.BackgroundAction()
						{
						@Override
						public String doAction(final PropertyChangeListener listener)
							{
							String result = "";
							try
								{
								// Progress is reported through a SwingWorkerListener built on this
								// worker, so ComplexityStats needs no Swing knowledge.
								result = ComplexityStats.kolmogorovComplexityAll(new SwingWorkerListener(worker));
								// Create the report file
								String baseFolder = FileUtils.getAppLocation();
								final File base = new File(baseFolder);
								final File folder = new File(base,"analysis/temp/");
								// Missing parent folders are created first because Files.write
								// cannot create directories.
								if (!folder.exists())
									{
									folder.mkdirs();
									}
								// A millisecond timestamp keeps earlier reports, giving names such
								// as complexity_<millis>.html.
								final File reportFile = new File(folder, "complexity_" + System.currentTimeMillis() + ".html");
								final List<String> list = new ArrayList<>();
								list.add(result);
								// The whole report is written as a single line, with a line
								// separator appended.
								Files.write(reportFile.toPath(), list);
								// Open with a web browser
								Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
								}
							catch (final Exception e1)
								{
								// A failure at any step is only printed. The result is still
								// returned, and it is empty if the computation itself threw.
								e1.printStackTrace();
								}
							return result;
							}
						});
					// Execution is handed to the worker, so the click handler returns at once.
					worker.execute();
					}
				catch (final Exception e2)
					{
					e2.printStackTrace();
					}
				}
			};
		}
	
	}
