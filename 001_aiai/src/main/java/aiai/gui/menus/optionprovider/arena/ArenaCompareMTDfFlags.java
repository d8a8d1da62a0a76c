/*
 * Builds a menu action that runs an arena comparison of MTDf configurations on the current domain,
 * one run for each listed boolean flag. In the background it seeds search time, quiet mode and
 * depth, lets the user edit them in the arena parameter dialog, and copies the edited values back
 * so that every configuration shares them. It then lines up a control with all listed flags off,
 * the unmodified defaults, and one configuration per flag with only that flag on. The list goes to
 * an ArenaView to run and show.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.Context;
import aiai.analysis.arena.ArenaView;
import aiai.analysis.arena.SearchRef;
import aiai.core.domain.DomainWrapper;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.MTDf;

public class ArenaCompareMTDfFlags extends ArenaOptionProvider {
    /**
     * Flag key, arena view label, optional extra key switched on together with the flag
     */
    public static final String[][] ALL_BOOLEAN_FLAGS = {
        {"useGameOrder","Move order from game?", null},
        {"useQuiescence","Quiescence?",null},
        {"failFast","Fail fast (best move)?",null},
        {"useMoveCounters","Best response (last move)?",null},
        {"useKillers", "Killer moves?", null},
        {"useBounds", "Use bounds from sibling searches?", null},
        {"useHistory", "Butterflies?", null},
    };
    
    @Override
    public String displayName() {
        return "Graph MTDf ALL options";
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
              
                    Map<String,Object> extras = new HashMap<>();
                    // Parameters
                    extras.put("maxSearchSecs", 1.0);
                    extras.put("quietMode",Boolean.TRUE);
                    extras.put("searchDepth",-1);

                    // The seeded extras are laid over the arena defaults for the dialog; a null
                    // result means the user cancelled, and no arena runs.
                    Map<String,Object> params = requestArenaViewParams(extras);
                    if (params==null) return result;
                    
                    // Reading the three values back puts the user's choices, not the seeds, into
                    // every search config built below.
                    extras.put("maxSearchSecs", params.get("maxSearchSecs"));
                    extras.put("quietMode",params.get("quietMode"));
                    extras.put("searchDepth",params.get("searchDepth"));
                    
                    List<SearchRef> searches = new ArrayList<>();
                    
                    //
                    // Control group with everything switched off
                    //
                    {
                        // Extras go in after the defaults so the dialog values win, and the flags
                        // go in last, forcing all seven off.
                        Map<String,Object> m1 = new MTDf().defaults();
                        m1.putAll(extras);
                        for (String[]flag : ALL_BOOLEAN_FLAGS) m1.put(flag[0],Boolean.FALSE);
                        
                        searches.add(new SearchRef(MTDf.class.getName(), m1, "Control"));
                    }
                    //
                    // Default configuration
                    //
                    {
                        Map<String,Object> m2 = new MTDf().defaults();
                        m2.putAll(extras);
                        searches.add(new SearchRef(MTDf.class.getName(), m2, "Default"));
                    }
                    //
                    // All the options
                    //
                    for (String[]flag : ALL_BOOLEAN_FLAGS) {
                        // Each run builds its own defaults map, so no two SearchRefs share one;
                        // all flags are cleared first and then only this one is set, e.g. the
                        // useKillers run has useKillers true and the other six false.
                        Map<String,Object> m3 = new MTDf().defaults();
                        m3.putAll(extras);
                        
                        for (String[]f2 : ALL_BOOLEAN_FLAGS) {
                            m3.put(f2[0],Boolean.FALSE);
                        }                      
                        m3.put(flag[0], Boolean.TRUE);
                        if (flag[2]!=null) { // Extra key switched on with this flag
                            m3.put(flag[2],Boolean.TRUE);
                        }
                        searches.add(new SearchRef(MTDf.class.getName(), m3, flag[1]));
                    }

                    ArenaView av = new ArenaView(params, searches, new String[]{"."}, dw);
                    av.showTests();
                    return result;
                }
                catch (Exception ex) {
                    // Errors are only printed; the action then returns an empty string, just as it
                    // does on success.
                    ex.printStackTrace();
                }
                return "";
            }
        });
    }

}
