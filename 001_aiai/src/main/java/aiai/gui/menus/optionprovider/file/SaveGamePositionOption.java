/*
 * Saves the current position as an .mgs file by calling save on Context's DomainWrapper with the
 * second argument true. The .mgl settings save passes false there.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.ExtraDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Save a .mgs file using a file dialog and DomainWrapper
 *
 */
public class SaveGamePositionOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Save position (*.mgs)...";
    }

    @Override
    public char mnemonic() {
        return 'S';
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    String fileName = ExtraDialogs.selectFile(null, false, "Lorderix Saved Game", "mgs");
                    if (fileName != null) {
                        // "game1" becomes "game1.mgs", and a name already ending in "mgs" is kept.
                        // The check is case-sensitive.
                        if (!fileName.endsWith("mgs"))
                            fileName = fileName + ".mgs";
                        Context.getDomainWrapper().save(fileName, true, null);
                    }
                } catch (Exception e1) {
                    // Save failures are printed and not shown to the user.
                    e1.printStackTrace();
                }
            }
        };
    }
}
