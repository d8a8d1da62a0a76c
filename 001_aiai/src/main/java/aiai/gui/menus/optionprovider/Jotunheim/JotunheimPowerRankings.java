/*
 * Ranks all Jotunheim powers against each other by running JotunheimRankings.allPlayAllAis with an
 * AlphaBeta search in a background worker. The click handler adds NumberOfRounds and powerFilter
 * to the search's defaults map and lets the user edit that map. It then passes both the search and
 * the map to the background action. The results appear in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.game.jotunheim.JotunheimRankings;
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

public class JotunheimPowerRankings extends CommonOptionProvider
{
    @Override
    public String displayName()
    {
        return "Jotunheim Power Rankings (All) ...";
    }

    @Override
    public char mnemonic()
    {
        return 'a';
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
                // One AlphaBeta instance supplies both the default settings and the search that
                // the rankings run uses.
                final Search s = new AlphaBeta();

                // Adding the ranking keys to this map puts the search settings and the ranking
                // settings into one editable set.
                Map<String, Object> defaults = s.defaults();

                // NumberOfRounds starts at 1, and powerFilter starts as an empty string; the user
                // can change both before the run.
                defaults.put("NumberOfRounds", 1);

                defaults.put("powerFilter",    "");

                GenericMglEditorDialog  settings = new GenericMglEditorDialog("Jotunheim Power Parameters", defaults);
                settings.setVisible(true);

                // On cancel, no worker is created.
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
                            // allPlayAllAis receives the same map the dialog showed, so the values
                            // the dialog left in it are used.
                            result = JotunheimRankings.allPlayAllAis(new SwingWorkerListener(worker), s, defaults);

                            JDialog d = new ScrollingTextDialogue("Comparison results", result);

                            d.setVisible(true);
                        }
                        catch (Exception e)
                        {
                            // Exceptions are printed, no results dialog appears, and the empty
                            // initial result is returned.
                            e.printStackTrace();
                        }

                        return result;
                    }
                });

                // The worker only starts here, after its action has been set.
                worker.execute();
            }
        };
    }

}
