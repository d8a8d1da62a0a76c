/*
 * Runs a round-robin tournament between the search algorithms enabled in a settings map and
 * returns an HTML report ranking them. allPlayAllAis builds one Search instance per enabled class
 * and repeatedly calls playMatch, which plays two games per pairing through playGame. Every game's
 * outcome and statistics go into one shared RStats object, indexed by each search's position in
 * the class list. Once all passes finish, the RStats report methods append their sections to a
 * single StringBuilder in a fixed order to produce the page.
 */
package aiai.analysis;

import static aiai.core.Definitions.nodp;
import static aiai.core.Definitions.twodp;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import search.Search;
import search.WorkerListener;
import search.test.Copy;
import search.test.Mirror;
import search.test.Random;
import search.test.ReflectX;
import search.test.ReflectY;

/**
 * ELO ratings for a quick evaluation of a selection of search algorithms.
 *
 */
public class AiRankings
{

    /**
     * One row of the ELO table; index points back into the RStats arrays, so the per-search
     * counters can be looked up after the rows are sorted by rating.
     */
    public static class SearchElo
    {
        final String name;
        final int    ELO;
        final int    index;

        public SearchElo(String name, int ELO, int index)
        {
            this.name = name;
            this.ELO = ELO;
            this.index = index;
        }
    }

    /**
     * One row of a score-based table: a rating between 0 and 1 and its confidence range, both
     * shown multiplied by 100. index points back into the RStats arrays.
     */
    public static class SearchBayes
    {
        final String name;
        final double rating;
        final double ci;
        final int    index;

        public SearchBayes(String name, double rating, double ci, int index)
        {
            this.name = name;
            this.rating = rating;
            this.ci = ci;
            this.index = index;
        }
    }


    /**
     * Accumulates tournament results. Every array has one slot per search, in the same order as
     * the class list and instance list passed to the report methods, so that order must not change
     * between play and reporting.
     */
    private final static class RStats
    {
        /**
         * Current ELO of each search, adjusted after every two-game match in playMatch.
         */
        final int   ELOs[];
        int         totalPlayed = 0;
        int         catsGames = 0;
        int         startPlayerwins = 0;
        int         draws = 0;
        int         errors = 0;
        int[]       errorBySearch;
        int         gameLength = 0;
        int         actionsPerTurn = 0;

        /**
         * Totals over all games, whichever side moved first; the *First arrays below count only
         * games where that search moved first.
         */
        int[]       aiWins;
        int[]       aiDraws;
        int[]       aiLosses;

        int[]       aiWinsFirst;
        int[]       aiDrawsFirst;
        int[]       aiLossesFirst;

        /**
         * Sum of per-game game-tree complexity estimates, averaged in reportGameSummary and
         * printed as a power of ten.
         */
        double cumStateSpace = 0;
        int    stateSpaceSampleCount = 0;

        /**
         * Per-search sums used for the its/s column. A game adds to them only when it reports a
         * positive iteration count for that side.
         */
        final int    sampleCount[];
        final int    iterationSum[];
        final double secondsSum[];

        /**
         * matrix[i][j] holds the points i scored against j: 1 per win and 0.5 per draw. So
         * matrix[i][j]+matrix[j][i] is the number of logged games between the two.
         */
        final int    gamesPlayed[];
        final double matrix[][];

        public RStats(int noEntries)
        {
            this.errorBySearch = new int[noEntries];

            this.aiWins = new int[noEntries];;
            this.aiDraws = new int[noEntries];;
            this.aiLosses = new int[noEntries];;
    
            this.aiWinsFirst = new int[noEntries];;
            this.aiDrawsFirst = new int[noEntries];;
            this.aiLossesFirst = new int[noEntries];;

            this.ELOs = new int[noEntries];
            // Every search starts at 1450 ELO.
            for (int p = 0; p < ELOs.length; p++) ELOs[p] = 1450;
    
            this.sampleCount = new int[noEntries];
            this.iterationSum = new int[noEntries];
            this.secondsSum = new double[noEntries];
    
            this.gamesPlayed = new int[noEntries];
            this.matrix = new double[noEntries][noEntries];
        }

