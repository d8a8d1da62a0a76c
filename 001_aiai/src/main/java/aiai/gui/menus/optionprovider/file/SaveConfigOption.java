/*
 * Game-developer option that asks for a target file name, makes sure it ends in "mgc" and writes
 * the current configuration through Context.saveConfig.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Save a .mgc config file using a file dialog and Context.saveConfig
 *
 */
public class SaveConfigOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Save Configuration (*.mgc) ...";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Passes false, as the other save dialogs do, while opening dialogs pass true.
                    String fileName = ExtraDialogs.selectFile(null, false, "Lorderix Configuration", "mgc");
                    if (fileName != null) {
                        // "setup" becomes "setup.mgc" and "setup.mgc" stays as it is. The check is
                        // case-sensitive, so "setup.MGC" becomes "setup.MGC.mgc", and a name like
                        // "foomgc" with no dot is left as it is.
                        if (!fileName.endsWith("mgc"))
                            fileName = fileName + ".mgc";
                        Context.saveConfig(fileName);
                    }
                } catch (Exception e1) {
                    // Write errors are printed only.
                    e1.printStackTrace();
                }
            }
        };
    }

}
