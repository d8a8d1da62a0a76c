/*
 * "Exit" menu entry with mnemonic X that ends the program at once with exit status 0.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Quit the application
 *
 */
public class QuitOption extends CommonOptionProvider {

    @Override
    public String displayName() {
        return "Exit";
    }

    @Override
    public char mnemonic() {
        return 'X';
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing is saved and no confirmation is asked before the JVM stops.
                System.exit(0);
            }
        };
    }

}
