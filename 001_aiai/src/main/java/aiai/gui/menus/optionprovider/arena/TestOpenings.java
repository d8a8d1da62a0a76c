/*
 * Measures the effect of an opening table by running the same search twice in the arena, once with
 * the context's openings and once without. Heuristic domains use AlphaBeta and others use GUCT.
 * That search's defaults, seeded with a short time and with quiet and shortcut modes, are edited
 * together with the arena parameters in one dialog. The resulting map configures both runs.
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
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.GUCT;
import search.book.openings.OpeningTable;

public class TestOpenings extends ArenaOptionProvider {
    
    @Override
    public String displayName() {
        return "Test openings";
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
                    // The domain's heuristic flag picks the algorithm for both the extras and the
                    // SearchRefs below, so the two always match.
                    boolean isAB = dw.domain().isHeuristic();
                    
                    // Parameters
                    Map<String,Object> extras = isAB ? new AlphaBeta().defaults() : new GUCT().defaults();
                    extras.put("maxSearchSecs", 0.1);
                    extras.put("quietMode",Boolean.TRUE);
                    extras.put("shortcutMode",Boolean.TRUE);

                    // Search defaults are laid over the arena defaults, so params holds both arena
                    // and search keys and is given both to the SearchRefs and to ArenaView.
                    Map<String,Object> params = requestArenaViewParams(extras);
                    if (params==null) return result;
                    
                    List<SearchRef> searches = new ArrayList<>();
                    // Both refs share the same params map and differ only in their label and in
                    // the opening table at the same index.
                    if (isAB) {
                        searches.add(new SearchRef(AlphaBeta.class.getName(), params, "AB (Openings)"));
                        searches.add(new SearchRef(AlphaBeta.class.getName(), params, "AB (Vanilla)"));
                    } else {
                        searches.add(new SearchRef(GUCT.class.getName(), params, "GUCT (Openings)"));
                        searches.add(new SearchRef(GUCT.class.getName(), params, "GUCT (Vanilla)"));
                    }
                    // One table per search; the second search plays without openings
                    OpeningTable[] openings = new OpeningTable[]{
                        Context.getOpenings(),
                        null
                    };
                    
                    ArenaView av = new ArenaView(openings, params, searches, new String[]{"."}, dw, dw);

                    av.showTests();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                // The result stays empty; errors are only printed.
                return result;
            }
        });
    }

}
