/*
 * Runs Jotunheim tournaments between game powers and a hash-collision check, and returns each
 * result as an HTML page. The tournament entry points read the options map, build the list of
 * power names, call search.init and hand index lists to allPlayAll. allPlayAll calls playOneGame
 * for both seatings of each pairing, and every game is logged into one shared RStats. RStats keeps
 * win/draw/loss counts, ELO ratings, timing sums and a head-to-head matrix, and its report methods
 * turn these into HTML tables. The hash check walks random games instead, and both paths report
 * progress through the WorkerListener.
 */
package aiai.analysis.game.jotunheim;

import aiai.analysis.Play;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;

import game.Jotunheim.JotunheimGame;
import game.Jotunheim.JotunheimPowers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.Search;
import search.WorkerListener;

public class JotunheimRankings 
{	
	/**
	 * Passed as the first argument of Play.play for every tournament game.
	 */
	private static final int RANDOM_MOVES_AT_START = 0; 
		
	/**
	 * Pairs a power's rating with its index into the RStats arrays, so that rows still find their
	 * counts after sorting by rating.
	 */
	public static class SearchElo
	{
		final String name;
		final int ELO;
		final int index;
		
		public SearchElo(final String name, final int elo, final int index)
		{
			this.name = name;
			this.ELO = elo;
			this.index = index;
		}
	}
	
	/**
	 * Same role as SearchElo, for the score-based table: rating and ci are fractions that are
	 * shown multiplied by 100.
	 */
	public static class SearchBayes
	{
		final String name;
		final double rating;
		final double ci;
		final int index;
		
		public SearchBayes(final String name, final double rating, final double ci, final int index)
		{
			this.name = name;
			this.rating = rating;
			this.ci = ci;
			this.index = index;
		}
	}	
		
	/**
	 * Every per-power array has one slot per entry of the power list and is indexed by that
	 * entry's position; matrix[i][j] holds the points row power i has taken from column power j,
	 * with 1 for a win and 0.5 for a draw.
	 */
	private static final class RStats
	{
		final int[] ELOs;
		int totalPlayed = 0, startPlayerwins = 0, draws = 0, errors = 0;
		int[] errorBySearch;
		int gameLength = 0, actionsPerTurn = 0;
		int[] aiWins, aiDraws, aiLosses, aiWinsFirst, aiDrawsFirst, aiLossesFirst;
		double cumStateSpace = 0.0;
		int stateSpaceSampleCount = 0;
		final int[] sampleCount, iterationSum;
		final double[] secondsSum;
		final double[][] matrix;
		
		public RStats(final int n)
		{
			errorBySearch = new int[n];
			aiWins = new int[n];
			aiDraws = new int[n];
			aiLosses = new int[n];
			aiWinsFirst = new int[n];
			aiDrawsFirst = new int[n];
			aiLossesFirst = new int[n];
			ELOs = new int[n];
			// Every power starts at the same rating of 1450, so early games move ratings by the
			// same rule for everyone.
			for (int i = 0; i < ELOs.length; i++) ELOs[i] = 1450;
			sampleCount = new int[n];
			iterationSum = new int[n];
			secondsSum = new double[n];
			matrix = new double[n][n];
		}
		
		/**
		 * Called when the first-seated power wins, so startPlayerwins goes up only here.
		 */
		public void logWinFirst(final int winner, final int loser)
		{
			startPlayerwins++;
			aiWins[winner]++;
			aiLosses[loser]++;
			aiWinsFirst[winner]++;
			matrix[winner][loser] += 1.0;
		}
		
		/**
		 * Both sides get a draw, but only p1, the first-seated power, gets a first-seat draw.
		 */
		public void logDraw(final int p1, final int p2)
		{
			draws++;
			aiDraws[p1]++;
			aiDraws[p2]++;
			aiDrawsFirst[p1]++;
			matrix[p1][p2] += 0.5;
			matrix[p2][p1] += 0.5;
		}
		
