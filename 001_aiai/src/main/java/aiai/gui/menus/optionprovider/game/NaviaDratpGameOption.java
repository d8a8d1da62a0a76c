/*
 * Starts a Navia Dratp game from armies the user picks in NaviaDratpArmySelection. The dialog's
 * public fields are read after setVisible returns. NaviaDratpHelper turns them into a game
 * definition map, which is wrapped in a DomainWrapper and installed through DisplayController. The
 * shared domain view is then redrawn.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.analysis.game.naviadratp.NaviaDratpHelper;
import aiai.core.domain.DomainWrapper;
import aiai.gui.DomainView;
import aiai.gui.dialogue.NaviaDratpArmySelection;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.KeyStroke;

public class  NaviaDratpGameOption extends CommonOptionProvider
	{
	
	@Override
	public String displayName()
		{
		return "Start Navia Dratp game...";
		}
	
	@Override
	public char mnemonic()
		{
		return 0;
		}
	
	@Override
	public KeyStroke accelerator()
		{
		return null;
		}

	@Override
	public ActionListener toListener()
		{
		return (final ActionEvent e) ->
			{
				try
					{
					final NaviaDratpArmySelection dlg = new NaviaDratpArmySelection();
					dlg.setVisible(true);
					// A cancel leaves the lambda before any domain change, so the final
					// refreshViewAndDomain is also skipped.
					if (dlg.userCancelled)
						{
						return;
						}
					final Map<String, Object> def = NaviaDratpHelper.getGameConf(dlg.navia1,dlg.navia2,dlg.army1,dlg.army2);
					final DomainWrapper dw = new DomainWrapper(def,false);  
					DisplayController.changeDomainWrapper(dw);
					// The view comes from the shared Context under "domainView". A different
					// stored type causes a ClassCastException, which is caught below.
					final DomainView dv = (DomainView)Context.get("domainView");
					dv.forceRedraw();
					DisplayController.refreshView(null);
					}
				catch (final Exception e1)
					{
					e1.printStackTrace();
					}
				// Runs after a successful switch and after a caught failure, but not after a
				// cancel.
				DisplayController.refreshViewAndDomain(null);
			};
		}
	
	}
