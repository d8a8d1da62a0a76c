/*
 * Runs round-robin matches between domain files and tracks each file's results and rating. test
 * plays every unordered pair in both seat orders until 60 games are done. Each game goes through
 * playOut, which builds both domains from one shared seed, plays them via Play.play, and records
 * the result and a zero-sum ELO update in the two Stats objects. After each pair, running win
 * rates go to the listener. At the end, test returns an HTML table with one Stats row per file,
 * lowest rating first.
 */
package aiai.analysis;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;
import aiai.core.statistics.HeinzStats;
import aiai.core.utility.random.FastRandom;

import java.util.Arrays;

import search.AlphaBeta;
import search.Search;
import search.WorkerListener;

/** Plays domain files against each other and reports ELO, results and win rate for each.
 */
public class Compare
{
    /**
     * Per-file tally: arrays are indexed FIRST (0) or SECOND (1) by the seat the file played, and
     * eloValue starts at 1450.
     */
    private static class Stats
    {
        public static final int FIRST = 0;
        public static final int SECOND = 1;

        final String name;

        int eloValue = 1450;

        int played = 0;
        final int[] won = new int[2];
        final int[] drew = new int[2];
        final int[] lost = new int[2];
        final int[] errors = new int[2];
        int ips;

        public Stats(String n)
        {
            name = n;
        }
        public void secondPlayerResult(float mcScore)
        {
            playerResult(SECOND, mcScore);
        }

        public void firstPlayerResult(float mcScore)
        {
            playerResult(FIRST, mcScore);
        }

        /**
         * Classifies a game by the sign of the score from this file's side: negative is a loss,
         * zero a draw, positive a win; played counts every call.
         */
        private void playerResult(int player, float mcScore)
        {
            played++;
            if (mcScore < 0)
            {
               lost[player]++;
            }
            else if (mcScore == 0)
            {
               drew[player]++;
            }
            else
            {
               won[player]++;
            }
        }

        /**
         * Writes one HTML table row; each count shows the total, then the first-seat/second-seat
         * split, e.g. "5 (3/2)".
         */
        public void report(StringBuilder sb)
        {
            sb.append("<tr>");
            sb.append("<th>").append(name).append("</th>");
            sb.append("<td>").append(eloValue).append("</td>");
            sb.append("<td>").append(won[0]+won[1]).append(" (").append(won[0]).append("/").append(won[1]).append(")</td>");
            sb.append("<td>").append(drew[0]+drew[1]).append(" (").append(drew[0]).append("/").append(drew[1]).append(")</td>");
            sb.append("<td>").append(lost[0]+lost[1]).append(" (").append(lost[0]).append("/").append(lost[1]).append(")</td>");
            sb.append("<td>").append(errors[0]+errors[1]).append(" (").append(errors[0]).append("/").append(errors[1]).append(")</td>");
            int firstPlayerGames = won[0]+drew[0]+lost[0];
            // Turns ips into a per-game figure over games played as first player; it is skipped
            // when that count is zero, which avoids integer division by zero.
            if (firstPlayerGames > 0) ips /= firstPlayerGames;
            sb.append("<td>").append(ips).append("</td>");
            HeinzStats hs = heinzStats();
            sb.append("<td>").append(Definitions.twodp.format(hs.w1)).append("\u00b1").append(Definitions.twodp.format(hs.range(ConfidenceIntervals.Z95))).append("</td>");
            sb.append("</tr>");
        }

        /**
         * The score rate counts a draw as half a win: 3 wins and 2 draws in 6 games give (3+1)/6 ≈
         * 0.67.
         */
        public HeinzStats heinzStats()
        {
            return new HeinzStats((won[0]+won[1]+drew[0]*0.5+drew[1]*0.5)/played, played);
        }
    }

    /**
     * Plays one game with dom1 in the first seat and returns dom1's mcScore for owner 1 as the
     * result.
     */
    private static float playGame(int randomMovesAtStart, Search s, Domain dom1, Domain dom2)
    {
        Play.play(s, randomMovesAtStart, dom1, dom2);
        return dom1.mcScore(1);
    }

