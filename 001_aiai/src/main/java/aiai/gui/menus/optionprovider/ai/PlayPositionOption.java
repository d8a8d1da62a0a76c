/*
 * Radio-button menu option that has the user play a given seat. It is labelled with an English
 * ordinal such as "Play 2nd" and added to the shared player-position group.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.Context;
import aiai.gui.PlayerPositionManager;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class PlayPositionOption extends CommonOptionProvider {

    /**
     * Suffixes indexed by the last two digits for 0 to 19, which covers the 11th to 13th
     * exceptions; above 19 only the last digit is used.
     */
    private final static String[] POSTFIXES = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
        "th", "th", "th", "th", "th", "th", "th", "th", "th", "th"};

    final int player;

    public PlayPositionOption(int player) { super(); this.player = player; }

    @Override
    public String displayName() {

        // Examples: 3 gives "rd" for "Play 3rd"; 12 stays 12 and gives "th"; 23 becomes 3 and
        // gives "rd"; 111 becomes 11 and gives "th".
        int pidx = player % 100;
        if (pidx >= POSTFIXES.length) pidx = pidx % 10;

        String postfix = POSTFIXES[pidx];

        return new StringBuilder("Play ").append(this.player).append(postfix).toString();
    }

    /**
     * Offsets from the character '0', so player 3 gets the mnemonic '3'.
     */
    @Override
    public char mnemonic() { return (char) (this.player + (int) '0');}

    @Override
    public ActionListener toListener() {
        return Listeners.chooseSides(this.player);
    }

    /**
     * Returns false when inaccessible or without a listener. Otherwise the button is registered
     * under this player number and added to the ButtonGroup in Context, which is created here if
     * this is the first radio option added.
     */
    @Override
    public boolean addToMenu(JMenu menu) {

        if (! accessLevel().isAccessible()) return false;

        // This special block is needed because we want to add a radio button rather than a menu item
        ActionListener listener = toListener();
        if (listener == null ) return false;
        JRadioButtonMenuItem button = new JRadioButtonMenuItem(displayName());
        button.addActionListener(listener);
        menu.add(button);
        PlayerPositionManager.register(this.player, button);

        ButtonGroup group = (ButtonGroup) Context.get("playerPositionGroup");
        if (group == null) {
            group = new ButtonGroup();
            Context.put("playerPositionGroup", group);
        }
        group.add(button);
        return true;
    }

}
