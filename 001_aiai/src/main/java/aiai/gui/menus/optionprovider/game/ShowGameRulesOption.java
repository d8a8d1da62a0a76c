/*
 * Shows the current game's rules and metadata as HTML in a RulesDlg. The HTML comes from the
 * DomainWrapper in Context at click time.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.RulesDlg;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class  ShowGameRulesOption extends CommonOptionProvider
	{
	
	@Override
	public String displayName()
		{
		return "Rules...";
		}
	
	@Override
	public char mnemonic()
		{
		return 0;
		}
	
	@Override
	public KeyStroke accelerator()
		{
		return osAccelerator('H');
		}

	@Override
	public ActionListener toListener()
		{
		return (final ActionEvent e) ->
			{
			try
				{
				final DomainWrapper dw = Context.getDomainWrapper();
				// The HTML is produced by metadataAsHtml with the arguments 600 and true.
				final String thisShouldWrap = dw.metadataAsHtml(600, true);
				// The generated HTML is also echoed to standard output.
				System.out.println(thisShouldWrap);
				final RulesDlg dlg = new RulesDlg(thisShouldWrap);
				dlg.setVisible(true);
				}
			catch (final Exception e1)
				{
				// Failures are printed, and no dialog is shown.
				e1.printStackTrace();
				}
			};
		}
	
	}
