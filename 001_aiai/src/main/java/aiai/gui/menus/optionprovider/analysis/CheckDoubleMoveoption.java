/*
 * Runs a PV double-move test in a background worker named after this option. The worker's action
 * asks the user for a number of games. It then runs the test with two alpha-beta searchers that
 * differ only in the second argument passed to SearchUtils.getInstance. The returned text is shown
 * in a scrolling dialog titled "Depth timings".
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.PvDoubleMoveTest;
import aiai.analysis.SearchUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.swing.StandardDialogs;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

import search.AlphaBeta;

public class CheckDoubleMoveoption extends CommonOptionProvider
{
    @Override public String displayName()
    {
        return "Check PV double moves...";
    }
    @Override public char  mnemonic()
    {
        return 0;
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }


    @Override public ActionListener toListener()
    {
        return new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // The worker is fetched by display name, given its action, and only started by
                // execute() at the end of this listener.
                Workers.BackgroundWorker worker = Workers.getWorker(displayName());
                worker.setBackgroundAction(new Workers.BackgroundAction()
                {
                    @Override
                    public String doAction(PropertyChangeListener listener)
                    {
                        String result = "";
                        try
                        {
                            DomainWrapper dw = Context.getDomainWrapper();

                            // The integer the user enters is passed straight through as the game
                            // count for the test.
                            int numGames = StandardDialogs.getInt(null, 10, "Number of games", "1000");
                            // The first searcher gets 1 and the second gets 2 as the second
                            // argument. Progress is reported through a SwingWorkerListener that
                            // wraps this same worker.
                            result = PvDoubleMoveTest.test(dw, 
                                    SearchUtils.getInstance(AlphaBeta.class.getCanonicalName(), 1, -1, null),
                                    SearchUtils.getInstance(AlphaBeta.class.getCanonicalName(), 2, -1, null), 
                                    new SwingWorkerListener(worker), numGames);
                            // The result text is shown here and is also returned from doAction.
                            JDialog dlg = new ScrollingTextDialogue("Depth timings", result);
                            dlg.setVisible(true);
                        }
                        catch(Exception e)
                        {
                            // On an exception the stack trace is printed and the empty result is
                            // returned, because result is only assigned once the test completes.
                            e.printStackTrace();
                        }
                        return result;
                    }
                    
                });
                worker.execute();
            }
        };
    }
}
