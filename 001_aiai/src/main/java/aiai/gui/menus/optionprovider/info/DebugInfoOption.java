/*
 * Gathers a plain-text report and shows it in a scrolling dialog. The report covers the
 * application version, the settings behind players 1 and 2, and the current game: its file and
 * that file's date, the moves so far and the domain config. The listener wraps the report building
 * in a catch-all. Any exception is printed to the error stream and no dialog appears.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.GenericFactory;
import aiai.core.utility.VersionInfo;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;

public class DebugInfoOption extends CommonOptionProvider
{
	@Override
	public String displayName()
	{
		return "Game Play Debugging information...";
	}

	@Override
	public char mnemonic()
	{
		return 0;
	}

	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.NEVER;
	}

	@Override
	public ActionListener toListener()
	{
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Any exception raised while building the report only prints a stack trace.
				try
				{
					showDebugInfo();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}

			}
		};
	}

	public final static void showDebugInfo()
	{
		// Day/month/year with a 24-hour clock, used only for the game file's modification time.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();

		sb.append("Please copy and paste the following into a browser, and email it to developer@mail.example\n");

		sb.append("-----------------------------\n");
		sb.append("-- APPLICATION INFORMATION --\n");
		sb.append("-----------------------------\n");
		sb.append("Ai Ai").append(" - ").append("4.2.0.0").append('\n');
		// Adds the version string that VersionInfo reports for the GenericFactory class.
		sb.append(VersionInfo.getVersion(GenericFactory.class)).append('\n');
		sb.append('\n');

		sb.append("--------------------\n");
		sb.append("-- AI INFORMATION --\n");
		sb.append("--------------------\n");
		// Players are numbered from 1, and only players 1 and 2 are reported.
		for (int i = 1; i <= 2; ++i)
		{
			ActorInterface ai = ActorManager.aiForPlayer(i);
			// A human player contributes only its summary. A computer player contributes its
			// search object's toString and its search config serialized as JSON.
			if (ai.isHuman())
				sb.append(ai.summary(false)).append('\n');
			else
			{
				sb.append(ai.getSearch().toString()).append('\n');
				sb.append(JSONUtilities.objectToString(ai.getSearchConfig())).append('\n');
			}
			// A blank line separates the two players' sections.
			sb.append('\n');
		}

		sb.append("----------------------\n");
		sb.append("-- Game information --\n");
		sb.append("----------------------\n");
		DomainWrapper dw = Context.getDomainWrapper();
		//show the last modified date of the current file name
		if (dw.hasFileName())
		{
			sb.append(dw.getFileName()).append(" - ");
			File file = new File(dw.getFileName());
			// File.lastModified returns 0 when the file is missing or unreadable, so the printed
			// time is then the epoch start.
			sb.append(sdf.format(new Date(file.lastModified()))).append('\n');
		}

		sb.append("Moves:\n");
		// Move strings are appended with no separator, so any spacing between them comes from the
		// strings themselves.
		for (String s : dw.movesSoFar())
			sb.append(s);
		sb.append("Config:\n");
		sb.append(JSONUtilities.objectToString(dw.domConfig()));

		// The finished text is passed to the dialog unchanged.
		JDialog d = new ScrollingTextDialogue("Game Play Debugging information", sb.toString());
		d.setVisible(true);
	}
}