        /**
         * The winner moved first in this game, so it also counts as a first-player win.
         */
        public void logWinFirst(int winner, int loser)
        {
            startPlayerwins++;
            aiWins[winner]++;
            aiLosses[loser]++;

            aiWinsFirst[winner]++;

            matrix[winner][loser] += 1;
        }

        /**
         * p1 is the first mover, so only its first-player draw count rises. Each side gets half a
         * point in the matrix.
         */
        public void logDraw(int p1, int p2)
        {
            draws++;
            aiDraws[p1]++;
            aiDraws[p2]++;

            aiDrawsFirst[p1]++;

            matrix[p1][p2] += 0.5;
            matrix[p2][p1] += 0.5;
        }

        /**
         * The first mover lost, so startPlayerwins is left unchanged. Only the loser's
         * first-player loss count rises.
         */
        public void logLossFirst(int loser, int winner)
        {
            aiWins[winner]++;
            aiLosses[loser]++;

            aiLossesFirst[loser]++;

            matrix[winner][loser] += 1;
        }


        /**
         * Index 0 of the per-game arrays belongs to p1, the side that moved first, and index 1 to
         * p2. A domain error counts once overall, while each search's error is charged to that
         * search alone.
         */
        public void logStats(Play.PlayStats stats,int p1, int p2)
        {
            gameLength += stats.gameLength;
            actionsPerTurn += stats.actionCount;
            cumStateSpace += stats.gameTreeComplexityEstimate;
            ++stateSpaceSampleCount;
        
            if ( stats.move3its[0] > 0 )
            {
                sampleCount[p1] += 1;
                iterationSum[p1] += stats.move3its[0];
                secondsSum[p1] += stats.move3secs[0];
            }
            if ( stats.move3its[1] > 0 )
            {
                sampleCount[p2] += 1;
                iterationSum[p2] += stats.move3its[1];
                secondsSum[p2] += stats.move3secs[1];
            }

            if ( stats.domFatalError ) errors++;
            if ( stats.aiFatalError[0] ) errorBySearch[p1] += 1;
            if ( stats.aiFatalError[1] ) errorBySearch[p2] += 1;
        }