		/**
		 * The first-seated power lost; the caller passes the first seat as loser and the second as
		 * winner, and the winner's column in the matrix gains a full point.
		 */
		public void logLossFirst(final int loser, final int winner)
		{
			aiWins[winner]++;
			aiLosses[loser]++;
			aiLossesFirst[loser]++;
			matrix[winner][loser] += 1.0;	
		}
		
		/**
		 * Index 0 of the per-player stats belongs to p1 (first seat) and index 1 to p2; timing is
		 * sampled only when the iteration count is positive, so games without that sample do not
		 * drag down its/s.
		 */
		public void logStats(final Play.PlayStats stats, final int p1, final int p2)
		{			
			gameLength += stats.gameLength;
			actionsPerTurn += stats.actionCount;
			cumStateSpace += stats.gameTreeComplexityEstimate;
			stateSpaceSampleCount++;
			
			if (stats.move3its[0] > 0)
			{
				sampleCount[p1]++;
				iterationSum[p1] += stats.move3its[0];
				secondsSum[p1] += stats.move3secs[0];
			}
			if (stats.move3its[1] > 0)
			{
				sampleCount[p2]++;
				iterationSum[p2] += stats.move3its[1];
				secondsSum[p2] += stats.move3secs[1];
			}
			
			if (stats.domFatalError) errors++;
			
			if (stats.aiFatalError[0]) errorBySearch[p1]++;
			if (stats.aiFatalError[1]) errorBySearch[p2]++;		
		}
		
		//-------------------------------------------------------------------------
		
