/*
 * Menu option that makes a single move through Listeners.moveOnce, bound to an extended
 * accelerator on the right-arrow key with mnemonic O.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class PlayOnceOption extends CommonOptionProvider {

    @Override
    public String displayName() { return "Play Once"; }

    @Override
    public char mnemonic() { return 'O'; }

    @Override
    public KeyStroke accelerator() { return CommonOptionProvider.osAcceleratorExtended(KeyEvent.VK_RIGHT); }

    @Override
    public ActionListener toListener() { return Listeners.moveOnce(); }

}
