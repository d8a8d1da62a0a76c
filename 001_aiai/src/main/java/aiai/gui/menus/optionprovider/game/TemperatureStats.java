/*
 * Measures a "temperature" statistic for the current game with a user-set search time per move. A
 * GenericMglEditorDialog edits a map seeded with maxSearchSecs = 0.1. The value is then read back
 * and passed to Temperature.test on a background worker. The returned text is saved as a
 * timestamped HTML file under analysis/temp/ and opened in the browser.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.Temperature;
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

public class  TemperatureStats extends CommonOptionProvider
	{
	
	@Override
	public String displayName()
		{
		return "Temperature...";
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
					// The wrapper is taken at click time and captured by the background action.
					final DomainWrapper dw = Context.getDomainWrapper();
					
					final Map<String, Object> mgl = new HashMap<>();
					// Seeds the editable setting with a 0.1-second default before the dialog
					// opens.
					mgl.put("maxSearchSecs",0.1d);
					
					final GenericMglEditorDialog settings = new GenericMglEditorDialog("Temperature", mgl);
					settings.setVisible(true);
					// Cancelling returns before any worker is requested.
					if (settings.isCancelled)
						{
						return;
						}

					final Workers.BackgroundWorker worker = Workers.getWorker("Temperature");
					// Read after the dialog closes, falling back to 0.1 if the key is missing. For
					// example, an entry of 2.5 gives a 2.5-second limit.
					final double duration = JSONUtilities.findDouble(mgl, "maxSearchSecs", 0.1);
					worker.setBackgroundAction(new Workers.BackgroundAction()
						{
						@Override
						public String doAction(final PropertyChangeListener listener)
							{
							String result = "";
							try
								{
								// Progress goes through a SwingWorkerListener on this worker.
								result = Temperature.test(dw,new SwingWorkerListener(worker),duration);
								// Create the report file
								String baseFolder = FileUtils.getAppLocation();
								final File base = new File(baseFolder);
								final File folder = new File(base,"analysis/temp/");
								if (!folder.exists())
									{
									folder.mkdirs();
									}
								// The millisecond timestamp gives each run a distinct file name.
								final File reportFile = new File(folder, "temperature_" + System.currentTimeMillis() + ".html");
								final List<String> list = new ArrayList<>();
								list.add(result);
								Files.write(reportFile.toPath(), list);
								// Open with a web browser
								Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
								}
							catch (final Exception e1)
								{
								// Errors are printed. The result is still returned, and it is
								// empty if the test itself failed.
								e1.printStackTrace();
								}
							return result;
							}
						});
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