    /**
     * A single play out between two players; both domains share the same random seed.
     * @param randomMovesAtStart -- number of random moves at the start
     * @param mglFile1 -- domain of the first dom file in the pair
     * @param mglFile2 -- domain of the second domain file
     * @param p1stats -- keeps track of first player stats
     * @param p2stats -- keeps track of the second player stats
     * @throws Exception -- file not found, cannot load, etc
     */
    private static void playOut(int randomMovesAtStart, Search s, String mglFile1, String mglFile2, Stats p1stats, Stats p2stats) throws Exception
    {
        // One seed serves both wrappers, so the two domains start from the same random state.
        long randomSeed = FastRandom.seed();

        // Board games use ELO ratings
       System.out.println(mglFile1+" vs "+mglFile2);

        DomainWrapper dw1 = DomainWrapper.defaultForTesting(mglFile1, randomSeed);
        Domain dom1 = dw1.domain();

        DomainWrapper dw2 = DomainWrapper.defaultForTesting(mglFile2, randomSeed);
        Domain dom2 = dw2.domain();
        System.out.println(dom1.name() +" vs "+dom2.name());

        float result = playGame(randomMovesAtStart, s, dom1, dom2);

        p1stats.firstPlayerResult(result);
        // The second file gets the negated result, since it sat in the other seat.
        p2stats.secondPlayerResult(-result);

        // The ELO change is added to one side and subtracted from the other, so the pair's total
        // rating stays constant.
        int delta = ELO.singleEloChange(p1stats.eloValue, p2stats.eloValue, result);
        p1stats.eloValue += delta;
        p2stats.eloValue -= delta;
    }

    /**
     * Computer - computer battle for numerous games, each pair playing both sides.
     * @param mglFile -- Domain files
     */
    public static String test(WorkerListener listener, boolean isUCT, String... mglFile) throws Exception
    {
        int gameCounter = 0;
        // The budget of 60 games is overall, not per pair.
        int numTrials = 60;

        Stats stats[] = new Stats[mglFile.length];
        for(int i = 0; i < mglFile.length; i++)
        {
            stats[i] = new Stats(mglFile[i]);
        }
        // UCT games use the vanilla search and start with no random moves; otherwise alpha-beta is
        // used and each game starts with 4 random moves.
        Search s = (isUCT) ?
                SearchUtils.getVanillaInstance(1.0) :
                SearchUtils.getInstance(AlphaBeta.class.getName(), -1, 1.0, null);
        int randomMovesAtStart = isUCT ? 0 : 4;

        listener.startWork(numTrials);

        // The outer loop repeats the round robin until the budget runs out, and each pair t2 < t1
        // plays twice with seats swapped. With 3 files, a round is 3 pairs × 2 = 6 games, so 10
        // rounds fill 60.
        while (gameCounter < numTrials)
        {
            for(int t1 = 0; t1 < mglFile.length && gameCounter < numTrials; t1++)
            {
                for(int t2 = 0; t2 < t1 && gameCounter < numTrials; t2++)
                {
                    playOut(randomMovesAtStart, s, mglFile[t1], mglFile[t2], stats[t1], stats[t2]);
                    gameCounter++;
                    listener.reportProgress(gameCounter);
                    playOut(randomMovesAtStart, s, mglFile[t2], mglFile[t1], stats[t2], stats[t1]);
                    gameCounter++;
                    listener.reportProgress(gameCounter);

                    // After each pair, every file's current win rate and its 95% range are
                    // reported, joined by " vs ".
                    StringBuilder current = new StringBuilder();
                    for(int i = 0; i < mglFile.length; i++)
                    {
                        if (i > 0) current.append(" vs ");
                        HeinzStats hs = stats[i].heinzStats();
                        current.append(Definitions.twodp.format(hs.w1)+"\u00b1"+Definitions.twodp.format(hs.range(ConfidenceIntervals.Z95)));
                    }
                    listener.reportProgress(current.toString());
                }
            }
        }

        StringBuilder sb = new StringBuilder(1000);
        sb.append("<HTML><BODY>");
        sb.append("<H1>");
        for(int i = 0; i < mglFile.length; i++)
        {
            if (i > 0) sb.append(" vs ");
            sb.append(mglFile[i]);
        }
        sb.append("</H1>");
        sb.append("<TABLE>");
        sb.append("<TH>Name</TH>").append("<TH>ELO</TH>").append("<TH>Wins</TH>").append("<TH>Draws</TH>")
          .append("<TH>Losses</TH>").append("<TH>Errors</TH>").append("<TH>Its/Sec</TH>").append("<TH>Win Rate</TH>");

        // Sorted ascending, so the row with the lowest ELO comes first.
        Arrays.sort(stats, (a, b)-> a.eloValue - b.eloValue);
        for(Stats st : stats)
        {
            st.report(sb);
        }
        sb.append("</TABLE>");
        sb.append("<P>").append("Starting ELO is 1450. Num (Num/Num) represents: Total (As 1st player / As 2nd player)").append("</P>");
        sb.append("</BODY></HTML>");

        listener.endWork("Search complete");

        return sb.toString();
    }
}
