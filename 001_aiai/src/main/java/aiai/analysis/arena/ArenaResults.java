package aiai.analysis.arena;

import aiai.analysis.Play;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the accumulated results of the arena games.
 */
public class ArenaResults {
    /**
     * These are the indices into cumGameLengths, giving the outcome from the first player's view.
     */
    private final static int WIN_IDX = 2;
    private final static int DRAW_IDX= 1;
    private final static int LOSS_IDX= 0;

    /**
     * All the results for one team, all trials.
     */
    final Snapshot[][] results;
    /**
     * Number of matches played so far per team
     */
    final int[] pcounts;
    /**
     * Cumulative results per team (win=2, draw = 1, loss = 0)
     */
    final int[] ptotals;

    final int[] cumDepths;
    final int[] cumIts;
    final double[] cumTimes;
    final int[] cumCount;
    final int[] cumGameLengths;
    final Snapshot[] snapshots;
    int fpbCount;
    int fpb;
    int draws;
    int errors;
    int cumLength;
    private int[][] winsByTeamAndPos;
    private int[][] drawsByTeamAndPos;
    private int[][] lossesByTeamAndPos;
    private Map<String, DrawDetails> drawDetails;

    /**
     * Number and total length of the drawn games ending in one final state.
     */
    class DrawDetails {
        int count;
        int totalLength;
    }

    public ArenaResults(int numTeams,int numTrials) {
        // Each team keeps at most numTrials snapshots, and later matches are scored but not
        // stored.
        this.results = new Snapshot[numTeams][numTrials];
        this.snapshots = new Snapshot[numTeams];
        this.pcounts = new int[numTeams];
        this.ptotals = new int[numTeams];
        this.cumDepths = new int[numTeams];
        this.cumIts = new int[numTeams];
        this.cumTimes = new double[numTeams];
        this.cumCount = new int[numTeams];
        this.winsByTeamAndPos = new int[numTeams][numTeams];
        this.drawsByTeamAndPos = new int[numTeams][numTeams];
        this.lossesByTeamAndPos = new int[numTeams][numTeams];
        this.cumGameLengths = new int[3];
        this.drawDetails = new HashMap<String, DrawDetails>();
    }

    /**
     * Add the results from a match.
     * @param result the outcome
     * @param teamPlayingFirst teamIdx playing first.
     */
    synchronized void addResult(Domain dom, int result, int teamPlayingFirst,int  teamPlayingSecond,int length) {
        // Result 0 is a draw and 1 is a first-player win. Every other value, negative ones
        // included, counts as a first-player loss, and nothing is recorded in errors.
        switch (result) {
            case 0: // draw
                ptotals[teamPlayingFirst]++;
                ptotals[teamPlayingSecond] += 1;
                // teamPlayingFirst draws when going first, teamPlayingSecond draws when going second
                drawsByTeamAndPos[teamPlayingFirst][0] += 1;
                drawsByTeamAndPos[teamPlayingSecond][1] += 1;
                cumGameLengths[DRAW_IDX] += length; // cum as summation
                {
                    // Record each drawed-position
                    String finalState = dom.stateDescription();
                    DrawDetails details = drawDetails.get(finalState);
                    if (details==null) {
                        details = new DrawDetails();
                    }
                    details.count += 1;
                    details.totalLength += length;
                    // The entry is put back even when it already exists, so both the new and
                    // existing cases share one path.
                    drawDetails.put(finalState,details);
                }
                // draws and fpb count games from the first player's point of view, so they feed
                // mean() and summary().
                draws++;
                break;
            case 1:{ // win for teamFirst
                ptotals[teamPlayingFirst] += 2;
                winsByTeamAndPos[teamPlayingFirst][0] += 1;
                lossesByTeamAndPos[teamPlayingSecond][1] += 1;
                cumGameLengths[WIN_IDX] += length;
                fpb++;
                break;
            }
            default: // loss for teamFirst
                ptotals[teamPlayingSecond] += 2;
                lossesByTeamAndPos[teamPlayingFirst][0] += 1;
                winsByTeamAndPos[teamPlayingSecond][1] += 1;
                cumGameLengths[LOSS_IDX] += length;
                break;
        }
        fpbCount++;
        if (pcounts[teamPlayingFirst] < results[teamPlayingFirst].length) {
            // The snapshot records the match number (1-based) and the team's running points, taken
            // after this match's points are added. Once the team has numTrials snapshots, further
            // matches still update ptotals but add no snapshot, so snapshots[] stays at the last
            // stored trial.
            Snapshot s = new Snapshot(pcounts[teamPlayingFirst] + 1, ptotals[teamPlayingFirst]);
            results[teamPlayingFirst][pcounts[teamPlayingFirst]] = s;
            snapshots[teamPlayingFirst] = s;
            pcounts[teamPlayingFirst]++;
        }
        if (pcounts[teamPlayingSecond] < results[teamPlayingSecond].length) {
            Snapshot s = new Snapshot(pcounts[teamPlayingSecond] + 1, ptotals[teamPlayingSecond]);
            results[teamPlayingSecond][pcounts[teamPlayingSecond]] = s;
            snapshots[teamPlayingSecond] = s;
            pcounts[teamPlayingSecond]++;
        }
    }