        /**
         * Sorts by ELO from highest to lowest and writes one row per search. its/s is total
         * iterations divided by total seconds over the sampled games, and dashes appear when no
         * seconds were recorded.
         */
        public final void reportELO(StringBuilder sb, List<Class<? extends Search>> searchClasses)
        {
            
            SearchElo searchStats[] = new SearchElo[ELOs.length];
            for(int i=0; i<ELOs.length; ++i)
            {
                searchStats[i] = new SearchElo(searchClasses.get(i).getSimpleName(), ELOs[i], i);
            }
            Arrays.sort(searchStats, (e1, e2) -> e2.ELO - e1.ELO);
            sb.append("<H1>Searches rated by ELO follow</H1>");
            sb.append("<TABLE>");
            sb.append("<TR><TH>ELO</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
            for(SearchElo s : searchStats)
            {
                sb.append("<TR>");
                sb.append("<TD>").append(s.ELO).append("</TD>");
                sb.append("<TD>").append(s.name).append("</TD>");
                sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
                if ( secondsSum[s.index] > 0 )
                {
                    sb.append("<TD>").append(nodp.format(iterationSum[s.index]/secondsSum[s.index])).append("</TD>");
                }
                else
                {
                    sb.append("<TD>------</TD>");
                }
                sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
                sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
                sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
                sb.append("</TR>");
            }
            sb.append("</TABLE><HR/>");
        }

        // filters out entries by certain bad test searches.
        private static final boolean isReliable(int i, List<Search> searches)
        {
            if ( searches.get(i) instanceof Mirror ) return false;
            if ( searches.get(i) instanceof Random ) return false;
            return true;
        }

        /**
         * Rates each reliable search only on its games against other reliable searches. For
         * example, 3 wins, 2 draws and 1 loss give a row sum of 4 and a column sum of 2. That
         * makes n=6 and a fraction of 4/6. A search with no such games gets no row.
         */
        public final void reportBayesFiltered(StringBuilder sb, List<Class<? extends Search>> searchClasses, List<Search> searches)
        {
            List<SearchBayes> searchStats = new ArrayList<SearchBayes>();
            for(int i=0; i<searchClasses.size(); ++i)
            {
                if ( ! isReliable(i, searches) ) continue;

                double n = 0.0;
                double score = 0.0;
                for(int j=0; j<searchClasses.size(); ++j)
                {
                    if ( ! isReliable(j, searches) ) continue;
                    if ( i == j ) continue;

                    n += matrix[i][j];
                    n += matrix[j][i];

                    score += matrix[i][j];
                }

                // The game count is rounded back to an int for BayesianStats; half-point draws
                // always come in pairs, so n is a whole number.
                int count = (int) Math.round(n);
                if ( count > 0 )
                {
                    BayesianStats hs = new BayesianStats(score / n, count);
                    searchStats.add
                        ( new SearchBayes
                            ( searchClasses.get(i).getSimpleName()
                            , hs.w1
                            , hs.range(ConfidenceIntervals.Z95)
                            , i
                            )
                        );
                }
            }
            searchStats.sort((e1, e2) -> Double.compare(e2.rating, e1.rating));
            sb.append("<H1>Filtered Search ranks (ignores Random, Mirrors)</H1>");
            sb.append("<TABLE>");
            sb.append("<TR><TH>Rating</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
            for(SearchBayes s : searchStats)
            {
                sb.append("<TR>");
                sb.append("<TD>").append(twodp.format(100.0*s.rating)).append("\u00B1").append(twodp.format(100.0*s.ci)).append("</TD>");
                sb.append("<TD>").append(s.name).append("</TD>");
                sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
                if ( secondsSum[s.index] > 0 )
                {
                    sb.append("<TD>").append(nodp.format(iterationSum[s.index]/secondsSum[s.index])).append("</TD>");
                }
                else
                {
                    sb.append("<TD>------</TD>");
                }
                sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
                sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
                sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
                sb.append("</TR>");
            }
            sb.append("</TABLE><HR/>");
        }

        /**
         * Rates each search by its score fraction over all its games. Wins count 1 and draws 0.5,
         * so 5 wins, 2 draws and 3 losses give (5+1)/10 = 0.6. Rows are sorted by that rating from
         * highest to lowest.
         */
        public final void reportBayes(StringBuilder sb, List<Class<? extends Search>> searchClasses)
        {
            SearchBayes searchStats[] = new SearchBayes[ELOs.length];
            for(int i=0; i<ELOs.length; ++i)
            {
                int n = aiWins[i]+aiDraws[i]+aiLosses[i];
                double score = (aiWins[i] + aiDraws[i]/2.0) / n;
                BayesianStats hs = new BayesianStats(score, n);
                searchStats[i] = new SearchBayes
                    (searchClasses.get(i).getSimpleName(), hs.w1, hs.range(ConfidenceIntervals.Z95), i);
            }
            // The comparator takes the sign of the rating difference, so small differences still
            // order correctly instead of truncating to zero.
            Arrays.sort(searchStats, (e1, e2) -> (int)Math.signum(e2.rating - e1.rating));
            sb.append("<H1>Searches rated by Score follow</H1>");
            sb.append("<TABLE>");
            sb.append("<TR><TH>Win%</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
            for(SearchBayes s : searchStats)
            {
                sb.append("<TR>");
                sb.append("<TD>").append(twodp.format(s.rating*100.0)).append("\u00B1").append(twodp.format(100.0*s.ci)).append("</TD>");
                sb.append("<TD>").append(s.name).append("</TD>");
                sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
                if ( secondsSum[s.index] > 0 )
                {
                    sb.append("<TD>").append(nodp.format(iterationSum[s.index]/secondsSum[s.index])).append("</TD>");
                }
                else
                {
                    sb.append("<TD>------</TD>");
                }
                sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
                sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
                sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
                sb.append("</TR>");
            }
            sb.append("</TABLE><HR/>");
        }

        /**
         * catsGames counts two-game matches whose two first-player results were equal, while
         * totalPlayed counts individual games.
         */
        public final void reportSummary(StringBuilder sb)
        {
            sb.append("<H1>Test summary</H1>");
            sb.append("<P>").append(totalPlayed).append(" games played.</P>");
            sb.append("<P>").append(catsGames).append(" matches tied.</P>");
            sb.append("<P>").append(errors).append(" matches abandoned due to errors.</P>");
            sb.append("<HR/>");
        }

        public final void reportGameSummary(StringBuilder sb)
        {
            sb.append("<H1>Game summary</H1>");
            if ( totalPlayed > 0 )
            {
                // The percentage is computed in integer arithmetic before formatting, so it is a
                // whole number: 7 first-player wins out of 9 games gives 77.
                sb.append("<P>").append(startPlayerwins).append(" (").append(twodp.format(100*(startPlayerwins)/totalPlayed))
                    .append("%) wins by the first player.</P>");
                sb.append("<P>").append(draws).append(" (").append(twodp.format(100*(draws)/totalPlayed))
                    .append("%) draws.</P>");
                sb.append("<P>").append("Mean game length ").append(twodp.format(((double)gameLength)/totalPlayed))
                    .append(" moves.</P>");
                // This divides total actions by total game length, not by games, so it gives a
                // per-move mean.
                sb.append("<P>").append("Mean actions/turn ").append(twodp.format(((double)actionsPerTurn)/gameLength))
                    .append(" actions.</P>");
            }
            if ( stateSpaceSampleCount > 0 )
            {
                sb.append("<P>State space estimate 10^")
                    .append(twodp.format(cumStateSpace/stateSpaceSampleCount)).append(".</P>");
            }
            sb.append("<HR/>");
        }

        /**
         * Cell (i,j) is row search i's points against column search j. The diagonal is blank
         * because a search never plays itself.
         */
        public final void reportMatrix(StringBuilder sb, List<Class<? extends Search>> searchClasses)
        {
            sb.append("<H1>Matrix</H1>");
            sb.append("<TABLE>");
            sb.append("<TR><TH></TH>");
            for(int i=0; i<ELOs.length; ++i)
            {
                sb.append("<TH>").append(searchClasses.get(i).getSimpleName()).append("</TH>");
            }
            sb.append("</TR>");
            for(int i=0; i<ELOs.length; ++i)
            {
                sb.append("<TR><TH>").append(searchClasses.get(i).getSimpleName()).append("</TH>");
                for(int j=0; j<ELOs.length; ++j)
                {
                    if ( i == j ) sb.append("<TD>&nbsp;</TD>");
                    else sb.append("<TD>").append(matrix[i][j]).append("</TD>");
                }
                sb.append("</TR>");
            }
            sb.append("</TABLE><HR/>");
        }

        /**
         * Player-2 figures are derived as totals minus first-player figures. For example, 5 wins
         * with 3 as player 1 leaves 2 wins as player 2.
         */
        private static final void reportMirrorRow
            (StringBuilder sb, String type, int wins, int draws, int losses, int p1wins, int p1draws, int p1losses)
        {
            sb.append("<TR>");
            sb.append("<TH>").append(type).append("</TH>");
            sb.append("<TH>As player 1</TH>");
            sb.append("<TD>").append(p1wins).append("</TD>");
            sb.append("<TD>").append(p1draws).append("</TD>");
            sb.append("<TD>").append(p1losses).append("</TD>");
            sb.append("</TR>");
            sb.append("<TR>");
            sb.append("<TH>").append(type).append("</TH>");
            sb.append("<TH>As player 2</TH>");
            sb.append("<TD>").append(wins - p1wins).append("</TD>");
            sb.append("<TD>").append(draws - p1draws).append("</TD>");
            sb.append("<TD>").append(losses - p1losses).append("</TD>");
            sb.append("</TR>");
        }

        /**
         * Warns when every logged game on one side ended with a single outcome that is a win or a
         * draw. For example, 4 first-player wins with no draws or losses triggers the player-1
         * forced-win warning. A side with no games triggers nothing.
         */
        private static final void reportMirrorProblem
            (StringBuilder sb, String type, int wins, int draws, int losses, int p1wins, int p1draws, int p1losses)
        {
            if ( p1wins > 0 && p1draws == 0 && p1losses == 0 )
            {
                sb.append("<P><SPAN style=\"color:red\">Warning: player 1 may be able to force a win with a mirroring strategy (")
                    .append(type).append(")</SPAN></P>");
            }
            if ( p1wins == 0 && p1draws > 0 && p1losses == 0 )
            {
                sb.append("<P><SPAN style=\"color:red\">Warning: player 1 may be able to force a draw with a mirroring strategy (")
                    .append(type).append(")</SPAN></P>");
            }
            if ( wins - p1wins > 0 && draws - p1draws == 0 && losses - p1losses == 0 )
            {
                sb.append("<P><SPAN style=\"color:red\">Warning: player 2 may be able to force a win with a mirroring strategy (")
                    .append(type).append(")</SPAN></P>");
            }
            if ( wins - p1wins == 0 && draws - p1draws > 0 && losses - p1losses == 0 )
            {
                sb.append("<P><SPAN style=\"color:red\">Warning: player 2 may be able to force a draw with a mirroring strategy (")
                    .append(type).append(")</SPAN></P>");
            }
        }

        /**
         * Finds the test searches by runtime type and checks them in the order ReflectX, ReflectY,
         * Copy, Mirror, so a search matching an earlier check is never tested against a later one.
         * If two searches share a type, the later index is kept. Types not present give no rows.
         */
        public final void reportMirroring(StringBuilder sb, List<Search> searches)
        {
            int iM = -1;   // mirror
            int iRX = -1; // reflect around x axis
            int iRY = -1; // reflect around y axis
            int iC = -1;  // copy
    
            for(int i=0; i<searches.size(); ++i)
            {
                if      ( searches.get(i) instanceof ReflectX )  iRX = i;
                else if ( searches.get(i) instanceof ReflectY )  iRY = i;
                else if ( searches.get(i) instanceof Copy )      iC = i;
                else if ( searches.get(i) instanceof Mirror )    iM = i;
            }

            sb.append("<H1>Mirroring</H1>");
            sb.append("<TABLE>");
            if ( iM >= 0 )
            {
                reportMirrorRow
                    (sb, "Mirror", aiWins[iM], aiDraws[iM], aiLosses[iM], aiWinsFirst[iM], aiDrawsFirst[iM], aiLossesFirst[iM]);
            }
            if ( iRX >= 0 )
            {
                reportMirrorRow
                    (sb, "X-axis", aiWins[iRX], aiDraws[iRX], aiLosses[iRX], aiWinsFirst[iRX], aiDrawsFirst[iRX], aiLossesFirst[iRX]);
            }
            if ( iRY >= 0 )
            {
                reportMirrorRow
                    (sb, "Y-axis", aiWins[iRY], aiDraws[iRY], aiLosses[iRY], aiWinsFirst[iRY], aiDrawsFirst[iRY], aiLossesFirst[iRY]);
            }
            if ( iC >= 0 )
            {
                reportMirrorRow
                    (sb, "Copy", aiWins[iC], aiDraws[iC], aiLosses[iC], aiWinsFirst[iC], aiDrawsFirst[iC], aiLossesFirst[iC]);
            }
            sb.append("</TABLE>");

            // warn where a mirroring strategy seems to force a result for either player.
            if ( iM >= 0 )
            {
                reportMirrorProblem(sb, "half-turn", aiWins[iM], aiDraws[iM], aiLosses[iM], aiWinsFirst[iM], aiDrawsFirst[iM], aiLossesFirst[iM]);
            }
            if ( iRX >= 0 )
            {
                reportMirrorProblem(sb, "u-d reflection", aiWins[iRX], aiDraws[iRX], aiLosses[iRX], aiWinsFirst[iRX], aiDrawsFirst[iRX], aiLossesFirst[iRX]);
            }
            if ( iRY >= 0 )
            {
                reportMirrorProblem(sb, "l-r reflection", aiWins[iRY], aiDraws[iRY], aiLosses[iRY], aiWinsFirst[iRY], aiDrawsFirst[iRY], aiLossesFirst[iRY]);
            }
            if ( iC >= 0 )
            {
                reportMirrorProblem(sb, "copy", aiWins[iC], aiDraws[iC], aiLosses[iC], aiWinsFirst[iC], aiDrawsFirst[iC], aiLossesFirst[iC]);
            }
            sb.append("<HR/>");
        }
    }


    /**
     * The side whose score mcScore reports; playGame reads it as the first mover's result.
     */
    private static final int WHITE = 1;



    // Have player 1 play against player 2.
    private static float playGame
        ( DomainWrapper dw
        , Domain domain
        , int randomMovesAtStart
        , List<Class<? extends Search>> searches
        , List<Search> aiArray
        , int p1
        , int p2
        , RStats rs
        )
    {
        Domain domCopy = domain.deepCopy();

        System.out.println(searches.get(p1).getSimpleName() + " vs " + searches.get(p2).getSimpleName());

        Play.PlayStats stats = Play.play(randomMovesAtStart, domCopy, aiArray.get(p1), aiArray.get(p2));

        rs.logStats(stats, p1, p2);

        float result;
        // Error handling comes before the domain score. If both searches fail, or the domain
        // fails, the game is a draw. If only one search fails, its opponent is credited with the
        // win.
        if ( stats.domFatalError || stats.aiFatalError[0] && stats.aiFatalError[1] ) result = 0;
        else if ( stats.aiFatalError[0] ) result = -1;
        else if ( stats.aiFatalError[1] ) result = 1;
        else result = domCopy.mcScore(WHITE);

        // Only exact scores of 1, 0 and -1 are logged as wins, draws or losses, but totalPlayed
        // counts every game.
        if ( result == 1 ) rs.logWinFirst(p1, p2);
        else if ( result == 0 ) rs.logDraw(p1, p2);
        else if ( result == -1 ) rs.logLossFirst(p1, p2);

        ++rs.totalPlayed;

        return result;
    }

    // Play two games between p1 and p2, each moving first once, and update their ELOs.
    private static void playMatch
        ( DomainWrapper dw
        , Domain domain
        , int randomMovesAtStart
        , List<Class<? extends Search>> searches
        , List<Search> aiArray
        , int p1
        , int p2
        , RStats rs
        )
    {
        float result  = playGame(dw, domain, randomMovesAtStart, searches, aiArray, p1, p2, rs);
        float result2 = playGame(dw, domain, randomMovesAtStart, searches, aiArray, p2, p1, rs);

        rs.gamesPlayed[p1] += 2;
        rs.gamesPlayed[p2] += 2;

        // the same first-player result in both games means the match is tied
        if ( result == result2 )
        {
            rs.catsGames++;
        }

        // The same delta is added to p1 and subtracted from p2. Each rating is then clamped at a
        // floor of 1015, so the two ratings' sum is not kept once the floor applies.
        int delta = ELO.doubleEloChange(rs.ELOs[p1], rs.ELOs[p2], result-result2);
        rs.ELOs[p1] += delta;
        if ( rs.ELOs[p1] < 1015 ) rs.ELOs[p1] = 1015;
        rs.ELOs[p2] -= delta;
        if ( rs.ELOs[p2] < 1015 ) rs.ELOs[p2] = 1015;
    }

    /**
     * The settings map must hold maxSearchSecs as a Double and maxIterations, NumberOfRounds and
     * randomMovesAtStart as Integers. A missing key fails on unboxing, and a wrong type fails on
     * the cast. The listener is told the game total up front, gets progress after each match and
     * gets endWork after the report is built.
     */
    public static String allPlayAllAis
        ( DomainWrapper wrapper
        , WorkerListener listener
        , Map<String,Object> mgl
        ) throws Exception
    {
        final double thinkTime = (Double) mgl.get("maxSearchSecs");
        final int numIterations = (Integer) mgl.get("maxIterations");
        final int numPasses = (Integer) mgl.get("NumberOfRounds");
        final int randomMovesAtStart = (Integer) mgl.get("randomMovesAtStart");
 
        // Work runs on a copy of the wrapper, and each game later deep-copies its domain.
        DomainWrapper dw = DomainWrapper.cleanCopy(wrapper);
        final Domain domain = dw.domain();

        final List<Class<? extends Search>> classList = new ArrayList<>();
        final List<Search> searches = new ArrayList<Search>();

        // assemble the list of searches enabled in the settings.
        List<Class<? extends Search>> searchClasses = search.SearchUtils.listAllSearches();
        for(Class<? extends Search> s : searchClasses)
        {
            // A search is enabled by a boolean setting keyed on its canonical class name and is
            // off when the key is absent. Index i in classList and searches always refers to the
            // same search.
            boolean test = JSONUtilities.findBoolean(mgl, s.getCanonicalName(), false);
            if ( test )
            {
                classList.add(s);
                searches.add(SearchUtils.getInstance(s, numIterations, thinkTime, null));
            }
        }

        int n = classList.size();

        // Each pass plays n*(n-1) ordered pairs of two games each. For example, n=3 and 2 passes
        // give 3*2*2*2 = 24 games, matching the totalPlayed values reported as progress.
        listener.startWork(n*(n-1)*numPasses*2);

        int[] ELOs = new int[n];
        for (int i=0; i < classList.size(); i++) ELOs[i] = 1450;

        RStats rs = new RStats(n);

        // Within a pass, each offset pairs every search with the one offset places ahead, wrapping
        // around. Across all offsets every ordered pair plays once, so two searches meet in two
        // matches per pass.
        for (int z = 0; z < numPasses; z++)
        {
            // ensures that different pairs can pit against each other in each pass
            for (int offset = 1; offset < n; offset++)
            {
                for (int p1 = 0; p1 < n; p1++)
                {
                    int p2 = (p1 + offset) % n;
                    if (p1 == p2)
                    {
                        continue;
                    }

                    playMatch
                        (dw, domain, randomMovesAtStart, classList, searches, p1, p2, rs);

                    listener.reportProgress(rs.totalPlayed);

                    StringBuilder sb = new StringBuilder();
                    sb.append(new StringBuilder("plays:")
                        .append(rs.totalPlayed).toString());
                    if ( rs.errors > 0 )
                    {
                        sb.append(new StringBuilder(", errors:")
                            .append(rs.errors).toString());
                    }
                    // totalPlayed is at least 2 after playMatch, so these integer percentage
                    // divisions never divide by zero.
                    sb.append(
                        new StringBuilder(", ties:")
                        .append(rs.catsGames)
                        .append(", p1 wins:")
                        .append(100*rs.startPlayerwins/rs.totalPlayed)
                        .append("%, draws:")
                        .append(100*rs.draws/rs.totalPlayed)
                        .append("%").toString());
                    System.out.println(sb.toString());
                    listener.reportProgress(sb.toString());
                }
            }

        }

        // The report sections are appended in a fixed order into one HTML page, all read from the
        // same finished RStats.
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><BODY>");
        rs.reportELO(sb, classList);
        rs.reportBayes(sb, classList);
        rs.reportBayesFiltered(sb, classList, searches);
        rs.reportSummary(sb);
        rs.reportGameSummary(sb);
        rs.reportMatrix(sb, classList);
        rs.reportMirroring(sb, searches);
        sb.append("</BODY></HTML>");

        listener.endWork("Search complete");

        return sb.toString();
    }

}
