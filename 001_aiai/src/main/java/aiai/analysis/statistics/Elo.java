/*
 * Simulates Elo rating drift in a pool of players that all start at START_ELO, using ELO.delta for
 * each game's change, and builds an HTML report of the spread. test runs two experiments on one
 * pool array: random distinct pairs, then a ladder where neighbours play and the pool is re-sorted
 * after each round. Both move the same delta from one player to the other, so the pool total is
 * conserved and the mean stays START_ELO, which the spread formula relies on.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.Formatting;
import aiai.core.Definitions;
import aiai.core.statistics.ELO;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import search.WorkerListener;

/**
 * Some stuff for exploring properties of Elo system
 *
 */
public final class Elo
{

	/**
	 * Starting Elo for every member of the pool.
	 */
	private static final int START_ELO = 1450;

	private Elo()
	{
	}

	/**
	 * Test - report on the spread of ELOs using two alternative algorithms
	 * @param listener Monitors progress
	 * @param poolSize Number of elements in the ELO environment
	 * @param plays Number of repetitions
	 * @return Formatted report (HTML)
	 */
	public static final String test(final WorkerListener listener, final int poolSize, final int plays) throws Exception
	{
		final StringBuilder sb = new StringBuilder();

		sb.append
		(
				"<!DOCTYPE html " + "lang=\"en\">" +
				"<html>" +
					"<header>" +
						"<meta charset=\"UTF-8\">" +
						"<title>ELO Spread</title>" +
						Formatting.styleSheet() +
					"</header>" +
					"<body>"
		);

		// (1) Randomly selected pairs, random winner
		sb.append("<h2>ELO Spread - random</h2>");
		sb.append("<p>Conditions. Pool size: ").append(poolSize).append(", starting ELO: ").append(START_ELO).append(".</p>");
		sb.append("<table class=\"compact_report\">");
		sb.append(	"<tr>");
		sb.append(		"<th>#Plays</th>");
		sb.append(		"<th>MIN</th>");
		sb.append(		"<th>MAX</th>");
		sb.append(		"<th>SD</th>");
		sb.append(  "</tr>");
		final int pool[] = new int[poolSize];
		Arrays.fill(pool, START_ELO);
		// The random section counts single games, so plays is scaled by poolSize; plays 10 with
		// poolSize 20 gives 200 games.
		final int games = plays * poolSize;
		listener.startWork(games);
		for (int reps=0;reps<games;reps++)
		{
			final int p1 = ThreadLocalRandom.current().nextInt(poolSize);
			int p2 = p1;
			// Redraws until p2 differs from p1, so a player never meets itself.
			while (p1 == p2)
			{
				p2 = ThreadLocalRandom.current().nextInt(poolSize);
			}
			// The delta leaves p1 and p2 in opposite directions, keeping the pool total at
			// poolSize*START_ELO.
			final int delta = ELO.delta(pool[p1], pool[p2], 1);
			pool[p1] += delta;
			pool[p2] -= delta;

			// A row is written every hundredth of the run: 200 games give a step of 2 and 100
			// rows, and under 100 games Math.max makes every game a row.
			if (((reps+1)%Math.max(1, games/100)) == 0)
			{
				// Report mean, SD, max, min

				double sumSq = 0;
				int max = Integer.MIN_VALUE;
				int min = Integer.MAX_VALUE;
				for (final int val : pool)
				{
					max = Math.max(max, val);
					min = Math.min(min, val);
					sumSq += val*val;
				}
				// With the mean fixed at START_ELO, variance is the mean of squares minus
				// START_ELO squared; pool {1400,1500} gives 4210000/2 - 2102500 = 2500, so SD 50.
				final double sd = Math.sqrt((sumSq / poolSize) - (START_ELO* START_ELO));
				sb.append("<tr>");
				sb.append("<td>").append(reps+1).append("</td>");
				sb.append("<td>").append(min).append("</td>");
				sb.append("<td>").append(max).append("</td>");
				sb.append("<td>").append(Definitions.twodp.format(sd)).append("</td>");
				sb.append("</tr>");
			}
			listener.reportProgress(reps);
		}
		sb.append("</table>");

		// (2) Ranked pairs
		sb.append("<h2>ELO Spread - laddered</h2>");
		sb.append("<p>Conditions. Pool size: ").append(poolSize).append(", starting ELO: ").append(START_ELO).append(".</p>");
		sb.append("<table class=\"compact_report\">");
		sb.append(	"<tr>");
		sb.append(		"<th>#Plays</th>");
		sb.append(		"<th>MIN</th>");
		sb.append(		"<th>MAX</th>");
		sb.append(		"<th>SD</th>");
		sb.append(  "</tr>");
		// The same array is reset, so the ladder starts again from equal ratings.
		Arrays.fill(pool, START_ELO);
		listener.startWork(games);
		for (int reps=0;reps<plays;++reps)
		{
			// Pairs neighbours 0-1, 2-3 and so on; p+1 relies on an even poolSize.
			for (int p=0;p<poolSize;p+=2)
			{
				final int p1 = p+0;
				final int p2 = p+1;
				// The result argument here is a random 0 or 1, not the fixed 1 used above.
				final int delta = ELO.delta(pool[p1], pool[p2], ThreadLocalRandom.current().nextInt(2));
				pool[p1] += delta;
				pool[p2] -= delta;
			}
			// Sorting puts players of nearest rating side by side for the next round's pairing.
			Arrays.sort(pool);

			listener.reportProgress(reps);

			// Here the sample step counts rounds, not single games.
			if (((reps+1)%Math.max(1, plays/100)) == 0)
			{
				// Report mean, SD, max, min

				double sumSq = 0;
				int max = Integer.MIN_VALUE;
				int min = Integer.MAX_VALUE;
				for (final int val : pool)
				{
					max = Math.max(max, val);
					min = Math.min(min, val);
					sumSq += val*val;
				}
				final double sd = Math.sqrt((sumSq / poolSize) - (START_ELO* START_ELO));
				sb.append("<tr>");
				sb.append("<td>").append(reps+1).append("</td>");
				sb.append("<td>").append(min).append("</td>");
				sb.append("<td>").append(max).append("</td>");
				sb.append("<td>").append(Definitions.twodp.format(sd)).append("</td>");
				sb.append("</tr>");
			}
		}
		listener.endWork("finished");
		sb.append("</table>");

		sb.append("</body></html>");

		return (sb.toString());
	}

}
