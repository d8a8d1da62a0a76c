package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.game.jotunheim.JotunheimErrors;
import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

/**
 * Starts from the same opening position as JotunheimExceptionsTest, but hands the testing over to
 * JotunheimErrors.
 */
public class JotunheimExceptionsTest2 extends BackgroundReportTask
{
    @Override
    public String displayName()
    {
        return "Jotunheim Errors #2";
    }

    @Override
    public char mnemonic()
    {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception
    {
        // This sequence of moves must match JotunheimExceptionsTest if the two reports are to be
        // compared.
        Domain                  dom    = JotunheimHelper.powerGame("Hypnus", "Zeus");

        // Fixed opening position from which the test starts
        DomainUtils.applyAction(dom, "b2");
        DomainUtils.applyAction(dom, "c3");
        DomainUtils.applyAction(dom, "b4");
        DomainUtils.applyAction(dom, "d3");
        DomainUtils.applyAction(dom, "c3-d4");
        DomainUtils.applyAction(dom, "Tile-e5");

        DomainUtils.applyAction(dom, "d3-e3");
        DomainUtils.applyAction(dom, "Tile-e4");
        DomainUtils.applyAction(dom, "b2-c2");
        DomainUtils.applyAction(dom, "Tile-c1");
        DomainUtils.applyAction(dom, "b4-b3");
        DomainUtils.applyAction(dom, "Tile-a4");
        DomainUtils.applyAction(dom, "c2-d2");


        // The value 600 and the report text both come from JotunheimErrors.test.
        return JotunheimErrors.test(listener, dom, 600);
    }
}
