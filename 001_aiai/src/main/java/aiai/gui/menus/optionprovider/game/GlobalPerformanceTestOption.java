/*
 * Menu entry for Performance.allTests whose behaviour is fixed at construction by the perMove
 * flag. The same flag also selects the menu label and mnemonic.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.performance.Performance;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import javax.swing.KeyStroke;

public class GlobalPerformanceTestOption extends BackgroundReportTask {

    /**
     * Set once in the constructor. true gives the label "Global Performance Tests (Per Move)" with
     * mnemonic 'E'. false gives "Global Performance Tests" with 'P'.
     */
    private final boolean perMove;

    public GlobalPerformanceTestOption(boolean perMove) {
        this.perMove = perMove;
    }

    @Override
    public String displayName() {
        return "Global Performance Tests" + (perMove?" (Per Move)":"");
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return perMove?'E':'P';}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.NEVER;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception {
        // The same flag is forwarded unchanged to allTests, so the label always matches the kind
        // of run performed.
        return Performance.allTests(listener,perMove);
    }
}
