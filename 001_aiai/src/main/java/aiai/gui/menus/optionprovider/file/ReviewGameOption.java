/*
 * Advanced-level option that opens an .mgs file in a separate ReviewGame window. The file is read
 * into its own DomainWrapper through defaultForTesting, and this code never touches the current
 * game held in Context.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.ReviewGame;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ReviewGameOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Review position (*.mgs)...";
    }

    @Override
    public char mnemonic() {
        return 'R';
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.ADVANCED;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Passes true, like the other dialogs here that open files, while the save
                    // options pass false.
                    String fileName = ExtraDialogs.selectFile(null, true, "Lorderix Saved Game", "mgs");
                    if (fileName != null) {
                        // This wrapper is local to the review window and is not stored in Context.
                        DomainWrapper dw = DomainWrapper.defaultForTesting(fileName);
                        ReviewGame viewer = new ReviewGame(dw);
                        viewer.setVisible(true);
                    }
                } catch (Exception e1) {
                    // Failures are printed only.
                    e1.printStackTrace();
                }
            }
        };
    }

}
