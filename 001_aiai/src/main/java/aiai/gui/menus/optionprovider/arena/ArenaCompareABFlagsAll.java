/*
 * Builds and runs an arena that compares alpha-beta searches, with each switch in
 * ALL_BOOLEAN_FLAGS turned on by itself. It first asks for arena parameters, seeded with five
 * search settings, then copies the user's answers for those settings into a shared extras map that
 * is laid over every search's defaults. The searches are a control AlphaBeta with all listed flags
 * off, a default AlphaBeta, MobileAlphaBeta, Negamax, and one FullAlphaBeta per table row, giving
 * 4 + 21 = 25 searches. All of them run on the domain from Context, inside the background action
 * passed to the inherited toListener.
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

import search.AlphaBeta;
import search.FullAlphaBeta;
import search.MobileAlphaBeta;
import search.Negamax;

/**
 * Compare all Alpha-Beta options individually
 */
public class ArenaCompareABFlagsAll extends ArenaOptionProvider
{
    // Each entry: flag name, label, optional flag it depends on
    public static final String[][] ALL_BOOLEAN_FLAGS = new String[][]
        {
            { "useGameOrder",        "Move order from game?",          null },
            { "useQuiescence",       "Quiescence?",                    null },
            { "nullMove",            "Null moves?",                    null },
            { "useCountermoves",     "Best response (position)?",      null },
            { "failFast",            "Fail fast (best move)?",         null },
            { "useKillers",          "Killer moves?",                  null },
            { "overkill",            "Fail fast (killers)?",           "useKillers" },
            { "useMoveCounters",     "Best response (last move)?",     null },
            { "useHistory",          "Butterflies?",                   null },
            { "useHistoryOrder",     "Order moves by butterflies?",    "useHistory" },
            { "useAllPv",            "Prioritise all PV moves?",       null },
            { "prePVpass",           "Pre-search with PV?",            null },
            { "useWindowing",        "Perform narrow search before main search?", null },
            { "useLMR",              "Late move reduction?",           null },
            { "useBounds",           "Use bounds from sibling searches?", null },
            { "useScout",            "Shallow search to refine heuristics?", null },
            { "useIID",              "Internal iterative deepening?",  null },
            { "useETC",              "Enhanced Transposition Cutoffs?", null },
            { "fullOrdering",        "Order moves by heuristics?",     null },
            { "useAbsoluteScoreOrdering", "Order moves by absolute score?", null },
            { "fullOrdering",        "Order moves by heuristics+absolute?", "useAbsoluteScoreOrdering" }
        };
    
    //---------------------------------------------------------------
    // Constructor

    public ArenaCompareABFlagsAll() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Graph \u03b1\u03b2 ALL options";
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
                        Map<String, Object> extras = new HashMap<String, Object>();
                        // Seed values are maxSearchSecs 1.0, quiet mode, searchDepth -1 and both
                        // early-exit switches on; they go to the parameter prompt and, once
                        // updated from its answers, into every search's settings.
                        extras.put("maxSearchSecs", 1.0);
                        extras.put("quietMode", Boolean.TRUE);
                        extras.put("searchDepth", -1);
                        extras.put("exitEarlyOnScore", Boolean.TRUE);
                        extras.put("exitEarlyOnTime", Boolean.TRUE);
                        Map<String, Object> params = requestArenaViewParams(extras);
                        // On a null result nothing is built or shown.
                        if (params == null)
                            return "";

                        // Overwrites the seeds with whatever params holds under the same five
                        // keys, so the values that reach every search below come from the returned
                        // parameters rather than the seeds.
                        extras.put("maxSearchSecs", params.get("maxSearchSecs"));
                        extras.put("quietMode", params.get("quietMode"));
                        extras.put("searchDepth", params.get("searchDepth"));
                        extras.put("exitEarlyOnScore", params.get("exitEarlyOnScore"));
                        extras.put("exitEarlyOnTime", params.get("exitEarlyOnTime"));
                        
                        List<SearchRef> searches = new ArrayList<SearchRef>();
                        
                        // Add the control
                        Map<String, Object> controlParams = new AlphaBeta().defaults();
                        // Order matters: defaults come first, extras are laid over them, and then
                        // every listed flag is forced to false, so extras cannot turn any of the
                        // control's flags back on.
                        controlParams.putAll(extras);
                        for (String[] f : ALL_BOOLEAN_FLAGS)
                            controlParams.put(f[0], Boolean.FALSE);
                        searches.add(new SearchRef(AlphaBeta.class.getName(),
                            controlParams,
                            "Control AB"));

                        // The default AlphaBeta keeps its own flag defaults; only the five extras
                        // replace its values.
                        Map<String, Object> defaultAbParams = new AlphaBeta().defaults();
                        defaultAbParams.putAll(extras);
                        searches.add(new SearchRef(AlphaBeta.class.getName(),
                            defaultAbParams,
                            "Default AB"));

                        Map<String, Object> mobileParams = new MobileAlphaBeta().defaults();
                        mobileParams.putAll(extras);
                        searches.add(new SearchRef(MobileAlphaBeta.class.getName(),
                            mobileParams,
                            "Mobile AB"));

                        Map<String, Object> negamaxParams = new Negamax().defaults();
                        negamaxParams.putAll(extras);
                        searches.add(new SearchRef(Negamax.class.getName(),
                            negamaxParams,
                            "Negamax"));

                        // One FullAlphaBeta run per table row, labelled with the row's text. Each
                        // starts from fresh defaults plus extras, clears every listed flag, and
                        // then enables only that row's flag and its dependency, so flags that are
                        // not in the table keep the FullAlphaBeta defaults.
                        for (String[] flag : ALL_BOOLEAN_FLAGS) {
                            Map<String, Object> flagParams = new FullAlphaBeta().defaults();
                            flagParams.putAll(extras);
                            for (String[] f : ALL_BOOLEAN_FLAGS)
                                flagParams.put(f[0], Boolean.FALSE);
                            flagParams.put(flag[0], Boolean.TRUE);
                            // The third column names a flag the row needs. For example, the "Fail
                            // fast (killers)?" row turns on both overkill and useKillers, and the
                            // last row turns on fullOrdering together with
                            // useAbsoluteScoreOrdering, which sets it apart from the earlier
                            // fullOrdering-only row.
                            if (flag[2] != null)
                                flagParams.put(flag[2], Boolean.TRUE);
                            searches.add(new SearchRef(FullAlphaBeta.class.getName(),
                                flagParams,
                                flag[1]));
                        }
                        
                        // All 25 searches go to one ArenaView, together with the single "." string
                        // and the domain wrapper read from Context at the start.
                        ArenaView av = 
                            new ArenaView(params, searches,
                                          new String[] { "." },
                                          dw);
                        av.showTests();
                    } catch (Exception ex) {
                        // Any failure, including one from a search's defaults, is printed, and the
                        // action still returns "".
                        ex.printStackTrace();
                    }
                    return "";
                }
            });

    }
}
