/*
 * Builds a background report that runs Solver on the game currently held in Context and returns
 * the solver's text. It overrides neither the access level nor the accelerator.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.position.Solver;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.utility.SwingWorkerListener;

public class CurrentPositionSolver extends BackgroundReportTask
{
    @Override public String displayName()
    {
        return "Solve Current Position...";
    }
    @Override public char  mnemonic()
    {
        return 0;
    }

    @Override public String doTheWork(SwingWorkerListener listener) throws Exception
    {
        DomainWrapper dw = Context.getDomainWrapper();
        return Solver.test(dw, listener);
    }
}
