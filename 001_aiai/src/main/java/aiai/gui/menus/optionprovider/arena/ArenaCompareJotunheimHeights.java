/*
 * Runs one user-chosen AI across a fixed set of Jotunheim game files to compare them. The listener
 * asks for the AI and then for the arena parameters, loads a test domain wrapper for each entry in
 * FILES, and hands everything to a background worker that builds and shows an ArenaView.
 * DESCRIPTIONS labels the domains, and it must keep the same length and order as FILES.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.analysis.arena.ArenaView;
import aiai.core.domain.DomainWrapper;
import aiai.gui.actor.ActorInterface;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Domain-specific AB testing
 */
public class ArenaCompareJotunheimHeights extends ArenaOptionProvider
{
    /**
     * Nine files, loaded in this order; DESCRIPTIONS labels the first one "control".
     */
    static final String FILES[] = new String[] {
        "mgl/AB/JotunheimGods.mgl",
        "mgl/AB/JotunheimGods0049.mgl",
        "mgl/AB/JotunheimGods0139.mgl",
        "mgl/AB/JotunheimGods0148.mgl",
        "mgl/AB/JotunheimGods014a.mgl",
        "mgl/AB/JotunheimGods014f.mgl",
        "mgl/AB/JotunheimGods0159.mgl",
        "mgl/AB/JotunheimGods1248.mgl",
        "mgl/AB/JotunheimGods149f.mgl"
    };
    /**
     * The entry at index i names FILES[i], so adding a file needs a matching entry here.
     */
    static final String DESCRIPTIONS[] = new String[] {
        "control",
        "0049",
        "0139",
        "0148",
        "014[10]",
        "014[16]",
        "0159",
        "1248",
        "149[16]"
    };
    
    //---------------------------------------------------------------
    // Constructor

    public ArenaCompareJotunheimHeights() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public char mnemonic() {
        return 0;
    }

    public String displayName() {
        return "Graph Jotunheim heights";
    }

    public ActionListener toListener() {
        return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The worker is created before the prompts; if either prompt is cancelled,
                        // it is simply never executed.
                        Workers.BackgroundWorker worker = Workers.getWorker(displayName());
                        final ActorInterface ai = requestAI();
                        // Only AI actors are accepted, and a human choice ends the action like a
                        // cancel.
                        if (ai == null || ai.isHuman())
                            return;
                        final Map<String, Object> params = requestArenaViewParams();
                        if (params == null)
                            return;

                        // Domains are loaded here, on the listener's thread before the worker
                        // starts, and the action captures them as a final array.
                        final DomainWrapper[] doms = new DomainWrapper[FILES.length];
                        for (int i = 0; i < FILES.length; i++) {
                            doms[i] = DomainWrapper.defaultForTesting(FILES[i]);
                        }
                
                        worker.setBackgroundAction(new Workers.BackgroundAction() {
                            public String doAction(PropertyChangeListener listener) {
                                String result = "";
                                try {
                                    // The single search's class name serves both as the search and
                                    // as its label, with its config in a one-element raw Map
                                    // array.
                                    ArenaView av = 
                                        new ArenaView(params, new String[] { ai.getSearchClass().getName() },
                                                      new Map[] { ai.getSearchConfig() },
                                                      new String[] { ai.getSearchClass().getName() },
                                                      DESCRIPTIONS, doms);
                                    av.showTests();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return result;
                            }
                        });
                        // Failures in the background run are printed there; set-up failures, even
                        // Errors, are caught by the Throwable handler below.
                        worker.execute();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            };
    }
}
