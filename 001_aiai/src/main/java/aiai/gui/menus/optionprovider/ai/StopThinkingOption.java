/*
 * Menu option, always accessible and with no mnemonic, that halts AI thinking through
 * Listeners.stopThinking and is bound to the OS-style accelerator on X.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.Listeners;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class StopThinkingOption extends CommonOptionProvider {

    @Override
    public String displayName() { return "Stop Thinking"; }

    @Override
    public KeyStroke accelerator() { return CommonOptionProvider.osAccelerator2('X');   }

    @Override
    public char mnemonic() { return 0; }

    @Override
    public OptionAccessType accessLevel() { return OptionAccessType.ALWAYS; }

    @Override
    public ActionListener toListener() {
        return Listeners.stopThinking();
    }

}
