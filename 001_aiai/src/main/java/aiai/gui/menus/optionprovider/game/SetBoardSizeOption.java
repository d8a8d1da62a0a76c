/*
 * Lets a game developer change the board size of a non-parameterised game. On click the user picks
 * a size from 2 to 26 in a dialog. The wrapper is resized, and the view and controls are
 * refreshed. addToMenu registers the menu item in Context and shows it only while the current game
 * is not parameterised.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class  SetBoardSizeOption extends CommonOptionProvider
	{
	
	@Override
	public OptionAccessType accessLevel()
		{
		return OptionAccessType.GAME_DEV;
		}
	
	@Override
	public String displayName()
		{
		return "Board Size...";
		}
	
	@Override
	public KeyStroke accelerator()
		{
		return null;
		}
	
	@Override
	public char mnemonic()
		{
		return 0;
		}
	
	@Override
	public ActionListener toListener()
		{
		return new ActionListener()
			{
			public void actionPerformed(final ActionEvent e)
				{
				final DomainWrapper dw = Context.getDomainWrapper();
				final int size = dw.boardSize();
				// A size of zero or less skips the whole dialog, so nothing happens.
				if (size > 0)
					{
					final int minSize = 2;
					final int maxSize = 26;
					
					// The array holds maxSize - minSize + 1 = 25 entries, "2" through "26". Index
					// i - minSize maps 2 to 0 and 26 to 24, and "2" is preselected.
					final String[] prompts = new String[maxSize - minSize + 1];
					for (int i = minSize; i <= maxSize; ++i)
						{
						prompts[i - minSize] = i + "";
						}
					final String s = (String) JOptionPane.showInputDialog(
					null,
					"<HTML><BODY>WARNING: Not all games support this option.<BR>There may be unexpected side effects on non-standard board sizes.</BODY></HTML>",
					"Select size", JOptionPane.PLAIN_MESSAGE, null, prompts, prompts[0]);
					// A null value means the dialog was closed or cancelled.
					if (s != null)
						{
						// Parsing cannot fail, because every choice comes from the numeric prompts
						// above.
						final int newSize = Integer.valueOf(s);
						System.out.println("Was " + size + " now " + newSize);
						try
							{
							dw.setBoardSize(newSize);
							DisplayController.refreshView(dw.domain().name() + " - board size now " + newSize);
							DisplayController.enableDisableControls();
							}
						catch (final Exception e1)
							{
							e1.printStackTrace();
							}
						// Runs whether or not setBoardSize threw, so the view is redrawn either
						// way.
						DisplayController.refreshViewAndDomain(dw.domain().name() + " - board size now " + newSize);
						}
					}
				}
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
		// The item is stored under "menuItemBoardSize" even when it is null, so other code can
		// find it later.
		Context.put("menuItemBoardSize", menuItem);
		if (menuItem != null)
			{
			// Enabled and visible only when the game is not parameterised.
			menuItem.setEnabled(!Context.getDomainWrapper().isParameterised());
			}
		if (menuItem != null)
			{
			menuItem.setVisible(!Context.getDomainWrapper().isParameterised());
			}
		
		return true;
		}
	
	}
