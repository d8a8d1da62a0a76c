/*
 * Tunes a domain's gene values by simulated annealing driven by self-play matches. Each pass
 * mutates the best genome and plays it against the current genome with calcW, which may make it
 * current. A clear win also triggers a rematch against best; winning that makes it best and adds a
 * row to the returned HTML table. The acceptance slack range shrinks each pass until it drops to
 * 0.01, which ends the loop.
 */
package aiai.analysis.genetic;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.AlphaBeta;
import search.Search;
import search.WorkerListener;

public class SimulatedAnnealing {

	/**
	 * Imaginary drawn games added to the early-stop estimate in calcW, so a few real results
	 * cannot pass the confidence test alone.
	 */
	private static final int	DUMMY_GAMES		= 20;
	private final static String	NUM_FIGHTS		= "numFights";
	private final static String	RANDOM_OPENING	= "randomOpening";
	private final static String	SEARCH_DEPTH	= "searchDepth";
	private final static String	COOLING_RATE	= "coolingRate";
	private final static String	SEARCH_TIME		= "searchTime";

	public static String test(WorkerListener listener, DomainWrapper dw, Map<String, Object> params) throws Exception {
		double coolingRate = JSONUtilities.findDouble(params, COOLING_RATE, 0.001);
		int randomMovesAtStart = JSONUtilities.findInt(params, RANDOM_OPENING, 0);
		int numFights = JSONUtilities.findInt(params, NUM_FIGHTS, 100);

		Search s = getSearch(params);

		StringBuilder sb = new StringBuilder();
		sb.append("<h1>Simulated annealing</h1>");
		sb.append("<table>");

		// Starts at 0.5 and shrinks by (1 - coolingRate) per pass: about 3,900 passes at the 0.001
		// fallback, about 390 at the 0.01 default from params.
		double range = 0.5;
		listener.startWork(1000);

		List<String> genome = Utils.getGenome(dw);
		Map<String, String> geneMap = Utils.getGenes(dw);

		sb.append("<tr><th>");
		sb.append("w,");
		for (int i = 0; i < genome.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(genome.get(i));
		}
		sb.append(",total");
		sb.append(",numTests");
		sb.append(",rawTotal");
		sb.append(",meanDepths");
		sb.append(",gameLengths");
		sb.append("</th></tr>\n");

		Genome best = new Genome(genome, geneMap);
		Genome current = best;
		System.out.println("Tuning genes: " + genome.toString());
		int pass = 0;
		int successes = 0;
		while (range > 0.01) {
			// The mutant comes from best, not current; current only serves as its first opponent.
			Genome newG = best.mutateForAnnealing();

			double w = calcW(dw, genome, s, numFights, randomMovesAtStart, current, newG);

			// Above 0.55 the mutant becomes current, then must beat best by the same margin in a
			// fresh match to replace it.
			if (w > 0.55) {
				current = newG;
				System.out.println("Updating current enthusiastically. w=" + w);
				double w2 = calcW(dw, genome, s, numFights, randomMovesAtStart, best, newG);
				if (w2 > 0.55) {
					best = newG;
					System.out.println("Updating best. w=" + w2 + ": " + newG.toCSV(genome));
					sb.append("<tr><td>" + w2 + "," + newG.toCSV(genome) + "</td></tr>\n");
					successes++;
				}
			} else if (w + range > 0.5) {
				current = newG;
				System.out.println("Updating current reluctantly. w=" + w);
			}
			range *= (1 - coolingRate);

			// Range 0.5 reports 0 and the final range near 0.01 reports about 490 of the 1000
			// announced units.
			listener.reportProgress((int) (1000.0 * (0.5 - range)));
			System.out.println("End of pass " + (++pass) + ", range=" + range + " best updated " + successes + " times so far");
		}

		listener.endWork("");
		sb.append("</table>");
		return sb.toString();
	}

