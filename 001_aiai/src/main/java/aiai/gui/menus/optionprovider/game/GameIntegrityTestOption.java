/*
 * Menu entry that runs Tests.domTests on the domain currently held by Context. Its text is handed
 * back as the report through the BackgroundReportTask base class.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.Tests;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import javax.swing.KeyStroke;

public class GameIntegrityTestOption extends BackgroundReportTask {



    @Override
    public String displayName() {
        return "Game Integrity Tests";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 'T';}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception {
        return Tests.domTests(listener, Context.getDomainWrapper());
    }
}
