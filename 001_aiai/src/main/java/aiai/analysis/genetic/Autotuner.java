/*
 * Tunes a player's heuristic genes one at a time by playing a changed genome against the current
 * best in matched games. test keeps passing over the genes in random order. For each gene, calcW
 * scores the gene set to 0 and to 255 against the best, which picks a direction. ascending or
 * descending then binary-search that gene's range, and calcW scores each probe. A probe scoring
 * above the success threshold replaces the best genome, and log appends it to a per-domain CSV.
 * One AlphaBeta search from getSearch is shared by every game.
 */
package aiai.analysis.genetic;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.FastMaths;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.AlphaBeta;
import search.Search;
import search.WorkerListener;

/**
 * Plays games between clones of the same player, with varying control parameters, and searches
 * for the best value of each gene in turn.
 */
public class Autotuner
{
	private static final String SEARCH_DEPTH = "searchDepth";
	private static final String SEARCH_TIME = "searchTime";
	private static final String MAX_GAMES = "maxGames";
	private static final String SUCCESS_THRESHHOLD = "successThreshhold";
	private static final String RANDOM_OPENING = "randomMovesAtStart";
	// prior pseudo-games used to weight early results before deciding on an early exit
	private static final int DUMMY_GAMES = 20;
	
	/**
	 * Default settings for a new run. The success threshold is left out, so test falls back to
	 * 0.55 for it.
	 */
	public static Map<String, Object> params()
	{
		// default for new runs
		Map<String, Object> results = new HashMap<>();
		// validate wants exactly one of depth and time to be positive, and treats -1 as unset.
		results.put(SEARCH_DEPTH, -1);
		results.put(SEARCH_TIME, 0.1);
		results.put(RANDOM_OPENING, 2);
		results.put(MAX_GAMES, (Integer)100);
		return results;
	}

	
	public static String test(final WorkerListener listener, final DomainWrapper dw, final Map<String, Object>params)
	throws Exception
	{
		// These fallbacks apply only when a key is absent, so 4 random opening moves are used only
		// if params() was not the source.
		int randomMovesAtStart = JSONUtilities.findInt(params, RANDOM_OPENING, 4);
		int numFights = JSONUtilities.findInt(params, MAX_GAMES, 100);
		double threshhold = JSONUtilities.findDouble(params, SUCCESS_THRESHHOLD, 0.55);

		Search s = getSearch(params);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>Simulated annealing</h1>");
		sb.append("<table>");

		listener.startWork(1000);
		List<String> genome = Utils.getGenome(dw);
		Map<String, String> geneMap = Utils.getGenes(dw);

		sb.append("<tr><th>");
		sb.append("w,");
		for(int i=0; i<genome.size(); ++i)
		{
			if(i!=0)
				sb.append(",");
			sb.append(genome.get(i));

		}
		sb.append(",total");
		sb.append(",numTests");
		sb.append(",rawTotal");
		sb.append(",meanDepths");
		sb.append(",gameLengths");
		sb.append("</th></tr>\n");

		// Every later comparison is made against this running best, which a search replaces
		// whenever a probe passes the threshold.
		Genome best = new Genome(genome, geneMap);
		System.out.println("Tuning genes: "+genome.toString());
		
		while(true)
		{	// try to improve best from current value. If not possible, restore current.

			// try in random order.
			for(int gid : FastMaths.randomPermutation(ThreadLocalRandom.current(), genome.size()))
			{
				// measure both ends of the range to establish which way to search
				final double w0 = calcW(listener, "Calibrating(lo) "+genome.get(gid), dw, genome, s, numFights, randomMovesAtStart, best, best.tuneValue(gid,0), threshhold);
				final double w255 = calcW(listener, "Calibrating(hi) "+genome.get(gid), dw, genome, s, numFights, randomMovesAtStart, best, best.tuneValue(gid,255), threshhold);
				// Read before any search, so in the mixed cases both half-range searches split
				// around the value the gene had at calibration.
				final int bestVal = best.getGene(gid);

				// The low end loses or ties and the high end wins or ties, so the gain lies
				// upward; the search starts at 1 because 0 was just measured.
				if(w0<=0.5 && 0.5<=w255)
				{
					best = ascending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, 1, 255);
				}
				else if(w0>=0.5 && 0.5>=w255)
				{
					best = descending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, 0, 254);
				}
				else if(w0>=0.5 && 0.5<=w255)
				{	// both ends look better: search each side of the current value
					best = descending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, 0, bestVal-1);
					best = ascending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, bestVal+1, 255);
				}
				else
				{	// neither end looks better: search each side of the current value
					best = ascending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, 1, bestVal);
					best = descending(listener, dw, randomMovesAtStart, numFights, threshhold, s, genome, best, gid, bestVal, 254);
				}
					
				
				listener.reportProgress("Tuned "+genome.get(gid)+": "+bestVal);
			}
		}
	}


	/**
	 * Binary search of lo..hi, assuming strength rises with the value. A probe above threshhold is
	 * adopted and logged, and lo moves up. A probe above 0.5 but not past the threshold moves lo
	 * up without adopting. Anything else moves hi down. Example with 1..255 and threshold 0.55:
	 * probe 128 scores 0.6, so it becomes best and the next probe is (129+255)/2 = 192. Returns
	 * cand if no probe passes.
	 */
	private static Genome ascending(final WorkerListener listener, DomainWrapper dw, int randomMovesAtStart, int numFights, double threshhold,
			Search s, List<String> genome, final Genome cand, final int gid, int loStart, int hiStart)
			throws IOException
	{
		Genome best = cand;
		int lo = loStart, hi = hiStart;
		while(lo<=hi)
		{
			int next = (lo+hi)/2;
			Genome newG = best.tuneValue(gid, next);
			String feelGoodMessage = "Tuning "+genome.get(gid)+": "+lo+" &lt;= "+next+" &lt;=  "+hi;
			listener.reportProgress(feelGoodMessage);
			
			// Scored against best rather than cand, so after an adoption later probes must beat
			// the newly adopted value.
			double w = calcW(listener, feelGoodMessage, dw, genome, s, numFights, randomMovesAtStart, best, newG, threshhold);
			
			if(w>threshhold)
			{
				best = newG;
				log(dw, best, genome);
				lo = next+1;
			}
			else if(w>0.5)
			{
				lo  = next+1;
			}
			else
			{
				hi = next-1;
			}
		}
		return best;
	}


	/**
	 * The same binary search with directions reversed, for when lower values are expected to be
	 * stronger: a passing or promising probe narrows the range downward, and a losing one narrows
	 * it upward.
	 */
	private static Genome descending(final WorkerListener listener, DomainWrapper dw, int randomMovesAtStart, int numFights, double threshhold,
			Search s, List<String> genome, final Genome cand, final int gid, int loStart, int hiStart)
			throws IOException
	{
		Genome best = cand;
		int lo = loStart, hi = hiStart;
		while(lo<=hi)
		{
			int next = (lo+hi)/2;
			Genome newG = best.tuneValue(gid, next);
			String feelGoodMessage = "Tuning "+genome.get(gid)+": "+lo+" &lt;= "+next+" &lt;=  "+hi;
			listener.reportProgress(feelGoodMessage);

			double w = calcW(listener, feelGoodMessage, dw, genome, s, numFights, randomMovesAtStart, best, newG, threshhold);

			if(w>threshhold)
			{
				best = newG;
				log(dw, best, genome);
				hi = next-1;
			}
			else if(w>0.5)
			{
				hi = next-1;
			}
			else
			{
				lo = next+1;
			}
		}
		return best;
	}


	/**
	 * Appends one line per adopted genome to analysis/autotune/<sanitised domain name>.csv under
	 * the application folder, creating the folder and file if needed, so the file keeps growing
	 * across runs.
	 */
	private static void log(DomainWrapper dw, Genome best, List<String> genome) throws IOException
	{
		String baseFolder = FileUtils.getAppLocation();
		File base = new File(baseFolder);
		File folder = new File(base, "analysis/autotune/");
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		File reportFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name())+".csv");
		
		List<String> list = new ArrayList<String>();
		list.add(best.toString(genome));
		Files.write(reportFile.toPath(), list, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND, StandardOpenOption.WRITE);

	}
	

	/**
	 * Missing depth or time falls back to -1.
	 */
	private static Search getSearch(Map<String, Object> params)
	{
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1); 
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1); 
		AlphaBeta s = new AlphaBeta();
		s.initForAnalysis(searchDepth, searchTime);
		return s;
	}


	/**
	 * Plays up to numFights games and returns nextG's score as a fraction of points (win 1, draw
	 * 0.5, loss 0), so 0.5 means even. Each result is also recorded on both genomes with game
	 * length, elapsed time and a median search depth. From the 11th game on, it can stop early
	 * when the weighted interval excludes 0.5, or when even winning every remaining game could not
	 * reach threshhold.
	 */
	private static double calcW(final WorkerListener listener, String feelGoodMessage, DomainWrapper dw, List<String> genome, Search search, int numFights,
			int randomMovesAtStart, Genome current, Genome nextG, double threshhold)
	{
		int total = 0;
		for(int i=0; i<numFights; ++i)
		{
			// set up a random game number and play with odd and even playouts swapped.
			long randomSeed = ThreadLocalRandom.current().nextLong();
			Domain domCurrent = current.getInstance(dw, randomSeed, genome);
			Domain domNext = nextG.getInstance(dw, randomSeed, genome);

			boolean isOdd = (i&1)==1;
			long start = System.currentTimeMillis();
			// On odd games current is passed first, and on even games nextG is, so each genome
			// plays both seats across the run.
			final Play.PlayStats stats = Play.play(search, randomMovesAtStart, isOdd?domCurrent:domNext, isOdd?domNext:domCurrent);
			long tgame = System.currentTimeMillis()-start;
			final int gameLength = domCurrent.historyCount();

			// The score is read for the seat nextG held (2 on odd games, 1 on even) and is -1, 0
			// or 1. Adding 1 stores 0, 1 or 2 points, which are later halved into a 0..1 rate.
			int score = domNext.mcScore(isOdd?2:1);
			total += score+1;
			switch(score)
			{
			case 1:
				nextG.win(gameLength, tgame, stats.getMedianDepth(0));
				current.loss(gameLength, tgame, stats.getMedianDepth(1));
				break;
			case 0:
				nextG.draw(gameLength, tgame, stats.getMedianDepth(0));
				current.draw(gameLength, tgame, stats.getMedianDepth(1));
				break;
			case -1:
				nextG.loss(gameLength, tgame, stats.getMedianDepth(0));
				current.win(gameLength, tgame, stats.getMedianDepth(1));
				break;
			}
			
			if(i>=DUMMY_GAMES/2)
			{	// if we are successful, no need to slog through all games
				int gamesSoFar = i+1;
				// Adds DUMMY_GAMES drawn games, 1 point each, to pull early estimates towards 0.5.
				// Example: 11 straight wins give total 22 and w = (22+20)*0.5/31 ≈ 0.68 rather
				// than 1.0. The value returned on exit is the unweighted meanValue.
				double w = (total+DUMMY_GAMES)*0.5/(gamesSoFar+DUMMY_GAMES);
				BayesianStats bs = new BayesianStats(w, gamesSoFar+DUMMY_GAMES);
				double meanValue = total*0.5/(gamesSoFar);
				if(bs.lowerBound(ConfidenceIntervals.Z95)>0.5)
				{
					// win on lower bound
					System.out.println("Early exit after "+gamesSoFar+" games - success! weighted="+bs.lowerBound(ConfidenceIntervals.Z95)+", true="+meanValue);
					return meanValue;
				}
				else if(bs.upperBound(ConfidenceIntervals.Z95)<0.5)
				{
					// loss on upper bound
					System.out.println("Early exit after "+gamesSoFar+" games - failure! weighted="+bs.upperBound(ConfidenceIntervals.Z95)+", true="+meanValue);
					return meanValue;
				}
				// The best rate still reachable if every remaining game is won. Example: with
				// numFights 100, 20 games played and total 10, (10+160)*0.5/100 = 0.85.
				double wHi = (total+2*(numFights-gamesSoFar))*0.5/numFights;
				if(wHi<threshhold)
				{
					System.out.println("Early exit after "+gamesSoFar+" games - failure! upper limit less than threshhold");
					return meanValue;
				}
				// else keep going
			
				listener.reportProgress(feelGoodMessage+" "+(i+1)+"/"+numFights+":"+w);
			}
		}
		return total*0.5/numFights;
	}


	/**
	 * Returns newline-ended warnings, and an empty string when there are none. The same line is
	 * added both when depth and time are both positive and when neither is.
	 */
	public static String validate(Map<String, Object> params)
	{
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1); 
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1); 
		StringBuilder response = new StringBuilder();
		if(searchTime>0 && searchDepth>0)
			response.append("Best to restrict depth or search time, not both\n");
		if(searchTime<=0 && searchDepth<=0)
			response.append("Best to restrict depth or search time, not both\n");
	
		return response.toString();
	}

}