		public final void reportELO(final StringBuilder sb, final String[] powers)
		{
			// Each entry is a snapshot, so later changes to ELOs do not reorder an already built
			// table.
			final SearchElo[] searchStats = new SearchElo[ELOs.length];
			for (int i = 0; i < ELOs.length; i++)
			{
				searchStats[i] = new SearchElo(powers[i], ELOs[i], i);
			}
			// Sorts by descending ELO; subtraction cannot overflow at these magnitudes.
			Arrays.sort(searchStats, (e1, e2) -> e2.ELO - e1.ELO);
						
			sb.append("<H1>Powers rated by ELO follow</H1>");
			sb.append("<TABLE>");
			sb.append("<TR><TH>ELO</TH><TH>Power</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
			
			for (final SearchElo s : searchStats)
			{
				sb.append("<TR>");
				sb.append("<TD>").append(s.ELO).append("</TD>");
				sb.append("<TD>").append(s.name).append("</TD>");
				sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
				// With no timing samples the sum is 0.0, and the dashes avoid dividing by zero;
				// the int sum is widened to double for the division.
				if (secondsSum[s.index] > 0.0) 
					sb.append("<TD>").append(Definitions.nodp.format(iterationSum[s.index] / secondsSum[s.index])).append("</TD>");
				else
					sb.append("<TD>------</TD>"); 
				sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
				sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
				sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
				sb.append("</TR>");
			}
			
			sb.append("</TABLE><HR/>");
		}
		
		//-------------------------------------------------------------------------
		public final void reportBayes(final StringBuilder sb, final String[] powers)
		{
			final SearchBayes[] searchStats = new SearchBayes[ELOs.length];
			for (int i = 0; i < ELOs.length; i++)
			{
				// n counts every decided or drawn game of power i; if it is 0, the score is 0.0/0,
				// which is NaN in Java double arithmetic.
				final int n = (aiWins[i] + aiDraws[i] + aiLosses[i]);
				// A draw counts half a win; for example 3 wins, 2 draws and 5 losses give (3 + 1)
				// / 10 = 0.4.
				final double score = (aiWins[i] + (aiDraws[i] / 2.0)) / n;
				final BayesianStats hs = new BayesianStats(score, n);
				// The rating comes from the BayesianStats w1 field, and the error range uses the
				// 95% z value.
				searchStats[i] = new SearchBayes(powers[i], hs.w1, hs.range(ConfidenceIntervals.Z95), i);
			}
			// The signum of the difference is cast to int, giving -1, 0 or 1, so ratings that
			// differ by less than 1 still sort in descending order.
			Arrays.sort(searchStats, (e1, e2) -> (int)Math.signum(e2.rating - e1.rating));
			
			sb.append("<H1>Searches rated by Score follow</H1>");
			sb.append("<TABLE>");
			sb.append("<TR><TH>Win%</TH><TH>SearchName</TH><TH>Errors</TH><TH>its/s</TH><TH>W</TH><TH>D</TH><TH>L</TH></TR>");
			
			for (final SearchBayes s : searchStats)
			{
				sb.append("<TR>");
				sb.append("<TD>").append(Definitions.twodp.format(s.rating * 100.0)).append("\u00b1").append(Definitions.twodp.format(100.0 * s.ci)).append("</TD>");
				sb.append("<TD>").append(s.name).append("</TD>");
				sb.append("<TD>").append(errorBySearch[s.index]).append("</TD>");
				if (secondsSum[s.index] > 0.0) 
					sb.append("<TD>").append(Definitions.nodp.format(iterationSum[s.index] / secondsSum[s.index])).append("</TD>");
				else
					sb.append("<TD>------</TD>"); 
				sb.append("<TD>").append(aiWins[s.index]).append("</TD>");
				sb.append("<TD>").append(aiDraws[s.index]).append("</TD>");
				sb.append("<TD>").append(aiLosses[s.index]).append("</TD>");
				sb.append("</TR>");
			}
			 
			sb.append("</TABLE><HR/>");
		}
		
		//-------------------------------------------------------------------------
		
		public final void reportSummary(final StringBuilder sb)
		{
			sb.append("<H1>Test summary</H1>");
			sb.append("<P>").append(this.totalPlayed).append(" games played.</P>");
			sb.append("<P>").append(this.errors).append(" matches abandoned due to errors.</P>");
			sb.append("<HR/>");
		}
		
		//-------------------------------------------------------------------------
		
		public final void reportGameSummary(final StringBuilder sb)
		{
			sb.append("<H1>Game summary</H1>");
			// The percentage and mean lines are only written once a game has been played, which
			// keeps them from dividing by zero.
			if (totalPlayed > 0)
			{
				sb.append("<P>").append(startPlayerwins).append(" (").append(Definitions.twodp.format(100*startPlayerwins/totalPlayed)).append("%) wins by the first player.</P>");
				sb.append("<P>").append(draws).append(" (").append(Definitions.twodp.format(100*draws/totalPlayed)).append("%) draws.</P>");
				sb.append("<P>").append("Mean game length ").append(Definitions.twodp.format(gameLength / (double)totalPlayed)).append(" moves.</P>");
				// This divides by the total of game lengths, not by games, so it is actions per
				// move averaged over all moves.
				sb.append("<P>").append("Mean actions/turn ").append(Definitions.twodp.format(actionsPerTurn / (double)gameLength)).append(" actions.</P>");
			}
			// The average is printed as a power of ten, so the summed estimates are taken to be
			// base-10 exponents.
			if (stateSpaceSampleCount > 0)
				sb.append("<P>State space estimate 10^").append(Definitions.twodp.format(cumStateSpace/stateSpaceSampleCount)).append(".</P>");
			sb.append("<HR/>");
		}
		
		//-------------------------------------------------------------------------
		
		public final void reportMatrix(final StringBuilder sb, final String[] powers)
		{
			sb.append("<H1>Matrix</H1>");
			sb.append("<TABLE>");
			sb.append("<TR><TH></TH>");
			for (int i = 0; i < ELOs.length; i++)
			{
				sb.append("<TH>").append(powers[i]).append("</TH>");
			}
			sb.append("</TR>");
			
			for (int i = 0; i < ELOs.length; i++)
			{
				sb.append("<TR><TH>").append(powers[i]).append("</TH>");
				for (int j = 0; j < ELOs.length; j++)
				{
					// A power never plays itself, so the diagonal cell stays blank.
					if (i == j)
					{
						sb.append("<TD>&nbsp;</TD>");
					}
					else
					{
						sb.append("<TD>").append(matrix[i][j]).append("</TD>");
					}
				}
				sb.append("</TR>");
			}
			
			sb.append("</TABLE><HR/>");		
		}
	}
	
