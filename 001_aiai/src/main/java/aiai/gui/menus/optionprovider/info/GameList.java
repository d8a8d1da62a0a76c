/*
 * Searches for MGL game files and skips those that fail TestUtilities.isValid. It loads each
 * remaining file into a default DomainWrapper and writes one line per game: name, author and
 * relative filename, separated by commas. A failure on one file is caught and printed, and the
 * loop moves on. A failure in the file search itself escapes showDebugInfo and reaches the
 * listener's catch, so no dialog is shown.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.analysis.utility.TestUtilities;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;

public class GameList extends CommonOptionProvider
{
	@Override
	public String displayName()
	{
		return "Game List...";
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

	public final static void showDebugInfo() throws URISyntaxException, IOException
	{
		StringBuilder sb = new StringBuilder();

		// URISyntaxException or IOException from this search aborts the whole list.
		List<String> matchingFiles = FileUtils.findMatchingFiles("mgl", "mgl");

		for (String fullFilename : matchingFiles)
		{
			String filename = FileUtils.relativeFilename(fullFilename);

			try
			{
				// Invalid files are skipped silently and produce no line.
				if (!TestUtilities.isValid(fullFilename))
				{
					continue;
				}

				DomainWrapper dw = DomainWrapper.defaultForTesting(fullFilename);

				Map<String, Object> allConfig = dw.domConfig();
				Object detailConfig = JSONUtilities.valueForKey(allConfig, "detail");

				String name = JSONUtilities.findString(detailConfig, "name", dw.domain().name());
				String author = JSONUtilities.findString(detailConfig, "author", "");

				// Rows end with CRLF.
				sb.append(name).append(",").append(author).append(",").append(filename).append("\r\n");
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}

		// If no file produced a row, the dialog opens empty.
		JDialog d = new ScrollingTextDialogue("Game list", sb.toString());
		d.setVisible(true);
	}
}
