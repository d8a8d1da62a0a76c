/*
 * Builds a menu action that runs the user's chosen AI across a fixed list of Santorini rule files,
 * to compare how it fares on each. On a click it gets a named background worker, asks for an AI
 * and for arena parameters on the calling thread, and loads one domain per file. Only then does it
 * hand an ArenaView run to the worker and start it.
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

public class ArenaCompareSantoriniHeights extends ArenaOptionProvider {
    static final String[] FILES = new String[]{
        "mgl/AB/SantoriniGods.mgl",
        "mgl/AB/SantoriniGods0049.mgl",
        "mgl/AB/SantoriniGods0139.mgl",
        "mgl/AB/SantoriniGods0148.mgl",
        "mgl/AB/SantoriniGods014a.mgl",
        "mgl/AB/SantoriniGods014f.mgl",
        "mgl/AB/SantoriniGods0159.mgl",
        "mgl/AB/SantoriniGods1248.mgl",
        "mgl/AB/SantoriniGods149f.mgl",
    };

    /**
     * Index-aligned with FILES: entry i labels the domain loaded from FILES[i], so both arrays
     * must keep the same length (nine) and the same order.
     */
    static final String[] DESCRIPTIONS = new String[]{
        "control",
        "0049", "0139", "0148", "014[10]", "014[16]", "0159", "1248", "149[16]",
    };

    @Override
    public String displayName() {
        return "Graph Santorini heights";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              try {
                Workers.BackgroundWorker wkr = Workers.getWorker(displayName());
                ActorInterface ai = requestAI();
                // If no AI is chosen or a human player is chosen, the action ends quietly before
                // any domain is loaded.
                if (ai==null || ai.isHuman()) return;
                
                Map<String,Object> params = requestArenaViewParams();
                if (params==null) return;

                // Create the domains
                DomainWrapper[] doms = new DomainWrapper[FILES.length];
                // Domains load here, before the worker starts; if a load throws, the outer catch
                // prints it and no run begins.
                for (int i=0;i<FILES.length;++i) {
                    doms[i] = DomainWrapper.defaultForTesting(FILES[i]);
                }
                
                wkr.setBackgroundAction(new Workers.BackgroundAction(){
                    @Override
                    public String doAction(PropertyChangeListener provider) {
                        String result = "";
                        try {
                            // The AI's search class and its current config form the single search,
                            // labelled by its class name, and are passed with the loaded domains
                            // and their DESCRIPTIONS labels.
                            ArenaView av = new ArenaView(
                                    params,
                                    new String[]{ai.getSearchClass().getName()},
                                    new Map[] {ai.getSearchConfig()},
                                    new String[]{ai.getSearchClass().getName()},
                                    DESCRIPTIONS,
                                    doms);
                            av.showTests();
                            return result;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return result;
                    }
                });
                // execute starts the background action; everything above ran on the thread that
                // delivered the click.
                wkr.execute();
              } catch (Throwable t) {t.printStackTrace();}
            }
        };
    }

}
