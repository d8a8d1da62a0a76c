/*
 * Builds a menu action that compares ten search algorithms in one arena on the current domain. The
 * background action seeds time, depth and iteration values into the arena defaults and lets the
 * user edit them. It then builds each algorithm's default config with those three values copied in
 * through fixedDefaults. Class names, configs and labels are three parallel arrays passed to
 * ArenaView in the same order.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.Context;
import aiai.analysis.arena.ArenaView;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import search.AlphaBeta;
import search.BanditCaching;
import search.FullAlphaBeta;
import search.GUCT;
import search.Hybrid;
import search.MTDf;
import search.Minimax;
import search.MobileAlphaBeta;
import search.Negamax;
import search.Search;
import search.UCB;

public class GraphAiComparisonOption extends ArenaOptionProvider {
    /**
     * These keys are copied from the arena parameters into every search config; a key added here
     * is taken from the dialog for all ten searches.
     */
    final static private String[] AI_PARAMS = {"maxSearchSecs","searchDepth","maxIterations"};

    @Override
    public String displayName() {
        return "Graph AB vs GUCT vs Hybrid vs UCB...";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return toListener(displayName(), new Workers.BackgroundAction() {
            @Override
            public String doAction(PropertyChangeListener provider) {
                String result = "";
                try {
                    DomainWrapper dw = Context.getDomainWrapper();
                    
                    // Parameters
                    Map<String,Object> params = ArenaView.parameters();
                    // These seeds are shown in the dialog; if left unchanged, they reach every
                    // config as 1.0, -1 and -1.
                    params.put("maxSearchSecs", 1.0);
                    params.put("searchDepth",-1);
                    params.put("maxIterations",-1);
                    GenericMglEditorDialog settings = new GenericMglEditorDialog("Arena View Parameters", params);
                    settings.setVisible(true);
                    // Cancelling returns before any search object is created.
                    if (settings.isCancelled) return result;
                    
                    // The three arrays must stay index-aligned, with entry i of the class names,
                    // configs and labels describing the same search: e.g. index 8 is MTDf with the
                    // label "MTD-f". Adding a search means adding to all three at the same
                    // position.
                    ArenaView av = new ArenaView(
                            params,
                            new String[]{
                                Negamax.class.getName(), 
                                MobileAlphaBeta.class.getName(), 
                                AlphaBeta.class.getName(), 
                                FullAlphaBeta.class.getName(), 
                                Minimax.class.getName(), 
                                BanditCaching.class.getName(), 
                                UCB.class.getName(), 
                                GUCT.class.getName(), 
                                MTDf.class.getName(), 
                                Hybrid.class.getName()
                            },
                            new Map[] {
                                fixedDefaults(params, new Negamax()), 
                                fixedDefaults(params, new MobileAlphaBeta()), 
                                fixedDefaults(params, new AlphaBeta()), 
                                fixedDefaults(params, new FullAlphaBeta()), 
                                fixedDefaults(params, new Minimax()), 
                                fixedDefaults(params, new BanditCaching()), 
                                fixedDefaults(params, new UCB()), 
                                fixedDefaults(params, new GUCT()), 
                                fixedDefaults(params, new MTDf()), 
                                fixedDefaults(params, new Hybrid())
                            },
                            new String[]{"Negamax", "Mobile", "AlphaBeta", "FullAlphaBeta", "Minimax", "BanditCaching", "UCB", "GUCT", "MTD-f", "Hybrid"},
                            new String[]{dw.domain().name()},
                            dw);
                    av.showTests();
                    return result;
                }
                catch (Exception ex) {
                    // On failure the trace is printed and the empty result returned, as on
                    // success.
                    ex.printStackTrace();
                }
                return result;
            }
        });
    }

    /**
     * Starts from the search's own defaults and overwrites only the AI_PARAMS keys with the dialog
     * values, leaving every other setting as the search defines it. The map returned is the one
     * defaults() gave.
     */
    static Map<String,Object> fixedDefaults(Map<String,Object> params, Search search) {
        Map<String,Object> defaults = search.defaults();
        for (String key : AI_PARAMS) {
            JSONUtilities.setParameter(defaults, key, params.get(key));
        }
        return defaults;
    }
    
}
