/*
 * Runs an arena of plain AlphaBeta searches at fixed depths on the current Context domain. The
 * parameter prompt is seeded with a depth range of 2 to 8 in steps of 2, no reference AI and both
 * early-exit switches on, and the range read back from the answers sizes three parallel arrays.
 * Each index holds the AlphaBeta class name, a label such as "AB/d=4" and the settings
 * fixedABDefaults builds for that depth; the arrays go to ArenaView together with the domain name.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.Context;
import aiai.analysis.arena.ArenaView;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import search.AlphaBeta;

/**
 * Compare fixed-depth search at varying levels
 */
public class ArenaCompareABLevels extends ArenaOptionProvider
{
    //---------------------------------------------------------------
    // Constructor

    public ArenaCompareABLevels() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Graph \u03b1\u03b2 by search depth";
    }

    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return toListener(displayName(), new Workers.BackgroundAction() {
                public String doAction(PropertyChangeListener listener) {
                    String result = "";
                    try {
                        DomainWrapper dw = Context.getDomainWrapper();
                        Map<String, Object> overrides = new HashMap<>();
                        overrides.put("referenceAI", Boolean.FALSE);
                        // Stored as long values to match the findLong reads below, which pass the
                        // same 2, 8 and 2 as their fallback arguments.
                        overrides.put("minDepth", 2L);
                        overrides.put("maxDepth", 8L);
                        overrides.put("step", 2L);
                        overrides.put("exitEarlyOnScore", Boolean.TRUE);
                        overrides.put("exitEarlyOnTime", Boolean.TRUE);
                        Map<String, Object> params = requestArenaViewParams(overrides);
                        if (params == null)
                            return result;

                        // Count the entries
                        int minDepth = (int) JSONUtilities.findLong(params, "minDepth", 2L);
                        int maxDepth = (int) JSONUtilities.findLong(params, "maxDepth", 8L);
                        int step = (int) JSONUtilities.findLong(params, "step", 2L);
                        // Gives the number of depths the loop visits. With 2, 8 and 2 it is 1 + 6
                        // / 2 = 4 (depths 2, 4, 6, 8); with 2, 7 and 2 the division truncates to 1
                        // + 2 = 3 (depths 2, 4, 6), which still matches the loop. A step of 0
                        // throws ArithmeticException, which the catch below prints.
                        int count = 1 + (maxDepth - minDepth) / step;
                        System.out.println("Search depth " + minDepth + " <= " + maxDepth + " step " + step + " (" + count + " entries)");

                        // Create the arrays
                        @SuppressWarnings("unchecked")
                        Map<String, Object>[] statArray = new Map[count];
                        // With minDepth 8 and maxDepth 2, count is 1 + (-6) / 2 = -2, so creating
                        // the arrays throws NegativeArraySizeException, which is caught below.
                        String[] labelArray = new String[count];
                        String[] searchArray = new String[count];
                        int idx = 0;
                        for (int d = minDepth; d <= maxDepth; d += step) {
                            // Fill the arrays
                            searchArray[idx] = AlphaBeta.class.getName();
                            labelArray[idx] = ("AB/d=" + d);
                            // idx++ advances only after the store, so all three arrays fill in
                            // step at the same index and idx ends equal to count.
                            statArray[idx++] = fixedABDefaults(d);
                        }

                        // Run
                        ArenaView av = 
                            new ArenaView(params, searchArray,
                                          statArray, labelArray,
                                          new String[] { dw.domain().name() },
                                          dw);
                        av.showTests();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return result;
                }
            });
    }
}
