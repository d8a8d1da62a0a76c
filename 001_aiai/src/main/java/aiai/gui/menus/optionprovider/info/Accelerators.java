/*
 * Builds an HTML table from the inherited accelerator map each time the entry is used, and shows
 * it in a scrolling text dialog. The entry itself has no key binding and no mnemonic.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class Accelerators extends CommonOptionProvider
{

	@Override
	public String displayName()
	{
		return "Accelerators...";
	}

	@Override
	public KeyStroke accelerator()
	{
		// No keystroke is offered for this entry.
		return null;
	}

	@Override
	public char mnemonic()
	{
		return 0;
	}

	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ALWAYS;
	}

	@Override
	public ActionListener toListener()
	{
		return new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// The HTML is rebuilt on every click, so it reflects whatever getAccelerators
				// returns at that moment.
				StringBuilder sb = new StringBuilder();

				sb.append("<html><body>");
				sb.append("<H1>Accelerators</H1>");

				sb.append("<TABLE>");
				sb.append("<TR><TH>Accelerator</TH><TH>Function</TH>");
				// Each map entry becomes one row, with the key in the first column and its
				// function in the second. Row order follows the map's iteration order. An empty
				// map leaves only the header row.
				for (Map.Entry<String, String> entry : getAccelerators().entrySet())
					sb.append("<TR><TD>").append(entry.getKey()).append("</TD><TD>").append(entry.getValue()).append("</TH>");
				sb.append("</TABLE>");
				JDialog d = new ScrollingTextDialogue("Accelerators", sb.toString());
				d.setVisible(true);
			}
		};

	}
}
