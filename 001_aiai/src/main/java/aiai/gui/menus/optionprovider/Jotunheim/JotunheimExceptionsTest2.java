/*
 * Builds the same scripted two-power Jotunheim position as JotunheimExceptionsTest and passes it,
 * with the progress listener and the value 600, to JotunheimErrors.test. The string that call
 * returns is the report this menu task produces. All other members only supply the menu name, the
 * mnemonic and the GAME_DEV access level.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.game.jotunheim.JotunheimErrors;
import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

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
        // Returns the char 0, the same value as the other Jotunheim test tasks.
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
        // A fresh domain is built on every run, so repeated runs do not affect one another through
        // this object.
        Domain                  dom    = JotunheimHelper.powerGame("Hypnus", "Zeus");

        // Fixed opening position from which the test starts
        DomainUtils.applyAction(dom, "c4");
        DomainUtils.applyAction(dom, "c5");
        DomainUtils.applyAction(dom, "d5");
        DomainUtils.applyAction(dom, "d3");
        DomainUtils.applyAction(dom, "c2");
        DomainUtils.applyAction(dom, "d2");
        DomainUtils.applyAction(dom, "P c4->b4");
        DomainUtils.applyAction(dom, "d5->e4");
        DomainUtils.applyAction(dom, "Tile-e3");

        DomainUtils.applyAction(dom, "P d3->e2");
        DomainUtils.applyAction(dom, "c2->c3");
        DomainUtils.applyAction(dom, "Tile-d4");
        DomainUtils.applyAction(dom, "P b4->b5");
        DomainUtils.applyAction(dom, "c5->c6");
        DomainUtils.applyAction(dom, "Tile-d6");
        DomainUtils.applyAction(dom, "P e2->f3");
        DomainUtils.applyAction(dom, "d2->d3");
        DomainUtils.applyAction(dom, "Tile-e3");
        DomainUtils.applyAction(dom, "P b5->a4");
        // This move list is identical to the one in JotunheimExceptionsTest, so both tests start
        // from the same position.
        DomainUtils.applyAction(dom, "c6->c5");


        // The listener is passed on unchanged, so progress reporting is left entirely to
        // JotunheimErrors.test.
        return JotunheimErrors.test(listener, dom, 600);
    }
}