    /**
     * Add knowledge from the play statistitics.
     * @param stats stats of the latest match
     * @param teamPlayingFirst first to play
     * @param teamPlayingSecond second to play
     */
    public synchronized void logStats (Play.PlayStats stats,int teamPlayingFirst, int teamPlayingSecond) {
        cumDepths[teamPlayingFirst] += stats.getMedianDepth(0);
        cumIts[teamPlayingFirst] += stats.sumIts[0];
        cumTimes[teamPlayingFirst] += stats.sumSecs[0];
        cumDepths[teamPlayingSecond] += stats.getMedianDepth(1);
        cumIts[teamPlayingSecond] += stats.sumIts[1];
        cumTimes[teamPlayingSecond] += stats.sumSecs[1];
        // Moves are split between the two sides, with the first player taking the odd move. For
        // example, a length of 7 gives 3 to the second team and 4 to the first.
        cumCount[teamPlayingSecond] += Math.max(0,stats.gameLength/2); // hack - assume equal game lengths
        cumCount[teamPlayingFirst] += Math.max(0,stats.gameLength-stats.gameLength/2); // hack - assume equal game lengths
        cumLength += stats.gameLength;
    }

    /**
     * @return the expected first player score0/1.
     */
    public double mean() { return (( double ) ( (2*fpb+draws))) / (( double ) ( (2*fpbCount) )); }

    /**
     * @return a summary displaying mean outcome and confidence interval.
     * Format is 1st player w=<nn>, d=<nn>, l=<nn> win%: <mean>+/-<range>, game length
     * w/d/l[, errors <nn>%] after <nn> games.
     */
    public String summary (ConfidenceIntervals confidence) {
        BayesianStats bs = new BayesianStats(mean(),this.fpbCount);            
        // Losses are derived rather than counted, so they assume every addResult call fell into
        // exactly one of the three cases.
        int fpLosses = fpbCount-draws-fpb;
        // "--" is shown for an outcome with no games, which avoids dividing by zero.
        String fpWinLen = fpb<=0? "--" : Definitions.twodp.format(((double)cumGameLengths[WIN_IDX])/ fpb);
        String fpDrawLen = draws<=0 ? "--" : Definitions.twodp.format(((double)cumGameLengths[DRAW_IDX])/(double)draws);
        String fpLossLen = fpLosses<=0 ? "--" : Definitions.twodp.format((double)cumGameLengths[LOSS_IDX]/(double)fpLosses);
        return "1st player w="+fpb+", d="+draws+", l="+fpLosses+" win%: "+Definitions.twodp.format(100*bs.w1)+"+/-"+Definitions.twodp.format(100*bs.range(confidence))+", game length "+fpWinLen+"/"+fpDrawLen+"/"+fpLossLen+(errors>0 ? ", errors "+Definitions.twodp.format(errors*100.0/fpbCount)+"%" : "")+" after "+fpbCount+" games";
    }

    /**
     * Print summary
     */
    public void drawSummary() {
        for (Map.Entry<String,DrawDetails> entry:drawDetails.entrySet()) {
            // Each entry has count at least 1 because entries are only created when a draw is
            // recorded, so this division is never by zero. It is integer division and truncates
            // the mean.
            System.out.println(entry.getKey()+": count="+entry.getValue().count+", mean game length="+(entry.getValue().totalLength/entry.getValue().count));
        }
    }

    /**
     * @return an overall summary for a team.
     */
    public String teamSummary(ConfidenceIntervals confidence,int teamIdx,int dummy) {

        Snapshot last = snapshots[teamIdx];
        if (last==null) return "";                
        // dummy may be 0, which gives the team's plain score.
        int ct = last.count+dummy; // add dummy entries to better account for the uncertainty
        // Each dummy match is scored as one point out of two, pulling the mean towards 0.5. For
        // example, total=14 over count=10 with dummy=2 gives 16/24 = 0.667 rather than 14/20 =
        // 0.7.
        double mean = (last.total+dummy)/((double)(2*ct));
        BayesianStats bs = new BayesianStats(mean,ct);
        if (cumCount[teamIdx]>0) {
            String summ12 = "1st("+winsByTeamAndPos[teamIdx][0]+"/"+drawsByTeamAndPos[teamIdx][0]+"/"+lossesByTeamAndPos[teamIdx][0]+") "+
                    "2nd("+winsByTeamAndPos[teamIdx][1]+"/"+drawsByTeamAndPos[teamIdx][1]+"/"+lossesByTeamAndPos[teamIdx][1]+")";
            // The positional breakdown is shown only once logStats has credited this team with
            // moves.
            if (cumDepths[teamIdx]>0)
                return " = "+Definitions.twodp.format(bs.w1)+"+/-"+Definitions.twodp.format(bs.range(confidence))
                    + " ("+Definitions.twodp.format(cumDepths[teamIdx]/(double)pcounts[teamIdx])+"d "+Definitions.twodp.format(cumTimes[teamIdx]/(double)cumCount[teamIdx])+"s) "+summ12;
            else    return " = "+Definitions.twodp.format(bs.w1)+"+/-"+Definitions.twodp.format(bs.range(confidence))
                    + " ("+cumIts[teamIdx]/cumCount[teamIdx]+"i "+((int)(cumIts[teamIdx]/cumTimes[teamIdx]))+"i/s) "+summ12;
        }
        else                         return " = "+Definitions.twodp.format(bs.w1)+"+/-"+Definitions.twodp.format(bs.range(confidence));
    }
}
