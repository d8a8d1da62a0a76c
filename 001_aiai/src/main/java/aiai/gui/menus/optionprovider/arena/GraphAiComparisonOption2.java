/*
 * Builds a menu action that compares nine searches, GUCT through Random, in one arena on the
 * current domain. The user edits the arena defaults with nothing seeded. Each search's config is
 * fixed in fixedDefaults to 0.3 seconds and depth -1, whatever the dialog holds. Class names,
 * configs and labels are parallel arrays in the same order.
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

import search.BanditCaching;
import search.GRAVE;
import search.GUCT;
import search.LGM;
import search.MC;
import search.Search;
import search.TDUCT;
import search.UCB;
import search.UCT;
import search.test.Random;

public class GraphAiComparisonOption2 extends ArenaOptionProvider {
    
    @Override
    public String displayName() {
        return "Graph UCT enhancements...";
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
                    // Only arena-level values are edited here; no dialog value is copied into the
                    // search configs built below.
                    GenericMglEditorDialog settings = new GenericMglEditorDialog("Arena View Parameters", params);
                    settings.setVisible(true);
                    if (settings.isCancelled) return result;

                    // Entry i of each array describes the same search, e.g. index 8 is Random from
                    // search.test with the label "Random"; adding a search means adding to all
                    // three arrays at the same position.
                    ArenaView av = new ArenaView(
                            params,
                            new String[]{
                                GUCT.class.getName(), 
                                UCT.class.getName(), 
                                TDUCT.class.getName(), 
                                GRAVE.class.getName(), 
                                BanditCaching.class.getName(), 
                                LGM.class.getName(), 
                                UCB.class.getName(), 
                                MC.class.getName(), 
                                Random.class.getName()
                            },
                            new Map[] {
                                fixedDefaults( new GUCT()), 
                                fixedDefaults( new UCT()), 
                                fixedDefaults( new TDUCT()), 
                                fixedDefaults( new GRAVE()), 
                                fixedDefaults( new BanditCaching()), 
                                fixedDefaults( new LGM()), 
                                fixedDefaults( new UCB()), 
                                fixedDefaults( new MC()), 
                                fixedDefaults( new Random()) 
                            },
                            new String[]{"GUCT", "UCT", "TDUCT", "GRAVE", "BanditCaching", "LGM", "UCB", "MC", "Random"},
                            new String[]{dw.domain().name()},
                            dw);
                    av.showTests();
                    return result; 
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On failure the trace is printed and the same empty result returned as on
                // success.
                return result;
            }
        });
    }

    /**
     * Overwrites only time and depth on top of the search's own defaults, so every search gets the
     * same 0.3-second limit and depth -1 while its other settings stay as that search defines
     * them.
     */
    static Map<String,Object> fixedDefaults(Search search) {
        Map<String,Object> defaults = search.defaults();
        JSONUtilities.setParameter(defaults, "maxSearchSecs", 0.3);
        JSONUtilities.setParameter(defaults, "searchDepth", -1);
        return defaults;
    }
    
}
