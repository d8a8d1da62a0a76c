/*
 * Runs a one-domain arena between two AIs the user picks, on the domain currently held in Context.
 * The listener only sets up a background worker; everything else, including the prompts for the
 * arena parameters and for each AI, happens inside the worker's action. The two chosen actors
 * supply their search class names and search configs, paired by index, and an ArenaView is built
 * with the current domain's name and wrapper and then shown.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.Context;
import aiai.analysis.arena.ArenaView;
import aiai.core.domain.DomainWrapper;
import aiai.gui.actor.ActorInterface;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Domain-specific AI vs AI testing
 */
public class AiVsAiOption extends ArenaOptionProvider
{
    //---------------------------------------------------------------
    // Constructor

    public AiVsAiOption() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Graph AI vs AI...";
    }

    public char mnemonic() {
        return 'v';
    }

    public KeyStroke accelerator() {
        // The shortcut follows the mnemonic 'v'.
        return CommonOptionProvider.osAccelerator2(mnemonic());
    }
    
    public ActionListener toListener() {
        return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Workers.BackgroundWorker worker = 
                        Workers.getWorker("Graph AI vs AI");
                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                            public String doAction(PropertyChangeListener listener) {
                                String result = "";
                                try {
                                    // Fetched first, before any prompt, so the arena uses the
                                    // domain that was current when the worker's action began.
                                    DomainWrapper dw = Context.getDomainWrapper();
                                    Map<String, Object> params = requestArenaViewParams();
                                    // A null answer from any prompt ends the action quietly with
                                    // the empty result, and nothing is shown.
                                    if (params == null)
                                        return result;
                                    ActorInterface newAi1 = requestAI();
                                    // A human choice is rejected like a cancel, because only AI
                                    // actors are accepted for either side; the second AI is
                                    // checked the same way.
                                    if (newAi1 == null || newAi1.isHuman())
                                        return result;
                                    ActorInterface newAi2 = requestAI();
                                    if (newAi2 == null || newAi2.isHuman())
                                        return result;
                                    // Index 0 holds the first AI and index 1 the second, in both
                                    // the class-name array and the config array; the null argument
                                    // is passed through unchanged.
                                    ArenaView av = 
                                        new ArenaView(params,
                                            new String[] { newAi1.getSearchClass().getName(),
                                                           newAi2.getSearchClass().getName() },
                                            new Map[] { newAi1.getSearchConfig(),
                                                        newAi2.getSearchConfig() },
                                            null,
                                            new String[] { dw.domain().name() },
                                            dw);
                                    av.showTests();
                                } catch (Exception ex) {
                                    // Failures are only printed, and the worker still returns the
                                    // empty result.
                                    ex.printStackTrace();
                                }
                                return result;
                            }
                        });
                    // Starts the worker, so the prompts and the arena run in the background action
                    // rather than directly in actionPerformed.
                    worker.execute();
                }
            };
    }
}
