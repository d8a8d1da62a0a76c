/*
 * Menu option that selects player-vs-player play through Listeners.chooseSides(-1). It is shown as
 * a radio button in the player-position group it shares with the AI-only and numbered position
 * options.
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

public class HumansOnlyOption extends CommonOptionProvider {

    @Override
    public String displayName() { return "Player vs Player (no AIs)"; }

    @Override
    public OptionAccessType accessLevel() { return OptionAccessType.ALWAYS; }

    @Override
    public KeyStroke accelerator() {
        // Extended accelerator on the plus key, paired with the minus key used by the AI-only
        // option.
        return CommonOptionProvider.osAcceleratorExtended(KeyEvent.VK_PLUS);
    }

    @Override
    public char mnemonic() { return 'H'; }

    @Override
    public ActionListener toListener() {
        return Listeners.chooseSides(-1);
    }

    /**
     * Returns false, adding nothing, when inaccessible or without a listener. The button is
     * registered under position -1, the same value given to chooseSides. It then joins the
     * ButtonGroup in Context, created here if no earlier radio option made it, so selecting it
     * deselects the other position buttons.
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
        PlayerPositionManager.register(-1, button);
        ButtonGroup group = (ButtonGroup) Context.get("playerPositionGroup");
        if (group == null) {
            group = new ButtonGroup();
            Context.put("playerPositionGroup", group);
        }
        group.add(button);
        return true;
    }
}
