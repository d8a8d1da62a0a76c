/*
 * Runs a round-robin tournament between fixed sets of Santorini heuristic weights and shows the
 * results as an HTML table. Selecting the menu item builds alpha-beta search defaults and lets the
 * user edit them. It then hands the work to a background worker. For every unordered pair of
 * weight sets, the worker plays randomly drawn power matchups, with each set taking each seat
 * once. Each DataSets entry turns its weights into the nested map that SantoriniHelper.powerGame
 * takes, and the one Search instance, initialised once from the edited defaults, plays every game.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.Play;
import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.core.domain.Domain;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

import search.AlphaBeta;
import search.Search;

public class SantoriniWeakAIRankings extends CommonOptionProvider {

    /**
     * Power pairings drawn per pair of weight sets; each pairing plays two games, so one table
     * cell covers 1000 games.
     */
    private static final int NUM_MATCHES = 500;

    /**
     * Binds a label to weights given in the same order as KEYS.
     */
    class DataSets {

        final String name;
        final int[] values;

        public DataSets(String name, int... values)
        {
            this.name = name;
            this.values = values;
        }

        /**
         * Builds a fresh map on each call, shaped {heuristics: {key: weight}}, pairing values[k]
         * with KEYS[k]; values must hold at least KEYS.length entries or the loop throws, and any
         * extra entries are ignored.
         */
        public Map<String, Object> getMap() {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> heuristics = new HashMap<>(); map.put("heuristics", heuristics);
            for (int k = 0; k < KEYS.length; ++k) {
                heuristics.put(KEYS[k], values[k]);
            }
            return map;
        }
    }

    /**
     * Weight names; their order fixes what each position in a DataSets value list means.
     */
    final static String[] KEYS = {"positionWt", "coverageWt", "partitionWt", "heightWt", "unreachableByOpponentWt", "pieceWt"};

    /**
     * Thirteen weight sets, so the tournament covers 13*12/2 = 78 pairs; positions line up with
     * KEYS, e.g. Base has positionWt 30 and pieceWt 93.
     */
    final DataSets[] datasets = {
            new DataSets("Base", 30, 27, 230, 209, 14, 93),
            new DataSets("#2", 86,182,154,232,254,41),
            new DataSets("Ev#0", 6,237,15,153,223,177),
            new DataSets("Ev#1", 46,28,63,217,95,57),
            new DataSets("Ev#2", 4,78,155,212,79,120),
            new DataSets("Ev#3", 39,168,131,175,195,1),
            new DataSets("Ev#4", 46,55,35,223,94,30),
            new DataSets("Ev#5", 59,191,181,220,222,65),
            new DataSets("Ev#6", 70,17,117,208,95,242),
            new DataSets("Ev#7", 76,30,241,230,78,254),
            new DataSets("Ev#8", 71,154,167,238,211,193),
            new DataSets("Ev#9", 69,158,161,221,218,7),
            new DataSets("Ev#10", 110,158,191,230,218,209),
    };

    @Override
    public String displayName() { return "Santorini Weak Heuristics..."; }

    @Override
    public char mnemonic() { return 0; }

    @Override
    public KeyStroke accelerator() { return null; }

    @Override
    public OptionAccessType accessLevel() { return OptionAccessType.GAME_DEV; }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The same search object is passed for both sides of every game; the sides are
                // separated by the weights carried in each Domain.
                Search s = new AlphaBeta();
                Map<String, Object> defaults = s.defaults();

                // Starting values shown in the editor; the background task later reads this same
                // map for s.init and for powerFilter.
                defaults.put("exitEarlyOnTime", Boolean.TRUE);
                defaults.put("exitEarlyOnScore", Boolean.TRUE);
                defaults.put("failFast", Boolean.TRUE);
                defaults.put("shortcutMode", Boolean.TRUE);
                defaults.put("maxSearchSecs", -1.0);
                defaults.put("quietMode", Boolean.TRUE);
                defaults.put("searchDepth", 4);
                defaults.put("powerFilter", "");


                GenericMglEditorDialog settings = new GenericMglEditorDialog("Santorini Power Parameters", defaults);
                settings.setVisible(true);
                // Cancelling the editor stops here, before any worker is created.
                if (settings.isCancelled) return;

                Workers.BackgroundWorker worker = Workers.getWorker("Santorini power rankings");
                worker.setBackgroundAction(new Workers.BackgroundAction() {
                    @Override
                    public String doAction(PropertyChangeListener listener) {
                        // Runs once per tournament, before any game, so every game uses the edited
                        // settings.
                        s.init(defaults);

                        StringBuilder sb = new StringBuilder();
                        // Powers are listed for two players, with the user's filter text passed
                        // through; both powers in each game are drawn from this one list.
                        String[] powers = SantoriniHelper.powerList(2, false, defaults.get("powerFilter").toString());
                        sb.append("<H2>Available powers: ").append(powers.length).append("</H2>");
                        sb.append("<p>").append(Arrays.toString(powers)).append("</p>");

                        // The header row has one column per weight set, and rows follow in the
                        // same order, so cell (i, j) compares row i against column j.
                        sb.append("<table><tr><th>NAME</th>");
                        for (int i = 0; i < datasets.length; ++i) {
                            sb.append("<th>").append(datasets[i].name).append("</th>");
                        }
                        sb.append("</tr>");


                        try {
                            SwingWorkerListener swl = new SwingWorkerListener(worker);
                            int count = 0;
                            // The progress total is 1000 steps per pair, matching two
                            // reportProgress calls on each of NUM_MATCHES passes; 78 pairs give
                            // 78000.
                            swl.startWork(1000 * datasets.length * (datasets.length - 1) / 2);
                            for (int i = 0; i < datasets.length; ++i) {
                                sb.append("<tr><th>").append(datasets[i].name).append("</th>");
                                for (int j = 0; j < datasets.length; ++j) {
                                    // Only the upper triangle is played; the diagonal and lower
                                    // cells print a dash, since swapping i and j would repeat a
                                    // pairing.
                                    if (j > i) {
                                        int score = 0;
                                        for (int pass = 0; pass < NUM_MATCHES; ++pass) {
                                            // Each power is drawn independently and may repeat, so
                                            // both seats can get the same power.
                                            String p1 = powers[ThreadLocalRandom.current().nextInt(powers.length)];
                                            String p2 = powers[ThreadLocalRandom.current().nextInt(powers.length)];
                                            // Both domains are built with the same power pair p1,
                                            // p2 and differ only in the weight set passed.
                                            Domain dom1 = SantoriniHelper.powerGame(datasets[i].getMap(), p1, p2);
                                            Domain dom2 = SantoriniHelper.powerGame(datasets[j].getMap(), p1, p2);
                                            // Set i's domain is passed first and its result is
                                            // read with mcScore(1); a result of 1 adds two points,
                                            // 0 adds one, and any other value adds none.
                                            Play.play(s, 0, dom1, dom2);
                                            switch (dom1.mcScore(1)) {
                                                case 0:
                                                    score++;
                                                    break;
                                                case 1:
                                                    score += 2;
                                                    break;
                                            }
                                            ++count;
                                            swl.reportProgress(count);

                                            // Fresh domains are built for the return game rather
                                            // than reusing the ones just played.
                                            dom1 = SantoriniHelper.powerGame(datasets[i].getMap(), p1, p2);
                                            dom2 = SantoriniHelper.powerGame(datasets[j].getMap(), p1, p2);
                                            // Seats swap: set j's domain goes first, and set i's
                                            // result is read with mcScore(2) and scored the same
                                            // way.
                                            Play.play(s, 0, dom2, dom1);
                                            switch (dom1.mcScore(2)) {
                                                case 0:
                                                    score++;
                                                    break;
                                                case 1:
                                                    score += 2;
                                                    break;
                                            }
                                            ++count;
                                            swl.reportProgress(count);
                                        }
                                        // Each pass adds at most 4 points, so the cell divides by
                                        // 4 * NUM_MATCHES = 2000 with integer division; a score of
                                        // 1300 shows as 65%. The raw score goes into the color
                                        // attribute.
                                        sb.append("<td").append(" color=").append(score).append(">").append(score * 100 / (4 * NUM_MATCHES)).append("%</td>");
                                    } else {
                                        sb.append("<td>-</td>");
                                    }
                                }
                                sb.append("</tr>");
                            }
                            sb.append("</table>");
                            // Closes progress before the results dialog opens.
                            swl.endWork("");
                            JDialog d = new ScrollingTextDialogue("Comparison results", sb.toString());
                            d.setVisible(true);
                        } catch (Exception e) {
                            // Any failure is printed, the results dialog is not shown, and the
                            // partial HTML built so far is still returned.
                            e.printStackTrace();
                        }
                        return sb.toString();
                    }
                });
                // Starts the background task and returns at once; results appear in their own
                // dialog.
                worker.execute();

                return;
            }
        };
    }
}
