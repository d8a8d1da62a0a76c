/*
 * Game-developer option that saves the current game as an .mgl file. It calls save on Context's
 * DomainWrapper with the second argument false, where the position save passes true.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Save a .mgl file using a file dialog and DomainWrapper
 *
 */
public class SaveGameSettingsOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Save game settings (*.mgl)...";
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
                    // Passes false, matching the other save dialogs, while opening dialogs pass
                    // true.
                    String fileName = ExtraDialogs.selectFile(null, false, "Lorderix Games", "mgl");
                    if (fileName != null) {
                        // "chess" becomes "chess.mgl" and "chess.mgl" stays as it is. Because the
                        // test is case-sensitive, "chess.MGL" gets ".mgl" appended.
                        if (!fileName.endsWith("mgl"))
                            fileName = fileName + ".mgl";
                        // Writes the game held in Context.
                        Context.getDomainWrapper().save(fileName, false, null);
                    }
                } catch (Exception e1) {
                    // Errors are only printed, and no dialog tells the user the save failed.
                    e1.printStackTrace();
                }
            }
        };
    }
}
