/*
 * Compares one chosen Jotunheim power against the others by running JotunheimRankings.allVsOneAis
 * with an AlphaBeta search in a background worker. The click handler first asks for a power. It
 * then adds that power and the ranking settings to the search's own defaults map and lets the user
 * edit them. Both the search object and the same map are captured by the background action. The
 * result text is shown in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.analysis.game.jotunheim.JotunheimRankings;
import aiai.core.swing.StandardDialogs;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

import search.AlphaBeta;
import search.Search;

@SuppressWarnings("JavacQuirks")
public class JotunheimOneVsManyRankings extends CommonOptionProvider
{
    @Override
    public String displayName()
    {
        return "Jotunheim 1 vs All ...";
    }

    @Override
    public char mnemonic()
    {
        return 'o';
    }

    @Override
    public KeyStroke accelerator()
    {
        return null;
    }

    @Override
    public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public ActionListener toListener()
    {
        return new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The search is final because the background action captures it and passes it to
                // allVsOneAis together with the settings.
                final Search s        = new AlphaBeta();

                // The power is chosen before the parameter dialog opens, so it appears there as an
                // editable "power" entry.
                String      power    = StandardDialogs.selectString(null, "Select power",
                                                                    JotunheimHelper.powerList(2, true, ""));
                // The ranking keys are added into the search's own defaults map, so the search
                // settings and the ranking settings travel to allVsOneAis as one map.
                Map<String, Object> defaults = s.defaults();

                defaults.put("power",          power);
                // These values are only starting points: NumberOfRounds 5, powerFilter "Basic" and
                // maxSearchSecs 0.3 can all be changed in the dialog before the run.
                defaults.put("NumberOfRounds", 5);
                defaults.put("powerFilter",    "Basic");
                defaults.put("maxSearchSecs",  0.3);

                GenericMglEditorDialog  settings = new GenericMglEditorDialog("Jotunheim Ranking Parameters", defaults);
                settings.setVisible(true);

                // Cancelling here discards the power already selected, and no work is started.
                if (settings.isCancelled) return;


                final Workers.BackgroundWorker worker = Workers.getWorker("Jotunheim power rankings");

                worker.setBackgroundAction(new Workers.BackgroundAction()
                {
                    @Override
                    public String doAction(PropertyChangeListener listener)
                    {
                        String       result = "";

                        try
                        {
                            // The map handed over is the one shown in the dialog, so the run uses
                            // whatever values the dialog left in it.
                            result = JotunheimRankings.allVsOneAis(new SwingWorkerListener(worker), s, defaults);

                            JDialog d = new ScrollingTextDialogue("Comparison results", result);

                            d.setVisible(true);
                        }
                        catch (Exception e)
                        {
                            // Exceptions are printed and the empty initial result is returned, so
                            // no results dialog appears.
                            e.printStackTrace();
                        }

                        return result;
                    }
                });

                // execute starts the worker only after its action has been set.
                worker.execute();
            }
        };
    }
}
