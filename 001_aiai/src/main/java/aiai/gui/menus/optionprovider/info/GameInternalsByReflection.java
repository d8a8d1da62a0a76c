/*
 * Dumps the current domain's internal state via ReflectionHelper for developers. It appends the
 * action history twice, once as indexes and once as move notation, and shows the result in a
 * scrolling dialog. As in the other entries, the listener prints any exception instead of showing
 * the dialog.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.ReflectionHelper;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JDialog;

public class GameInternalsByReflection extends CommonOptionProvider
{
	@Override
	public String displayName()
	{
		return "Game State (via reflection)...";
	}

	@Override
	public char mnemonic()
	{
		return 0;
	}

	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ANY_DEV;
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
					// Exceptions from the dump or the history calls are printed and no dialog is
					// shown.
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
		DomainWrapper dw = Context.getDomainWrapper();

		String dump = ReflectionHelper.dumpDomain(dw.domain());

		StringBuilder sb = new StringBuilder();

		// Newlines in the dump become <br/> tags so it lines up with the HTML headings appended
		// after it.
		sb.append(dump.replace("\n", "<br/>"));

		sb.append("<h2>History(indexes)</h2>");
		// Arrays.toString gives a bracketed, comma-separated list. For example, a history of 3
		// then 7 prints "[3, 7]", and an empty one prints "[]".
		sb.append(Arrays.toString(dw.actionHistory()));

		sb.append("<h2>History(notation)</h2>");
		sb.append(Arrays.toString(dw.movesSoFar()));

		JDialog d = new ScrollingTextDialogue("Game State (via reflection)", sb.toString());
		d.setVisible(true);
	}

}
