/*
 * Menu action that opens a GlyphGenerator window when chosen. Any exception while creating or
 * showing it is printed rather than passed on.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.gui.dialogue.GlyphGenerator;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class GenerateGlyphImageOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Generate Glyphs...";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 'Y';}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    // No reference is kept, so each selection creates a separate window instead of
                    // reusing an earlier one.
                    new GlyphGenerator().setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
