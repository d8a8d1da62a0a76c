/*
 * Puts an Undo entry in the game menu with accelerator osAccelerator('Z') and mnemonic U. Clicking
 * it runs the shared listener from Listeners.undo().
 */
package aiai.gui.menus.optionprovider.game;

import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class UndoGameOption extends CommonOptionProvider {
    @Override public String displayName() {
        return "Undo";
    }


    @Override public KeyStroke accelerator() { return osAccelerator('Z'); }


    @Override public char mnemonic() { return 'U'; }


    @Override public ActionListener toListener() {
        return Listeners.undo();
    }
}
