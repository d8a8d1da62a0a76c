/*
 * Builds a background report for GAME_DEV users that analyses the current position. It takes the
 * domain wrapper and the opening and endgame tables from Context, and returns the text produced by
 * MoveAnalysis.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.position.MoveAnalysis;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import search.book.endings.EndGameTable;
import search.book.openings.OpeningTable;

public class CurrentPositionOption extends BackgroundReportTask
{
    @Override public String displayName()
    {
        return "Analyse Current Position...";
    }
    @Override public char  mnemonic()
    {
        return 'A';
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }


    @Override public String doTheWork(SwingWorkerListener listener) throws Exception
    {
        DomainWrapper dw = Context.getDomainWrapper();
        OpeningTable openings = Context.getOpenings();
        EndGameTable endings = Context.getEndings();
        // Both tables are passed on exactly as Context returns them, with no null check in this
        // method.
        return MoveAnalysis.test(dw, listener, openings, endings);
    }
}
