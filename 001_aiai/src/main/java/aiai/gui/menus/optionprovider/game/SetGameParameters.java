package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Lets a parameterised game edit its parameters, then reinstalls the same wrapper in the display.
 */
public class  SetGameParameters extends CommonOptionProvider
	{
	
	@Override
	public OptionAccessType accessLevel()
		{
		return OptionAccessType.ALWAYS;
		}
	
	@Override
	public String displayName()
		{
		return "Game Parameters...";
		}
	
	@Override
	public KeyStroke accelerator()
		{
		return osAccelerator('P');
		}
	
	@Override
	public char mnemonic()
		{
		return 'P';
		}

	@Override
	public ActionListener toListener()
		{
		return (ActionEvent e) ->
			{
			final DomainWrapper dw = Context.getDomainWrapper();
			try
				{
				dw.updateParameters();
				DisplayController.setDomainWrapper(dw);
				}
			catch (final Exception e1)
				{
				e1.printStackTrace();
				}
			// The view and domain are refreshed even if the parameter update threw.
			DisplayController.refreshViewAndDomain(dw.domain().name() + " - parameters updated");
			};
		}

	/**
	 * Adds the item to the menu and ensures that the menuItem reference is updated.
	 * Also sets initial visibility and enablement. 
	 * 
	 * @param menu we add this menu item option to.
	 * @return true if it could be added.
	 */
	@Override
	public boolean addToMenu(final JMenu menu)
		{
		if (!super.addToMenu(menu))
			{
			return false;
			}
		// The item is stored in Context under "menuItemBoardParams", and this happens even when it
		// is null.
		Context.put("menuItemBoardParams", menuItem);
		if (menuItem != null)
			{
			// The item is enabled and visible only for parameterised games, the mirror of the
			// board-size option.
			menuItem.setEnabled(Context.getDomainWrapper().isParameterised());
			}
		if (menuItem != null)
			{
			menuItem.setVisible(Context.getDomainWrapper().isParameterised());
			}
		
		return true;
		}
	}