	private static Search getSearch(Map<String, Object> params) {
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1);
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1);

		AlphaBeta s = new AlphaBeta();
		s.initForAnalysis(searchDepth, searchTime);
		return s;
	}

	/**
	 * Plays numFights games between two genomes and returns nextG's score fraction (win 1, draw
	 * 0.5, loss 0). From the 11th game on, it may return early once the 95% interval settles the
	 * result. It also records each result on both genomes.
	 */
	private static double calcW(DomainWrapper dw, List<String> genome, Search search, int numFights, int randomMovesAtStart, Genome current, Genome nextG) {
		int total = 0;
		for (int i = 0; i < numFights; i++) {
			long randomSeed = ThreadLocalRandom.current().nextLong();
			Domain domCurrent = current.getInstance(dw, randomSeed, genome);
			Domain domNext = nextG.getInstance(dw, randomSeed, genome);

			// Seats alternate: on even games nextG moves first and is scored as player 1, on odd
			// games it moves second and is scored as player 2.
			boolean isOdd = (i & 0x1) == 1;

			long start = System.currentTimeMillis();

			Play.PlayStats s = Play.play(search, randomMovesAtStart, isOdd ? domCurrent : domNext, isOdd ? domNext : domCurrent);

			long tgame = System.currentTimeMillis() - start;

			int gameLength = domCurrent.historyCount();
			int score = domNext.mcScore(isOdd ? 2 : 1);
			// Score is -1, 0 or 1, so each game adds 0, 1 or 2, and total * 0.5 / games is the
			// score fraction.
			total += (1 + score);
			switch (score) {
				case 1:
					nextG.win(gameLength, tgame, s.getMedianDepth(0));
					current.loss(gameLength, tgame, s.getMedianDepth(1));
					break;
				case 0:
					nextG.draw(gameLength, tgame, s.getMedianDepth(0));
					current.draw(gameLength, tgame, s.getMedianDepth(1));
					break;
				case -1:
					nextG.loss(gameLength, tgame, s.getMedianDepth(0));
					current.win(gameLength, tgame, s.getMedianDepth(1));
					break;
			}

			if (i >= 10) {
				int gamesSoFar = i + 1;
				// pad with dummy drawn games to damp early estimates
				double w = (total + DUMMY_GAMES) * 0.5 / ((gamesSoFar + DUMMY_GAMES));
				// Example: after 11 games with 8 wins and 3 losses, total is 16 and the damped
				// estimate is (16 + 20) * 0.5 / 31 ≈ 0.58, while an early exit returns 16 * 0.5 /
				// 11 ≈ 0.73.
				BayesianStats bs = new BayesianStats(w, gamesSoFar + DUMMY_GAMES);
				if (bs.lowerBound(ConfidenceIntervals.Z95) > 0.5) {
					System.out.println("Early exit after " + (gamesSoFar) + " games - success! weighted=" + bs.lowerBound(ConfidenceIntervals.Z95) + ", true="
							+ total * 0.5 / gamesSoFar);
					return total * 0.5 / (gamesSoFar);
				} else if (bs.upperBound(ConfidenceIntervals.Z95) < 0.5) {
					System.out.println("Early exit after " + (gamesSoFar) + " games - failure! weighted=" + bs.upperBound(ConfidenceIntervals.Z95) + ", true="
							+ total * 0.5 / gamesSoFar);
					return total * 0.5 / (gamesSoFar);
				}
			}
		}
		return total * 0.5 / (numFights);
	}

	/**
	 * Generate default parameters which can customise search behaviour.
	 * 
	 * @return map of parameters
	 */
	public static Map<String, Object> params() {
		// These defaults differ from the fallbacks test uses for missing keys: cooling rate 0.01
		// against 0.001, 400 fights against 100.
		Map<String, Object> results = new HashMap<>();

		results.put(COOLING_RATE, 0.01);
		results.put(SEARCH_DEPTH, 4);
		results.put(SEARCH_TIME, -1d);
		results.put(RANDOM_OPENING, 0);
		results.put(NUM_FIGHTS, 400);

		return results;
	}

	/**
	 * validate the parameters for consistency
	 * 
	 * @param params the parameters to check
	 * @return validation error messages, one per line
	 */
	public static String validate(Map<String, Object> params) {
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1);
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1);

		StringBuilder response = new StringBuilder();
		// Flags both limits set here and neither set below; an empty result means no problems
		// found.
		if (searchTime > 0d && searchDepth > 0) {
			response.append("Best to restrict depth or search time, not both\n");
		}
		if (searchTime <= 0d && searchDepth <= 0) {
			response.append("Best to restrict depth or search time, not both\n");
		}
		return response.toString();
	}
}
