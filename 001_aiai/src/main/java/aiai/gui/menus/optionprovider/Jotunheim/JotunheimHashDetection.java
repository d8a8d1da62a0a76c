/*
 * Lets a game developer pick a number of rounds and then runs
 * JotunheimRankings.allPowersHashCollisionDetection in a background worker. The settings map is
 * created in the click handler and filled by GenericMglEditorDialog. It is then captured by the
 * background action and handed to the detection call. The result text is shown in a scrolling
 * dialog from inside that action.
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
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class JotunheimHashDetection extends CommonOptionProvider
{
    @Override
    public String displayName()
    {
        return "Jotunheim Hash Collisions (All) ...";
    }

    @Override
    public char mnemonic()
    {
        return 0;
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
                // NumberOfRounds starts at 1; this same map object is later passed to the
                // detection call, so any in-place edits made by the dialog carry through.
                Map<String, Object> defaults = new HashMap<>();
                defaults.put("NumberOfRounds", 1);

                GenericMglEditorDialog  settings = new GenericMglEditorDialog("Choose number of rounds", defaults);
                settings.setVisible(true);

                // On cancel no worker is created, so nothing runs.
                if (settings.isCancelled) return;

                // worker is final so that the anonymous background action can both wrap it for
                // progress and refer to it.
                final Workers.BackgroundWorker worker = Workers.getWorker("Jotunheim hash detection");

                worker.setBackgroundAction(new Workers.BackgroundAction()
                {
                    @Override
                    public String doAction(PropertyChangeListener listener)
                    {
                        String       result = "";

                        try
                        {
                            // The worker is wrapped in a SwingWorkerListener so that the detection
                            // code can report progress through it; the listener argument of
                            // doAction is not used.
                            result = JotunheimRankings.allPowersHashCollisionDetection(new SwingWorkerListener(worker),
                                                                                       defaults);

                            // The results dialog is created and shown inside doAction, after the
                            // detection has finished.
                            JDialog d = new ScrollingTextDialogue("Collision Detection Results", result);

                            d.setVisible(true);
                        }
                        catch (Exception e)
                        {
                            // On failure the exception is printed, no dialog appears and the empty
                            // initial result is returned.
                            e.printStackTrace();
                        }

                        return result;
                    }
                });

                // Nothing runs in the background until execute is called, which happens after the
                // action has been set.
                worker.execute();
            }
        };
    }
}
