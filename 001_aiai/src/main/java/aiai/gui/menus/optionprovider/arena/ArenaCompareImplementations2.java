/*
 * Compares the recommended or default AI of two or more game files picked in an MglArenaComparison
 * dialog. The dialog, the file checks, and the set-up of one domain wrapper and one search per
 * file all run on the listener's own thread; only the ArenaView run goes to a background worker.
 * The global arena settings take the thread count and the number of random opening moves from the
 * dialog, and each file's search settings get the dialog's think time and depth, with quiet mode
 * on.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.analysis.arena.ArenaView;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.gui.dialogue.MglArenaComparison;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JOptionPane;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.SearchUtils;

import springutils.GuiGlobals;

/**
 * Compare two or more specified AI implementations
 */
public class ArenaCompareImplementations2 extends ArenaOptionProvider
{
    //---------------------------------------------------------------
    // Constructor

    public ArenaCompareImplementations2() {
    }
    
    //---------------------------------------------------------------
    // OptionProvider Interface

    public String displayName() {
        return "Graph (??.mgl vs ??.mgl)";
    }

    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Open the Dialog Box
                    try {
                        MglArenaComparison params = new MglArenaComparison();
                        params.setVisible(true);
                        // The dialog's fields are read as soon as setVisible returns; on cancel
                        // nothing else happens.
                        if (params.isCancelled)
                            return;

                        // Fewer than two files is refused with a message, which also keeps
                        // domNames[1] in range for the worker name below.
                        if (params.selectedFiles.size() < 2) {
                            JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Must have at least two files to compare");
                            return;
                        }

                        // Fix global parameters
                        final Map<String, Object> arenaParams = ArenaView.parameters();
                        arenaParams.put("numThreads", params.numThreads);
                        arenaParams.put("randomMovesAtStart", params.randomMoves);

                        // Decide search parameters for each one
                        String[] searchNames = new String[params.selectedFiles.size()];
                        Map<String, Object>[] searchParams = new Map[searchNames.length];
                        final String[] domNames = new String[searchNames.length];
                        DomainWrapper[] dws = new DomainWrapper[searchNames.length];
                        for (int i = 0; i < searchNames.length; i++) {
                            // Each file's relative name becomes its domain name and also selects
                            // its test domain wrapper, so every array entry at index i describes
                            // the same file.
                            domNames[i] = FileUtils.relativeFilename(params.selectedFiles.get(i));
                            dws[i] = DomainWrapper.defaultForTesting(domNames[i]);

                            // Decide the AI
                            String sName = dws[i].recommendSearch();
                            // When no search is recommended, heuristic domains get AlphaBeta and
                            // the others get GUCT, named by canonical class name.
                            if (sName == null || sName.isEmpty())
                                sName = dws[i].domain().isHeuristic() ? AlphaBeta.class.getCanonicalName() : GUCT.class.getCanonicalName();
                            System.out.println("Creating instance of " + sName);
                            Search search = SearchUtils.namedSearch(sName);
                            // The name is taken from the built instance rather than from sName, so
                            // the arena gets the canonical name of whatever namedSearch actually
                            // returned.
                            searchNames[i] = search.getClass().getCanonicalName();
                            // The domain's own search config is used when there is one, and
                            // search.defaults() only when it is null; either way, the three
                            // settings below are written into that map.
                            searchParams[i] = (Map<String, Object>) dws[i].searchConfig();
                            if (searchParams[i] == null)
                                searchParams[i] = search.defaults();
                            searchParams[i].put("maxSearchSecs", params.thinkTime);
                            searchParams[i].put("searchDepth", params.depth);
                            searchParams[i].put("quietMode", Boolean.TRUE);
                        }

                        // Kick off a background worker
                        Workers.BackgroundWorker worker = Workers.getWorker(domNames[0] + " vs " + domNames[1] + (domNames.length > 2 ? " vs ..." : ""));
                        worker.setBackgroundAction(new Workers.BackgroundAction() {
                            public String doAction(PropertyChangeListener listener) {
                                try {
                                    // searchNames is passed twice, so each search is labelled with
                                    // its class name.
                                    ArenaView av = 
                                        new ArenaView(arenaParams, searchNames,
                                                      searchParams, searchNames,
                                                      domNames, dws);
                                    av.showTests();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return "";
                            }
                        });
                        worker.execute();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            };
    }
}
