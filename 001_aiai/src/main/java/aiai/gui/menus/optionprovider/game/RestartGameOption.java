/*
 * Provides the "Restart" menu entry. The action itself is delegated to Listeners.restart().
 */
package aiai.gui.menus.optionprovider.game;

import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class  RestartGameOption extends CommonOptionProvider
	{

	@Override
	public String displayName()
		{
		return "Restart";
		}
	
	@Override
	public KeyStroke accelerator()
		{
		// The shortcut is built by osAcceleratorExtended from the left-arrow key.
		return osAcceleratorExtended(KeyEvent.VK_LEFT);
		}
	
	@Override
	public char mnemonic()
		{
		return 'R';
		}

	@Override
	public ActionListener toListener()
		{
		return Listeners.restart();
		}

	}