	//-------------------------------------------------------------------------
	
	private static void playOneGame
	(
		final WorkerListener listener, final RStats rs, final Search search,
		final int p1, final int p2, final String[] all
	)
	throws Exception
	{
		// Builds a game with power all[p1] in the first seat and all[p2] in the second, and the
		// same Search plays both sides.
		final Domain dom = JotunheimHelper.powerGame(all[p1], all[p2]);
		final Play.PlayStats stats = Play.play(RANDOM_MOVES_AT_START, dom, search, search);
		
		rs.logStats(stats, p1, p2);
		// The outcome codes are 0 for a draw, 1 for a first-seat win and 2 for a first-seat loss;
		// the lookup array below maps them to first-seat scores in the same order.
		final int winner = stats.winner(dom);		
		if (winner == 1)
		{
			rs.logWinFirst(p1, p2);
		}
		else if (winner == 0)
		{
			rs.logDraw(p1, p2);
		}
		else if (winner == 2)
		{
			rs.logLossFirst(p1, p2);
		}

		// The score is seen from p1, so lookup[0] = 0.5 for a draw, lookup[1] = 1.0 for a win and
		// lookup[2] = 0.0 for a loss.
		final double[] lookup = new double[] {0.5, 1.0, 0.0};	
		// The delta is added to the first seat and taken from the second, so one game moves both
		// ratings by the same amount in opposite directions before the floor applies.
		final int delta = ELO.delta(rs.ELOs[p1], rs.ELOs[p2], lookup[winner]);
		rs.ELOs[p1] += delta;
		// Ratings are held at or above 1015, so after clamping the two changes may no longer
		// cancel.
		if (rs.ELOs[p1] < 1015) rs.ELOs[p1] = 1015;
		rs.ELOs[p2] -= delta;
		if (rs.ELOs[p2] < 1015) rs.ELOs[p2] = 1015;
		
		// Must come before the progress line below, which divides by totalPlayed.
		rs.totalPlayed++;
		
		final StringBuilder sb = new StringBuilder();
		sb.append(all[p1]).append(" v ").append(all[p2]);
		sb.append(": ");
		if (rs.errors > 0) sb.append("err=").append(rs.errors).append(", ");
		// The percentages are running totals over all games so far, not just this pairing, and use
		// integer division.
		sb.append("p1 wins:").append(100*rs.startPlayerwins/rs.totalPlayed).append("%, draws:").append(100*rs.draws/rs.totalPlayed).append("%"); 
		System.out.println(sb.toString());
		listener.reportProgress(sb.toString());
	}
	
	//-------------------------------------------------------------------------
	
	private static String allPlayAll
	(
		final WorkerListener listener, final Search search, final int numRounds,
		final int[] list1, final int[] list2, final String[] all
	)
	throws Exception
	{
		// The announced work is two games for every (list1, list2) cell per round, diagonal cells
		// included. For example, 3 powers in both lists and 1 round give 2*3*3 = 18.
		listener.startWork(2 * list1.length * list2.length * numRounds);
		
		final RStats rs = new RStats(all.length);
		int count = 0;

		// When both lists are the same, each unordered pair comes up twice per round with the
		// roles swapped, and each visit plays both seatings, so every ordered seating is played
		// twice a round.
		for (int z = 0; z < numRounds; z++)
			for (final int p2 : list2)
				for (final int p1 : list1)
				{
					// count grows before the self-pairing skip, so progress stays in line with the
					// total given to startWork even though self-pairings play no game.
					count += 2;
					if (p1 == p2) continue; 
					playOneGame(listener, rs, search, p1, p2, all);
					listener.reportProgress(count - 1);
					playOneGame(listener, rs, search, p2, p1, all);
					listener.reportProgress(count);
				}

		final StringBuilder sb = new StringBuilder();
		// The report sections come out in a fixed order, all read from the one RStats filled in by
		// the loop above.
		sb.append("<HTML><BODY>");
		rs.reportELO(sb, all);
		rs.reportBayes(sb, all);
		rs.reportSummary(sb);
		rs.reportGameSummary(sb);
		rs.reportMatrix(sb, all);
		sb.append("</BODY></HTML>");
		listener.endWork("Search complete");
		return sb.toString();	
	}

