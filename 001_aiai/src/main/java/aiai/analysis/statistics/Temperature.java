/*
 * Plays one game of the given domain by taking the best-scoring action at each turn. Before each
 * move it scores a null move and every legal action, both with a timed search and, for heuristic
 * games, with the static heuristic. Per-move results go into parallel arrays indexed by move
 * number. searchVal and heuristicVal each score a deep copy, so the game being played is
 * untouched. When the game ends or reaches MAX_GAME_LEN moves, saveHistogram writes PNG charts,
 * and test builds an HTML report with those images, a raw-data table and a temperature label from
 * classify for each move.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.Trajectory;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.Node;
import search.node.SolvingNode;

public final class Temperature {
    /**
     * Caps both the number of moves played and the size of every per-move array, so hCount always
     * stays a valid index.
     */
    private static final int MAX_GAME_LEN = 1000;
    
    private Temperature() {
        
    }
    
    /**
     * Returns the whole report as one HTML string; the chart images are written to disk as a side
     * effect and referenced by file name. Progress is reported as the number of moves already
     * played, out of MAX_GAME_LEN.
     */
    public static final String test(DomainWrapper dw, WorkerListener listener, double searchTime) throws Exception {
        StringBuilder sb = new StringBuilder();
        listener.startWork(MAX_GAME_LEN);
        
        // header and intro
        sb.append("<HTML><BODY>");
        sb.append("<header><title>Temperature Statistics for ").append(dw.domain().name()).append("</title></header>");
        sb.append("<H1>Temperature Statistics for ").append(dw.domain().name()).append("</H1>");
        sb.append("<p>Search time: ").append(searchTime).append("s/move</p>");
        
        // Each array is indexed by the history count before a move, so entry n describes the
        // position where move n+1 is chosen; entries past the game's length stay unused.
        double[] nullScores = new double[MAX_GAME_LEN];
        double[] hNullScores = new double[MAX_GAME_LEN];
        double[] bestScores = new double[MAX_GAME_LEN];
        double[] deltas = new double[MAX_GAME_LEN];
        double[] hDeltas = new double[MAX_GAME_LEN];
        double[] hBestScores = new double[MAX_GAME_LEN];
        double[] worstScores = new double[MAX_GAME_LEN];
        double[] hWorstScores = new double[MAX_GAME_LEN];
        int[] owner = new int[MAX_GAME_LEN];
        String[] ownerName = new String[MAX_GAME_LEN];
        String[] bestDescription = new String[MAX_GAME_LEN];
        String[] worstDescription = new String[MAX_GAME_LEN];
        String[] hBestDescription = new String[MAX_GAME_LEN];
        String[] hWorstDescription = new String[MAX_GAME_LEN];
        String[] moveNo = new String[MAX_GAME_LEN];
        
        // This instance is the game actually played forward; every evaluation works on a deep copy
        // of it.
        Game dom = (Game)dw.newInstance();
        
        // Heuristic games are searched with AlphaBeta and the rest with GUCT; the one search
        // object is initialised once and reused for every evaluation in the game.
        Search search = dom.isHeuristic() ? new AlphaBeta() : new GUCT();
        Map<String, Object>params = search.defaults();
        // Each evaluation gets searchTime seconds, so a position with k actions costs up to k + 1
        // searches of that length.
        params.put("maxSearchSecs", searchTime);
        params.put("quietMode", true);
        params.put("shortcutMode", false);
        search.init(params);
        
        while (!dom.isTerminal() && dom.historyCount() < MAX_GAME_LEN) {
            int hCount = dom.historyCount();
            int numActions = dom.numActions();
            
            owner[hCount] = dom.getOwner();
            ownerName[hCount] = dom.getOwnerName();
            moveNo[hCount] = Integer.toString(hCount + 1);
            
            // A move index of -1 makes searchVal and heuristicVal score the position after a null
            // move, the baseline the action scores are compared with.
            nullScores[hCount] = searchVal(search, dom, -1);
            if (dom.isHeuristic()) {
                hNullScores[hCount] = heuristicVal(dom, -1);
            }
            
            // Best starts at -2 and worst at 2, so the first action scoring inside that range
            // replaces both.
            bestScores[hCount] = -2;
            hBestScores[hCount] = -2;
            worstScores[hCount] = 2;
            hWorstScores[hCount] = 2;
                
            int best = -1;
            for (int n = 0; n < numActions; n++) {
                String desc = dom.actionDescription(n);
                
                double score = searchVal(search, dom, n);
                // Strict comparison keeps the first of several equal best scores, and best holds
                // its index for the move actually played.
                if (score > bestScores[hCount]) {
                    bestScores[hCount] = score;
                    bestDescription[hCount] = desc;
                    best = n; // will apply this to the real game
                }
                if (score < worstScores[hCount]) {
                    worstScores[hCount] = score;
                    worstDescription[hCount] = desc;
                }
                
                if (dom.isHeuristic()) {
                    // The heuristic best and worst are recorded for the report only and do not
                    // choose the move that is played.
                    double hScore = heuristicVal(dom, n);
                    if (hScore > hBestScores[hCount]) {
                        hBestScores[hCount] = hScore;
                        hBestDescription[hCount] = desc;
                    }
                    if (hScore < hWorstScores[hCount]) {
                        hWorstScores[hCount] = hScore;
                        hWorstDescription[hCount] = desc;
                    }
                }
            }
            // Delta is how far the best action beats passing: null 0.2 and best 0.5 give 0.3, and
            // a negative delta means every action scored below the null move.
            deltas[hCount] = bestScores[hCount] - nullScores[hCount];
            if (dom.isHeuristic()) {
                hDeltas[hCount] = hBestScores[hCount] - hNullScores[hCount];
            }

            // apply the best action to progress the game
            dom.applyNthAction(best);
            listener.reportProgress(hCount);
        }
        
        // produce charts
        sb.append("<h2>Null scores</h2>");
        // Each histogram gets a fresh domain instance and only the first historyCount entries of
        // the arrays; move numbers label the null chart and best-action descriptions label the
        // others.
        File nullImgFile = saveHistogram("null", dw.newInstance(), dom.historyCount(), owner, moveNo, nullScores);
        // Only the file name goes into the img tag, so the image resolves only when the HTML is
        // viewed from the folder saveHistogram writes to.
        sb.append("<img src=\"").append(nullImgFile.getName()).append("\">");
        sb.append("<h2>Best search scores</h2>");
        File bestImgFile = saveHistogram("search", dw.newInstance(), dom.historyCount(), owner, bestDescription, bestScores);
        sb.append("<img src=\"").append(bestImgFile.getName()).append("\">");
        sb.append("<h2>Deltas (null-best)</h2>");
        File deltaImgFile = saveHistogram("delta", dw.newInstance(), dom.historyCount(), owner, bestDescription, deltas);
        sb.append("<img src=\"").append(deltaImgFile.getName()).append("\">");
        
        if (dom.isHeuristic()) {
            sb.append("<h2>Best heuristic scores</h2>");
            File hBestImgFile = saveHistogram("hsearch", dw.newInstance(), dom.historyCount(), owner, hBestDescription, hBestScores);
            sb.append("<img src=\"").append(hBestImgFile.getName()).append("\">");
            sb.append("<h2>Deltas (null-best heuristic)</h2>");
            File hDeltaImgFile = saveHistogram("hdelta", dw.newInstance(), dom.historyCount(), owner, hBestDescription, hDeltas);
            sb.append("<img src=\"").append(hDeltaImgFile.getName()).append("\">");
        }
        
        // raw data
        sb.append("<H1>Raw data</H1>");
        sb.append("<table>");
        sb.append("<tr><th>Move</th><th>Player</th><th>Null value</th><th>Best (search) action</th><th>Worst (search) action</th><th>Temperature</th>")
          .append(dom.isHeuristic() ? "<th>Best (heuristic) action</th><th>Worst (heuristic) action</th><th>Temperature</th>" : "")
          .append("</tr>");
        // One row per move played, with the heuristic cells added only for heuristic games so the
        // row matches the header.
        for (int n = 0; n < dom.historyCount(); n++) {
            sb.append("<tr><td>").append(n + 1).append("</td>")
              .append("<td>").append(ownerName[n]).append("</td>")
              .append("<td>").append(Definitions.twodp.format(nullScores[n])).append("</td>")
              .append("<td>").append(bestDescription[n]).append("(").append(Definitions.twodp.format(bestScores[n])).append(")").append("</td>")
              .append("<td>").append(worstDescription[n]).append("(").append(Definitions.twodp.format(worstScores[n])).append(")").append("</td>")
              .append("<td>").append(classify(nullScores[n], worstScores[n], bestScores[n])).append("</td>")
              .append(dom.isHeuristic() ? 
                        "<td>" + hBestDescription[n] + "(" + Definitions.twodp.format(hBestScores[n]) + ")" + "</td>"
                      + "<td>" + hWorstDescription[n] + "(" + Definitions.twodp.format(hWorstScores[n]) + ")" + "</td>" 
                      + "<td>" + classify(hNullScores[n], hWorstScores[n], hBestScores[n]) + "</td>" : "")
              .append("</tr>");
        }
        sb.append("</table>");
        sb.append("<dl>");
        sb.append("<dt>Null value</dt><dd>Value of position if player does nothing (probably not a legal move)</dd>");
        sb.append("<dt>Temperature</dt><dd>A hot position is where all moves lead to a better position for the active player; a cold position is where all moves make the situation worse.</dd>");
        sb.append("<dt>Search</dt><dd>Position as evaluated by either AB search or GUCT, as appropriate.</dd>");
        sb.append("<dt>heuristic</dt><dd>Position as evaluated by static heuristic function (not always available).</dd>");
        sb.append("</dl>");

        listener.endWork("");
        
        sb.append("</BODY></HTML>");
        listener.endWork("");
        return sb.toString();
    }
    
    /**
     * Hot when even the worst action beats the null move, cold when even the best falls below it,
     * otherwise temperate; null 0.1 with worst 0.3 is hot, null 0.1 with best -0.2 is cold, and
     * equality with the null score gives temperate.
     */
    private static String classify(double nullScore, double worst, double best) {
        if (worst > nullScore) {
            return "hot";
        }
        if (best < nullScore) {
            return "cold";
        }
        return "temperate";
    }
    
    /**
     * Copies the first length entries of each array so the chart covers only moves played, then
     * writes a 1200x300 PNG under analysis/temp/ in the application folder, creating the folder if
     * needed. The prefix and current time in the name separate the charts of one report and of
     * different runs.
     */
    private static final File saveHistogram(String prefix, Domain dom, int length, int[] owners, String[] labels, double[] scores) throws IOException {
        BufferedImage bi = Trajectory.trajectoryHistogram(1200, 300, dom, Arrays.copyOf(owners, length), Arrays.copyOf(labels, length), Arrays.copyOf(scores, length), null);
        String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        File folder = new File(base, "analysis/temp/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File imgFile = new File(folder, prefix + System.currentTimeMillis() + ".png");
        ImageIO.write(bi, "png", imgFile);
        return imgFile;
    }
    
    /**
     * Scores one option, a null move when move is negative or that action otherwise, from the side
     * of the player to move in dom; the owner is read from dom because the copy's owner may change
     * after the move.
     */
    private static final double searchVal(Search search, Game dom, int move) throws Exception {
        Game copy = dom.deepCopy();
        if (move < 0) {
            copy.nullMove();
        }
        else {
            copy.applyNthAction(move);
        }
        
        // A finished position is scored directly without running a search.
        if(copy.isTerminal()) {
            return copy.mcScore(dom.getOwner());
        }
        
        // The action the search picks is mapped back to its index to find that child of the root,
        // whose value stands for the whole position.
        String best = search.search(null, copy, null);
        int action = DomainUtils.actionIndex(copy, best);
        Node bestNode = search.rootNode().nthChild(action); 
        
        double value = 0.0;
        // A solved node gives its exact score for the mover; otherwise the mean value is negated
        // when it was kept for a different player.
        if (bestNode instanceof SolvingNode && ((SolvingNode)bestNode).isKnown()) {
            value = ((SolvingNode)bestNode).knownScore(dom.getOwner());
        }
        else {
            value = (bestNode.scoreOwner() == dom.getOwner()) ? bestNode.meanValue() : -bestNode.meanValue();
        }
        
        return value;
    }
    
    /**
     * Heuristic counterpart of searchVal with the same move convention and terminal handling, but
     * no search, so it costs one heuristic call.
     */
    private static final double heuristicVal(Game dom, int move) {
        Game copy = dom.deepCopy();
        if (move < 0) {
            copy.nullMove();
        }
        else {
            copy.applyNthAction(move);
        }
        
        if(copy.isTerminal()) {
            return copy.mcScore(dom.getOwner());
        }
        
        int[] scores = ((MinimaxGame)copy).calcHeuristics();
        // one score for each player
        // this is a minimax game, so what really matters is how good this position 
        // is for our player compared to everyone else
        int score = 2 * scores[dom.getOwner()];
        // Starting at index 1 leaves entry 0 out of the subtraction: with scores {0, 30, 10} and
        // owner 1 the result is 60 - 30 - 10 = 20.
        for (int who = 1; who < scores.length; who++) {
            score -= scores[who];
        }
        
        // convert this to a normalised score
        double mc = 0.0;
        // Log scaling against half of Integer.MAX_VALUE shrinks the difference: 20 gives
        // log10(20)/log10(1073741823), about 1.301/9.031 = 0.144; negatives mirror this and zero
        // stays 0.
        if (score > 0) {
            mc = Math.log10(score) / Math.log10(Integer.MAX_VALUE/2);
        }
        else if (score < 0) {
            mc = -Math.log10(-score) / Math.log10(Integer.MAX_VALUE/2);
        }
        return mc;
    }
}
