/*
 * Menu entry that returns the text of Tests.reflectionTests as its report. reflectionTests
 * receives only the progress listener, and no domain is read.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.Tests;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import javax.swing.KeyStroke;

public class GlobalReflectionTestOption extends BackgroundReportTask {
    @Override
    public String displayName() {
        return "Global Reflection Tests";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 'R';}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.NEVER;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception {

        // Nothing is caught here, so a failure in reflectionTests leaves doTheWork as an
        // exception.
        return Tests.reflectionTests(listener);
    }

}
