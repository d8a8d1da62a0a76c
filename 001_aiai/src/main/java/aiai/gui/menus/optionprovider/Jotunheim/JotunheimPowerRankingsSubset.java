/*
 * Ranks a user-chosen subset of Jotunheim powers by running JotunheimRankings.subset with an
 * AlphaBeta search in a background worker. The click handler builds one map from the search's
 * defaults and the JotunheimHelper power-selection entries, and sets NumberOfRounds. The user
 * edits that map in a dialog. The map and the search are then passed to the background action,
 * which shows the result text in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.analysis.game.jotunheim.JotunheimHelper;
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

@SuppressWarnings({"unchecked", "JavacQuirks"})
public class JotunheimPowerRankingsSubset extends CommonOptionProvider
{
    @Override
    public String displayName()
    {
        return "Jotunheim Power Rankings (Subset) ...";
    }

    @Override
    public char mnemonic()
    {
        return 's';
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
                // The search is final because the background action captures it for the subset
                // call.
                final Search s        = new AlphaBeta();

                Map<String, Object> defaults = s.defaults();

                // NumberOfRounds starts at 1, and the user can change it in the dialog.
                defaults.put("NumberOfRounds",    1);
                // putAll replaces existing entries, so a key from powerSelectionMap that matches a
                // search default or NumberOfRounds takes that key's value from powerSelectionMap.
                defaults.putAll(JotunheimHelper.powerSelectionMap());

                GenericMglEditorDialog  settings = new GenericMglEditorDialog("Jotunheim Power Ranking Parameters", defaults);
                settings.setVisible(true);

                // On cancel, nothing is scheduled.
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
                            // subset reads the power choices and the search settings from the
                            // single map the dialog edited.
                            result = JotunheimRankings.subset(new SwingWorkerListener(worker), s, defaults);

                            JDialog d = new ScrollingTextDialogue("Comparison results", result);

                            d.setVisible(true);
                        }
                        catch (Exception e)
                        {
                            // On failure the exception is printed and the empty result is returned
                            // without a dialog.
                            e.printStackTrace();
                        }

                        return result;
                    }
                });

                // Background work begins only at execute, after the action has been set.
                worker.execute();
            }
        };
    }
}