	//=========================================================================
	
	private static String generateHashesLikeMad(final WorkerListener listener, final int numRounds)
	{
		// Uses the full power list with an empty filter, unlike the tournament entry points.
		final String[] all = JotunheimHelper.powerList(2, true, "");
		
		final StringBuilder sb = new StringBuilder();

		sb.append("<HTML><BODY>");
		sb.append("<H1>Jotunheim Hash Collision Detection</H1>");
		int count = 0;
		listener.startWork(all.length * numRounds);
		
		for (final String p : all)
		{
			sb.append("<H2>").append(p).append("</H2>");

			for (int z = 0; z < numRounds; z++)
			{
				try
				{
					// The position map is new each round, so hashes are only compared with
					// positions seen in the same random game.
					final Map<Long, JotunheimGame> hashedGames = new HashMap<Long, JotunheimGame>();

					// Each power plays itself, so one mirror game per round covers that power's
					// actions on both sides.
					final Game dom = JotunheimHelper.powerGame(p, p);
					// A copy is stored because dom keeps changing as moves are applied.
					hashedGames.put(Long.valueOf(dom.hash()), (JotunheimGame)dom.deepCopy());
					
					int moveCt = 0;

					// The post-increment limits the walk to 100 moves even when the game never
					// reaches a terminal state.
					while (! dom.isTerminal() && moveCt++ < 100)
					{
						final int numActions = dom.numActions();
						
						// A non-terminal position with no actions is reported and this round's
						// walk ends, because nextInt below needs a positive bound.
						if (numActions == 0)
						{
							sb.append("<p colour=\"red\">").append("No moves available, but game not in terminal state.<br/>");
							sb.append(((JotunheimGame)dom).stateDebug()).append("</p>");
							break;
						}
						
						/*
						 * Check all possible hashes as a sub-move
						 */
						final Map<Long, String> moves = new HashMap<Long, String>();
						for (int m = 0; m < numActions; m++)
						{
							// The relative action hash keys the move list. A match in hashedGames
							// means two positions reached this round share a position hash.
							final long ahash = dom.relativeActionHash(m);
							final Long key = Long.valueOf(ahash);											
							if (moves.containsKey(key))
							{
								final String thisMove = dom.actionDescription(m);
								final String thatMove = moves.get(key);
								// Two entries with equal descriptions are reported as a duplicate
								// in the action list, and different descriptions as a move-hash
								// collision.
								sb.append("<p>").append(thisMove.equals(thatMove) ? "Duplicate moves in list" : "Move hash collision: ")
									.append(thisMove).append(" === ").append(thatMove)
									.append("<br/>");
								sb.append(((JotunheimGame)dom).stateDebug()).append("</p>");
							}
							else
							{
								moves.put(key, dom.actionDescription(m));
							}
							
							/* 
							 * Compare the position after this action with any stored under the same hash
							 */
							final JotunheimGame agame = (JotunheimGame) dom.deepCopy();
							// Each action is tried on a fresh copy, so dom stays at the current
							// position while every branch is checked.
							agame.applyNthAction(m);
							final Long gkey = Long.valueOf(agame.hash());
							
							if (hashedGames.containsKey(gkey))
							{
								final JotunheimGame thatGame = hashedGames.get(gkey);
								// A stored position under the same hash is either the same
								// position reached by another route, reported as a repeat, or a
								// different position sharing the hash, reported as a collision.
								if (agame.isSamePosition(thatGame))
								{
									sb.append("<p>").append("Repeat position found:<br/>");
									sb.append(agame.stateDebug()).append("<br/>");
									sb.append(thatGame.stateDebug()).append("</p>");
								}
								else
								{
									sb.append("<p>").append("Hash collision found:<br/>");
									sb.append(agame.stateDebug()).append("<br/>");
									sb.append(thatGame.stateDebug()).append("</p>");
								}
							}
							else
							{
								// Only the first position seen for each hash is kept, so later
								// ones are compared against that one.
								hashedGames.put(gkey, agame);
							}
						}
						
						/*
						 * After checking all possible branch hashes, apply a random move
						 */
						final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
						dom.applyNthAction(moveIndex);
					}
				}
				catch (Throwable e)
				{
					// Catching Throwable lets a failure end only this round; the progress count
					// below still advances.
					e.printStackTrace();
				}
				
				count++;
				listener.reportProgress(count);
			}
		}
		
		
		sb.append("</BODY></HTML>");
		listener.endWork("Search complete");
		return sb.toString();	
	}	
	
