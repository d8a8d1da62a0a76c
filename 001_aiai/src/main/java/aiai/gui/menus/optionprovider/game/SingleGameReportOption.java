/*
 * Runs one named GameReport class on the current game and shows its output in the browser. If the
 * report declares parameters, they are first edited in a GenericMglEditorDialog on the event
 * thread. The calculation then runs on a background worker. The same GameReport instance carries
 * the parameters into calculateSingle and then into reportSingle, which produces the file that is
 * opened.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.report.GameReport;
import aiai.core.domain.DomainWrapper;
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
import java.util.Map;

public class SingleGameReportOption extends CommonOptionProvider
	{

	/**
	 * Identifies the report for paramsSingle, calculateSingle and reportSingle. It is
	 * package-visible, unlike the other fields.
	 */
	final String reportClass;
	private final String title;
	/**
	 * The two-argument constructor sets this to false, and it is passed through to
	 * calculateSingle.
	 */
	private final boolean useHistory;
	
	public SingleGameReportOption(final String reportClass, final String title)
		{
		this.reportClass = reportClass;
		this.title = title;
		this.useHistory = false;
		}

	public SingleGameReportOption(final String reportClass, final String title, final boolean useHistory)
		{
		this.reportClass = reportClass;
		this.title = title;
		this.useHistory = useHistory;
		}
	
	@Override
	public String displayName()
		{
		return title;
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
		return (final ActionEvent e) ->
			{
			try
				{
				final DomainWrapper dw = Context.getDomainWrapper();
				final GameReport report = new GameReport(dw);
				
				// See if there are parameters for the report. If so, display the GUI for this
				final Map<String, Object> params = report.paramsSingle(reportClass);
				// The settings dialog is shown only when the report has parameters. An empty map
				// goes straight to setParams.
				if (!params.isEmpty())
					{
					System.out.println(JSONUtilities.objectToString(params));
					final GenericMglEditorDialog settings = new GenericMglEditorDialog(displayName(), params);
					settings.setVisible(true);
					// A cancel returns before setParams, so no worker is started.
					if (settings.isCancelled)
						{
						return;
						}
					}
				// The same map object that was handed to the dialog is passed here.
				report.setParams(params);
				
				// Now we have params, run the calculation
				final Workers.BackgroundWorker worker = Workers.getWorker(displayName());
				// The report is built on the event thread and captured by the background action.
				worker.setBackgroundAction(new Workers.BackgroundAction()
					{
					@Override
					public String doAction(final PropertyChangeListener listener)
						{
						String result = "";
						try
							{
							// The calculation must finish before reportSingle writes the file from
							// its results.
							report.calculateSingle(new SwingWorkerListener(worker),reportClass,useHistory);
							// Save to a "temporary" file and display it
							final File reportFile = report.reportSingle(reportClass);
							Desktop.getDesktop().browse(reportFile.toURI());
							}
						catch (final Exception e1)
							{
							e1.printStackTrace();
							}
						// Always returns an empty string, because the report reaches the user
						// through the opened file.
						return result;
						}
					});
				worker.execute();
				}
			catch (final Exception e2)
				{
				e2.printStackTrace();
				}
			};
		}
	
	}
