/*
 * Runs a genetic search over heuristic gene values for a domain, with Pool holding and breeding
 * the genomes. test reads the settings and builds an initial pool. It then replaces the pool
 * numRounds times with one evolved from the previous pool, writing each pool's report to the
 * console and to the HTML table it returns. params supplies a default for every key test reads.
 * validate checks a settings map and estimates the number of games.
 */
package aiai.analysis.genetic;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.Map;

import search.WorkerListener;

/**
 * Evolves a pool of genomes over a number of rounds, each round generated from the previous pool.
 */
public class GeneticHeuristicTuner
{

	private static final String SEARCH_TYPE = "searchType";
	private static final String NUM_FIGHTS = "numFights";
	private static final String RANDOM_OPENING = "randomOpening";
	private static final String SEARCH_DEPTH = "searchDepth";
	private static final String MUTATION_RATE = "mutationRate";
	private static final String NUM_ROUNDS = "numRounds";
	private static final String NUM_THREADS = "numThreads";
	private static final String POOL_SIZE = "poolSize";
	private static final String SEARCH_TIME = "searchTime";
	private static final String USE_CURRENT = "useCurrent";
	private static final String WHOLE_GENES = "wholeGenes";


	public static String test(final WorkerListener listener, final DomainWrapper dw, final Map<String, Object>params)
	{
		int poolSize = JSONUtilities.findInt(params, POOL_SIZE, 30);
		int numRounds = JSONUtilities.findInt(params, NUM_ROUNDS, 10);
		double mutationRate = JSONUtilities.findDouble(params, MUTATION_RATE, 0.001);
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1); 
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1); 
		int randomMovesAtStart = JSONUtilities.findInt(params, RANDOM_OPENING, 0);
		int numThreads = JSONUtilities.findInt(params, NUM_THREADS, 0);
		int numFights = JSONUtilities.findInt(params, NUM_FIGHTS, 0);
		boolean useCurrent = JSONUtilities.findBoolean(params, USE_CURRENT, true);
		boolean wholeGenes = JSONUtilities.findBoolean(params, WHOLE_GENES, false);
		// An unknown search type name makes valueOf throw IllegalArgumentException here, whereas
		// validate catches the same case and reports it as a warning.
		SearchType searchType = SearchType.valueOf(JSONUtilities.findString(params, SEARCH_TYPE, SearchType.AB.name()));

		// Every setting is written into the pool's name, so pools from runs with different
		// settings carry different names.
		String poolName = dw.titleDescription()+"_type"+searchType+"_sz"+poolSize+"_mr"+mutationRate+"_st"+searchTime+"_d"+searchDepth+"_r"+randomMovesAtStart+"_n"+numFights+"_w"+(wholeGenes?"T":"F")+"_c"+(useCurrent?"T":"F");

		StringBuilder sb = new StringBuilder();
		sb.append("<h1>Genetic evolution</h1>");
		sb.append("<table>");
		listener.startWork(numRounds);
		int round = 0;
		// Only round 0 builds a pool from the settings; its progress label marks it as the add
		// phase.
		Pool p = new Pool(poolName, listener, "r"+round+"/"+numRounds+" (add): ", searchDepth, dw, mutationRate, searchTime, poolSize, randomMovesAtStart, searchType, numFights, numThreads, useCurrent, wholeGenes);
		while(round<numRounds)
		{
			String report = p.toString();
			System.out.println(report);
			sb.append("<tr><td>").append(round).append("</td><td>").append(report).append("</td></tr>");
			
			++round;
			// Each later pool is built only from the previous one, which carries the settings
			// forward. The table ends with numRounds+1 rows, for rounds 0 through numRounds.
			p = new Pool(listener, "r"+round+"/"+numRounds+" (evolve): ", p);
			listener.reportProgress(round);
		}
		listener.endWork("");
		String report = p.toString();
		sb.append("<tr><td>").append(round).append("</td><td>").append(report).append("</td></tr>");
		sb.append("</table>");
		return sb.toString();
	}

	public static Map<String, Object> params()
	{
		Map<String, Object> results = new HashMap<>();
		results.put(POOL_SIZE, 50);
		results.put(NUM_ROUNDS, 30);
		results.put(MUTATION_RATE, 0.003);
		results.put(SEARCH_DEPTH, -1);
		results.put(SEARCH_TIME, 0.3);
		results.put(RANDOM_OPENING, 2);
		results.put(SEARCH_TYPE, SearchType.AB.name());
		results.put(NUM_FIGHTS, 1);
		// Half the processors minus one, so 8 processors give 3. With 3 or fewer processors this
		// is 0 or less, and with the default search time validate then warns.
		results.put(NUM_THREADS, Runtime.getRuntime().availableProcessors()/2-1);
		results.put(USE_CURRENT, Boolean.TRUE);
		results.put(WHOLE_GENES, Boolean.FALSE);
		return results;
	}

	/**
	 * Returns newline-separated warnings followed by a game-count line, so the result is never
	 * empty.
	 */
	public static String validate(Map<String, Object> params)
	{
		int poolSize = JSONUtilities.findInt(params, POOL_SIZE, 30);
		int numRounds = JSONUtilities.findInt(params, NUM_ROUNDS, 10);
		double searchTime = JSONUtilities.findDouble(params, SEARCH_TIME, -1); 
		int searchDepth = JSONUtilities.findInt(params, SEARCH_DEPTH, -1); 
		int numThreads = JSONUtilities.findInt(params, NUM_THREADS, 0);
		int numFights = JSONUtilities.findInt(params, NUM_FIGHTS, 1);

		StringBuilder response = new StringBuilder();
		if(poolSize<30)
			response.append("Pool size should probably be between 30 and 100\n");
		if(searchTime>0 && numThreads<=0)
			response.append("If you set a search time, restrict the number of threads to ensure consistency\n");
		if(searchTime>0 && searchDepth>0)
			response.append("Best to restrict depth or search time, not both\n");

		try
		{
			SearchType.valueOf(JSONUtilities.findString(params, SEARCH_TYPE, SearchType.AB.name()));
		}
		catch(Exception e)
		{
			response.append("Search type should be one of the following: AB, FULL_MOBILE, VS_GUCT, NONE\n");
		}
		
		// Counts each unordered pair of pool members, numFights times (at least once), per round.
		// Example with defaults: 30*1*50*49/2 = 36750 games.
		int numGames = numRounds*(numFights<1?1:numFights)*poolSize*(poolSize-1)/2;
		response.append("Playing "+numGames+" games - this could take some time!");
		return response.toString();
	}
}
