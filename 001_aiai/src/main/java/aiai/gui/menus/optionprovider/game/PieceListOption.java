/*
 * Builds an HTML list of the pieces in the current game, available only when the loaded domain is
 * a ChessEngine. The work runs on a background worker named after the menu text. The HTML from
 * ChessEnginePieceList is written to a fixed PieceList.html under PATH in the application folder
 * and opened in the desktop browser.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.ChessEnginePieceList;
import aiai.core.domain.Domain;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.Workers;

import game.chess.ChessEngine;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class  PieceListOption extends CommonOptionProvider
	{

	/**
	 * Used twice: passed to listPiecesHtml and used as the output folder, which keeps the
	 * generated page and that path in step.
	 */
	private static final String PATH = "analysis/temp/PieceList/";
	
	@Override
	public String displayName()
		{
		return "List Pieces (Chess family only)";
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
					// The qualified this reaches the outer option's displayName from inside the
					// anonymous listener.
					Workers.BackgroundWorker worker = Workers.getWorker(PieceListOption.this.displayName());
					worker.setBackgroundAction(new Workers.BackgroundAction()
						{
						@Override
						public String doAction(final PropertyChangeListener listener)
							{
							try
								{
								final Domain dom = Context.getDomainWrapper().domain();
								
								// Any domain that is not a ChessEngine, including null, ends the
								// action with no file and no message.
								if ((dom == null) || (!(dom instanceof ChessEngine)))
									{
									return "";
									}
								final List<String> list = new ArrayList<>();
								list.add(ChessEnginePieceList.listPiecesHtml(PATH,(ChessEngine)dom));
								// Save
								final String baseFolder = FileUtils.getAppLocation();
								final File base = new File(baseFolder);
								final File folder = new File(base, PATH);
								if (!folder.exists())
									{
									folder.mkdirs();
									}
								// The name is fixed, so each run overwrites the previous list.
								final File reportFile = new File(folder, "PieceList.html");
								Files.write(reportFile.toPath(), list);
								// Display
								Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
								}
							catch (final Exception e1)
								{
								e1.printStackTrace();
								}
							// Every path returns an empty string. The output reaches the user only
							// through the browser.
							return "";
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
