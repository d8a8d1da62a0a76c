/*
 * Adds a menu entry, shown at the advanced access level, for choosing which animation runs after a
 * win. Its listener shows a choice list built from AnimationFactory.ANIMATIONS, with the current
 * Context "animation" value preselected, and stores the picked name back under the same key.
 */
package aiai.gui.menus.optionprovider.animation;

import aiai.Context;
import aiai.gui.animations.AnimationFactory;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * The user may select the animation to run after a win.
 */
public class AnimationOption extends CommonOptionProvider
{
    //---------------------------------------------------------------
    // Constructor

    public AnimationOption() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Win animation...";
    }

    public char mnemonic() {
        return 'A';
    }

    public KeyStroke accelerator() {
        // The accelerator is derived from the mnemonic, so changing 'A' also moves the shortcut.
        return osAccelerator2(mnemonic());
    }

    public OptionAccessType accessLevel() {
        return OptionAccessType.ADVANCED;
    }

    public ActionListener toListener() {
        return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Read before the dialog opens, so the current choice is shown as the default
                    // selection.
                    String mode = (String)Context.get("animation");
                    String moveLabel =
                        (String)JOptionPane.showInputDialog(null,
                            "Chose an animation:",
                            "Select animation",
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            AnimationFactory.ANIMATIONS,
                            mode);
                    // A cancelled or closed dialog yields null, and returning here keeps the
                    // stored choice unchanged.
                    if (moveLabel == null)
                        return;
                    Context.put("animation", moveLabel);
                }
            };
    }
}
