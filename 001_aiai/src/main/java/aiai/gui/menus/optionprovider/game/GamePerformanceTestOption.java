/*
 * Menu entry that calls Performance.oneItem with the domain currently held by Context and the
 * progress listener. The text it returns becomes the report.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.performance.Performance;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import javax.swing.KeyStroke;

public class GamePerformanceTestOption extends BackgroundReportTask {

    @Override
    public String displayName() {
        return "Game Performance Tests";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 'S';}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener)  {
        return Performance.oneItem(Context.getDomainWrapper(), listener,true);
    }
}
