/*
 * Menu option that sets every seat to an AI through Listeners.chooseSides(0). It is added as a
 * radio button in the shared player-position group rather than as a plain menu item.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.Context;
import aiai.gui.PlayerPositionManager;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class AiOnlyOption extends CommonOptionProvider {

    @Override
    public String displayName() { return "Ai vs Ai (no Humans)"; }

    @Override
    public char mnemonic() { return 'A'; }

    @Override
    public KeyStroke accelerator() { return CommonOptionProvider.osAcceleratorExtended(KeyEvent.VK_MINUS); }

    @Override
    public ActionListener toListener() {
        return Listeners.chooseSides(0);
    }

    @Override
    public OptionAccessType accessLevel() { return OptionAccessType.ALWAYS; }

    /**
     * Returns false, adding nothing, when the option is inaccessible or has no listener. Otherwise
     * the button is registered with PlayerPositionManager under position 0 and joins the
     * ButtonGroup kept in Context. Whichever radio option is added first creates that group, and
     * sharing it keeps this button exclusive with the other position options.
     */
    @Override
    public boolean addToMenu(JMenu menu) {

        // This special block is needed because we want to add a radio button rather than a menu item
        if (! accessLevel().isAccessible()) return false;

        ActionListener listener = toListener();
        if (listener == null ) return false;
        JRadioButtonMenuItem button = new JRadioButtonMenuItem(displayName());
        button.addActionListener(listener);
        menu.add(button);
        PlayerPositionManager.register(0, button);

        ButtonGroup group = (ButtonGroup) Context.get("playerPositionGroup");
        if (group == null) {
            group = new ButtonGroup();
            Context.put("playerPositionGroup", group);
        }
        group.add(button);
        return true;
    }
}
