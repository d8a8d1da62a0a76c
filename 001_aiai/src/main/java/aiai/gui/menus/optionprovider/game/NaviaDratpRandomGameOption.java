/*
 * Starts a Navia Dratp game whose armies are generated randomly, within the settings chosen in
 * NaviaDratpRandomArmySelection. After the dialog returns, its uniquenessSel, ll and ul fields go
 * to NaviaDratpHelper.getRandomGameConf. The resulting definition map becomes a new DomainWrapper
 * that DisplayController installs, and the shared domain view is then redrawn.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.analysis.game.naviadratp.NaviaDratpHelper;
import aiai.core.domain.DomainWrapper;
import aiai.gui.DomainView;
import aiai.gui.dialogue.NaviaDratpRandomArmySelection;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.KeyStroke;

public class  NaviaDratpRandomGameOption extends CommonOptionProvider
	{
	
	@Override
	public String displayName()
		{
		return "Start Navia Dratp random game...";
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
					final NaviaDratpRandomArmySelection dlg = new NaviaDratpRandomArmySelection();
					dlg.setVisible(true);
					// Cancelling returns from the lambda, so neither the domain switch nor the
					// closing refresh happens.
					if (dlg.userCancelled)
						{
						return;
						}
					
					final Map<String, Object> def = 
							NaviaDratpHelper.getRandomGameConf(dlg.uniquenessSel,dlg.ll,dlg.ul);
					final DomainWrapper dw = new DomainWrapper(def,false);  
					DisplayController.changeDomainWrapper(dw);
					final DomainView dv = (DomainView)Context.get("domainView");
					dv.forceRedraw();
					DisplayController.refreshView(null);
					}
				catch (final Exception e1)
					{
					e1.printStackTrace();
					}
				// Refreshes the view and domain after a successful start and also after an
				// exception was printed.
				DisplayController.refreshViewAndDomain(null);
			};
		}
	
	}
