/*
 * Menu entry that runs Tests.hashTests with the progress listener and returns its text as the
 * report. No domain is passed.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.Tests;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import javax.swing.KeyStroke;

public class HashTestOption extends BackgroundReportTask {
    @Override
    public String displayName() {
        return "Hash Code Tests";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 0;}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.NEVER;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception {

        // Exceptions from hashTests propagate through the throws clause instead of being printed
        // here.
        return Tests.hashTests(listener);
    }

}