	//-------------------------------------------------------------------------
	
	public static String allPowersHashCollisionDetection(final WorkerListener listener, final Map<String, Object> options)
	{
		// The option must be present as an Integer; a missing key gives a NullPointerException
		// when it is unboxed.
		final int numRounds = ((Integer)options.get("NumberOfRounds")).intValue();
		return generateHashesLikeMad(listener, numRounds);
	}
	
	//-------------------------------------------------------------------------
	
	public static String allPlayAllAis
	(
		final WorkerListener listener, final Search search, final Map<String, Object> options
	)
	throws Exception
	{
		// Every power that passes the filter plays every other one in both seats.
		final String[] all = JotunheimHelper.powerList(2, true, (String) options.get("powerFilter"));
		
		search.init(options);
		final int numRounds = ((Integer)options.get("NumberOfRounds")).intValue();
		final int[] powers = new int[all.length];
		for (int i = 0; i < all.length; i++) powers[i] = i;
		return allPlayAll(listener, search, numRounds, powers, powers, all);		
	}
	
	//-------------------------------------------------------------------------
	
	public static String allVsOneAis
	(
		final WorkerListener listener, final Search search, final Map<String, Object> options
	)
	throws Exception
	{
		// The chosen power is passed in through the options and turned into its display name.
		final String god = JotunheimPowers.toPower((String)options.get("power")).displayName;
		// The filter string joins the chosen power's display name with the user's filter.
		final String[] all = JotunheimHelper.powerList(2, true, god + "|(" +(String)options.get("powerFilter") + ")");

		search.init(options);
		final int numRounds = ((Integer)options.get("NumberOfRounds")).intValue();
		int p = 0;
		final int[] powers = new int[all.length];
		for (int i = 0; i < all.length; i++)
		{
			powers[i] = i;
			// p stays 0 if no entry matches the name, and then the power at index 0 becomes the
			// single opponent.
			if (god.equals(all[i])) p = i;
		}
		// With list1 holding only p, p meets every other listed power in both seats, and its
		// self-pairing is skipped.
		return allPlayAll(listener, search, numRounds, new int[] {p}, powers, all);		
	}
	
	//-------------------------------------------------------------------------
	
	public static String subset
	(
		final WorkerListener listener, final Search search, final Map<String, Object> options
	)
	throws Exception
	{
		final String[] all = JotunheimHelper.powerList(2, true, "");
		
		search.init(options);
		final int numRounds = ((Integer)options.get("NumberOfRounds")).intValue();
		int count = 0;
		final boolean[] powers = new boolean[all.length];
		for (int i = 0; i < all.length; i++)
		{
			// Each power's name is used as a key for a Boolean option, and every name must have
			// one or unboxing throws.
			powers[i] = ((Boolean)options.get(all[i])).booleanValue();
			if (powers[i]) count++;
		}
		
		int idx = 0;
		// Holds the indexes of the selected powers, in list order, and is used as both sides of
		// the all-play-all.
		final int[] active = new int[count];
		for (int i = 0; i < all.length; i++)
		{
			if (powers[i]) active[idx++] = i;
		}
		return allPlayAll(listener, search, numRounds, active, active, all);		
	}
}
