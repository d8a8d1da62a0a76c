/*
 * Adds an advanced-level menu entry for the win animation duration in seconds. Its listener reads
 * the "animationTime" Context value, asks for a new integer through StandardDialogs.getInt, and
 * writes the answer back under the same key.
 */
package aiai.gui.menus.optionprovider.animation;

import aiai.Context;
import aiai.core.swing.StandardDialogs;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The user may select the animation time length.
 */
public class AnimationTimeOption extends CommonOptionProvider
{
    //---------------------------------------------------------------
    // Constructor

    public AnimationTimeOption() {
    }

    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Win animation duration...";
    }

    public char mnemonic() {
        // Returns no mnemonic character (0), and unlike the animation picker, no accelerator is
        // overridden here.
        return 0;
    }

    public OptionAccessType accessLevel() {
        return OptionAccessType.ADVANCED;
    }

    public ActionListener toListener() {
        return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Falls back to 3 seconds when no duration has been stored yet; the same value
                    // also fills the input field as text.
                    int current = Context.get("animationTime", 3);
                    int time = 
                        StandardDialogs.getInt
                            (null, current,
                             "Animation length (seconds)?",
                             current + "");
                    // A negative result is dropped, so the stored duration stays as it was; zero
                    // is accepted and stored.
                    if (time < 0)
                        return;
                    Context.put("animationTime", time);
                }
            };
    }
}
