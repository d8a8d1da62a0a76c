/*
 * Measures how much playing strength UCT gains from doubling its iteration budget. It runs a chain
 * of matches in which a search with N iterations plays against copies of one with N/2, then
 * renders the results as an HTML table followed by raw data rows. doCalculations drives the chain
 * until the configured time would be overrun, calling compareAIs once per level; compareAIs plays
 * the games and passes its tallies to addLevel. Each level becomes a map appended to a list kept
 * in config under the levels key. paragraph, htmlTableOfContents and results read that list back,
 * so doCalculations must run first.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.Play;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.Search;
import search.UCT;
import search.WorkerListener;

/**
 * All settings and results live in the inherited config map, so the parameters supplied through
 * params and setParams share one map with the levels that doCalculations writes.
 */
public class DoublingUCTStrength extends BaseGameStat
{
	
	/**
	 * Keys into each level's stats map: games played, the strong player's draws and the strong
	 * player's wins, each stored as a Long.
	 */
	private static final String COUNT = "count";
	private static final String DRAWS = "draws";
	private static final String WINS = "strongWins";
	private static final String DESCRIPTION = "description";
	private static final String LEVELS = "levels";
	/**
	 * Default test duration in seconds, which is one hour; doCalculations multiplies the
	 * configured duration by 1000 to get milliseconds.
	 */
	private static final int RECOMMENDED_TEST_DURATION = 60*60;
	private static final String TEST_DURATION = "SkillChainTestDuration(s)";
	/**
	 * compareAIs plays exactly this many games per level unless a game throws.
	 */
	private static final String MAX_GAMES_PER_LEVEL = "maxGamesPerlevel";
	private static final String LAST_DURATION = "lastDuration";
	private static final String FIRST_PLACE_WINS = "firstPlaceWins";
	private static final String GAME_LENGTH = "gameLength";
	/**
	 * Confidence level as a percentage, default 95, passed to ConfidenceIntervals.fromPct.
	 */
	private static final String CONFIDENCE = "confidenceInterval";
	
	private static final String REPORT_NAME = "Doubling UCT Strength";
	
	/**
	 * FOUR_DP formats the scores in the raw data rows, and TWO_DP formats the HTML table cells.
	 */
	private static final DecimalFormat FOUR_DP = new DecimalFormat("#0.0000");

	private static final DecimalFormat TWO_DP = new DecimalFormat("#0.00");
	
	/** Strong iterations used */
	private static final String ITS = "strongIts";

	/** Strong Wins by Player */
	private static final String SWBP = "strongWinsByPlayer";

	/** Strong Draws by Player */
	private static final String SDBP = "strongDrawsByPlayer";

	/** Strong Losses by Player */
	private static final String SLBP = "strongLossesByPlayer";

	/** Average Branching Factor */
	private static final String BF = "averageBranchingFactor";

	/** Starting iteration count of the strong search */
	private static final String START_ITS = "startIterations";

	/**
	 * Only delegates to the superclass; configuration arrives later through setParams.
	 */
	public DoublingUCTStrength(final DomainWrapper dw, final GameReport parent) throws IOException, JSONParserException 
	{
		
		super(dw, parent);
	}

	@Override
	protected void doCalculations(final WorkerListener listener)
	{		
		System.out.println(config);
		// Values are read through Number casts, so integer and floating JSON values both work; a
		// missing key makes doubleValue or intValue throw NullPointerException.
		double searchTime = ((Number)config.get(TEST_DURATION)).doubleValue();
		int startIts = ((Number)config.get(START_ITS)).intValue();
		
		final long startTime = System.currentTimeMillis();
		// Example: a duration of 3600 gives an end time 3,600,000 ms after the start.
		final long endTime = (long) (startTime + 1000.0 * searchTime);
		
		final List<Map<String, Object>> levels = new ArrayList<Map<String,Object>>();
		
		// Start off with something against random just to put something in the table.
		addLevel(levels, "Random",0,0,0, 0,new int[3], new int[3], new int[3], 0.0,0.0,0);
		
		// Work is measured in whole seconds, matching the elapsed seconds reported after each
		// level.
		listener.startWork((int) (endTime - startTime)/1000);
		listener.reportProgress(REPORT_NAME);
		
		long strongSearchIts = startIts;
		// The weak budget is half the strong one, floored at 1. With the default start of 2, the
		// first level is 1 iteration against 2.
		Search weak = initSearch(Math.max(strongSearchIts/2, 1));
		Search strong = initSearch(strongSearchIts);
		
		// Each pass plays one level, and that level's strong search becomes the next level's weak
		// search. With a start of 2 the levels are 1v2, 2v4, 4v8 and so on, after the Random
		// placeholder.
		while (true) {
			
			long startPass = System.currentTimeMillis();
			compareAIs(listener, levels, weak, strong, strongSearchIts);

			// Stop if another pass as long as the last one would overrun the end time.
			long lastPass = System.currentTimeMillis() - startPass;
			
			// Predicts that the next pass will take as long as the one just timed, and stops if
			// that would reach the end time. It also stops once the budget exceeds one billion
			// iterations. Because the check follows compareAIs, at least one real level is always
			// played.
			if (System.currentTimeMillis() + lastPass >= endTime || strongSearchIts > 1000000000) break;
			
			// The existing strong object is reused as the next weak player instead of building a
			// new search with the same budget.
			weak = strong;
			System.out.println(strongSearchIts + " vs " + strongSearchIts*2);
			strongSearchIts *= 2;
			strong = initSearch(strongSearchIts);
			listener.reportProgress((int)(System.currentTimeMillis() - startTime)/1000);
		}
		
		// Levels are published only after the loop ends, so readers find nothing under this key
		// until the chain is complete.
		config.put(LEVELS, levels);
		config.put(LAST_DURATION, config.get(TEST_DURATION));
		listener.endWork(REPORT_NAME + " complete.");
	}
	
	/**
	 * Plays a set of games with weak against strong and records the results as a level.
	 * If a game throws, the games played so far are recorded and no more are played.
	 */
	private void compareAIs(
		final WorkerListener listener,
		final List<Map<String, Object>> levels,
		final Search weak, 
		final Search strong,
		final long strongIts
	)
	{
		final int maxGamesPerLevel = ((Number)config.get(MAX_GAMES_PER_LEVEL)).intValue();		
		int strongWins = 0;
		int draws = 0;
		int firstPlayerWins = 0;
		int cumLength = 0;
		double cumActionCounts = 0;
		// Per-seat tallies are indexed by the zero-based seat the strong player held in that game.
		int[] strongWinsByPlayer = new int[dw.domain().numAgents()];
		int[] strongLossesByPlayer = new int[dw.domain().numAgents()];
		int[] strongDrawsByPlayer = new int[dw.domain().numAgents()];

		
		for (int count = 0; count < maxGamesPerLevel; count++)
		{
			// A fresh domain instance is created for every game, so no game state carries into the
			// next.
			Domain current = dw.newInstance();
			try
			{
				// The strong seat rotates with the game index. With two agents, games 0, 1, 2 and
				// 3 put it in seats 0, 1, 0 and 1, so 100 games give each seat 50.
				int position = count % current.numAgents();
				
				// Build player list of weak AIs with one strong AI, its position rotating each game.
				Search[] searches = new Search[current.numAgents()];
				for (int i = 0; i < searches.length; i++)
				{
					// Every other seat gets the same weak object.
					searches[i] = weak;
				}
				searches[position] = strong;
				
				// Play out the game.
				Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[] {current}, searches, false);
				
				// Keep stats
				if (current.mcScore(position + 1) == 1) strongWins++;
				// mcScore takes a one-based player number; 1, 0 and -1 are counted as win, draw
				// and loss. Total losses are not kept here, and paragraph derives them as games
				// minus wins minus draws.
				if (current.mcScore(position + 1) == 0) draws++;
				cumLength += stats.gameLength;
				// Each game adds its actions per move, guarded against zero-length games; dividing
				// by the number of games later gives the mean branching factor.
				cumActionCounts += (double)stats.actionCount/Math.max(1, stats.gameLength);
				if (current.mcScore(position + 1) == 1) strongWinsByPlayer[position]++;
				if (current.mcScore(position + 1) == 0) strongDrawsByPlayer[position]++;
				if (current.mcScore(position + 1) == -1) strongLossesByPlayer[position]++;
				// Counts first-seat wins whoever occupied that seat.
				if (current.mcScore(1) == 1) firstPlayerWins++;
			}
			catch(Exception e)
			{
				// count is the index of the failing game, so the averages cover only the games
				// before it. max(1, …) avoids division by zero when the first game fails; that
				// level is recorded with 0 games, and paragraph skips it.
				double length = (double)cumLength / Math.max(1, count);
				double bf = cumActionCounts / Math.max(1, count);
				addLevel(levels, strong.toString(), strongWins, draws, count, firstPlayerWins, strongWinsByPlayer, strongDrawsByPlayer, strongLossesByPlayer, length, bf, strongIts);
				return;
			}
		}
		
		// The normal path divides by the full number of games.
		double length = (double)cumLength / maxGamesPerLevel;
		double bf = cumActionCounts / maxGamesPerLevel;

		addLevel(levels, strong.toString(), strongWins, draws, maxGamesPerLevel, firstPlayerWins, strongWinsByPlayer, strongDrawsByPlayer, strongLossesByPlayer, length, bf, strongIts);
	}
	
	/**
	 * Records the results of one level in the list of levels.
	 */
	private static void addLevel(
			final List<Map<String, Object>> levels, 
			final String description,
			final int strongWins, 
			final int draws, 
			final int count, 
			final int firstPlayerWins, 
			final int[] strongWinsByPlayer, 
			final int[] strongDrawsByPlayer, 
			final int[] strongLossesByPlayer, 
			final double length, 
			final double bf, 
			final long strongIts)
	{
		System.out.println("Added level " + levels.size());
		Map<String, Object> stats = new HashMap<String, Object>();
		
		stats.put(DESCRIPTION, description);
		// int tallies are boxed as Long, strongIts autoboxes to Long, and the per-seat arrays are
		// stored by reference. paragraph therefore reads them back through Number and int[] casts.
		stats.put(WINS, Long.valueOf(strongWins));
		stats.put(DRAWS, Long.valueOf(draws));
		stats.put(COUNT, Long.valueOf(count));
		stats.put(ITS, strongIts);
		stats.put(FIRST_PLACE_WINS, Long.valueOf(firstPlayerWins));
		stats.put(SWBP, strongWinsByPlayer);
		stats.put(SDBP, strongDrawsByPlayer);
		stats.put(SLBP, strongLossesByPlayer);
		stats.put(BF, Double.valueOf(bf));
		stats.put(GAME_LENGTH, length);
		
		levels.add(stats);
	}
	
	/**
	 * @param weakIts maximum number of iterations for the search
	 * @return a UCT search limited by iterations
	 */
	private Search initSearch(long weakIts)
	{
		// The exploration constant comes from config, defaulting to sqrt(2).
		final double exp = JSONUtilities.findDouble(config, "explore", Math.sqrt(2));

		final Search  search = new UCT();
		final Map<String, Object> params = search.defaults();
		
		// The time limit is -1 and the iteration limit is the level's budget, so each search is
		// bounded by iterations as its doc comment states.
		params.put("maxSearchSecs", Double.valueOf(-1.0));
		params.put("maxIterations", Long.valueOf(weakIts));
		params.put("quietMode", Boolean.TRUE);
		params.put("shortcutMode", Boolean.TRUE);
		params.put("explore", Double.valueOf(exp));

		// The parameters take effect only through init, so they must all be set before this call.
		search.init(params);
	
		return search;		
	}

	@Override
	public void paragraph(final StringBuilder report)
	{
		final List<Map<String, Object>> levels = (List<Map<String, Object>>)config.get(LEVELS);
		
		// A list with fewer than two entries holds only the Random placeholder, so there is
		// nothing to report.
		if (levels == null || levels.size() < 2) return;
		
		report.append("<div class=\"section\">\n");	
		report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">UCT Skill Chains</h2>");
		
		report.append("\n\n<table class=\"compact_report\">");
		report.append("<tr><th>Match</th><th>AI</th><th><em>Strong</em> Wins</th><th>Draws</th><th><em>Strong</em> Losses</th><th>#Games</th><th><em>Strong</em> Score (raw)</th><th><em>Strong</em> Scaled Score (ST)</th><th><em>Strong</em> Normalised Score (Cam)</th><th>p1 Win%</th><th>p1 Draw%</th><th>p1 Loss%</th><th>Game Length</th><th>Branching Factor</th></tr>\n");
		
		StringBuilder csv = new StringBuilder();
		csv.append("<h2>UCT Skill Chains -  raw data</h2>");		
		csv.append("Strong Its,Strong Normalised Score,CI (+/-),Game Length,Branching Factor,Strong Wins,Strong Draws,Strong Losses,p1 Wins,p1 Draws,p1 losses,");
		// Adds three header columns per seat; these must stay in step with the per-seat loop in
		// each data row.
		for (int who = 1; who <= dw.domain().numAgents(); who++)
		{
			csv.append("Strong p").append(who).append(" Wins,");
			csv.append("Strong p").append(who).append(" Draws,");
			csv.append("Strong p").append(who).append(" Losses,");
		}
 		csv.append("#Players");
 		csv.append("<br/>\n");

		ConfidenceIntervals confidence = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(config, CONFIDENCE, 95.0));		

		for (int lid = 0; lid < levels.size(); lid++)
		{			
			Map<String, Object> stats = levels.get(lid);
			
			String description = stats.get(DESCRIPTION).toString();
			int gamesPlayed = ((Number)stats.get(COUNT)).intValue();
			int wins = ((Number)stats.get(WINS)).intValue();
			int draws = ((Number)stats.get(DRAWS)).intValue();
			// Losses are everything that was neither a strong win nor a draw.
			int losses = gamesPlayed - draws - wins;			
			int firstPlayerWins = ((Number)stats.get(FIRST_PLACE_WINS)).intValue();
			// Any game not won by the first player and not drawn counts here, so this value feeds
			// the p1 Loss% column.
			int secondPlayerWins = gamesPlayed - firstPlayerWins - draws;

			// For the Random placeholder gamesPlayed is 0, so this double division yields NaN. The
			// gamesPlayed check below keeps that level out of the output.
			double winScore = (wins + (draws * 0.5))/gamesPlayed;
			double drawPct = 100.0 * (double)draws/gamesPlayed;
			double gameLength = ((Number)stats.get(GAME_LENGTH)).doubleValue();
			double abf = ((Number)stats.get(BF)).doubleValue();
			int[] strongWinsByPlayer = (int[])stats.get(SWBP);
			int[] strongLossesByPlayer = (int[])stats.get(SLBP);
			int[] strongDrawsByPlayer = (int[])stats.get(SDBP);
			int strongIts = ((Number)stats.get(ITS)).intValue();
			
			// First player losses and number of players.
			int firstPlayerLosses = gamesPlayed - firstPlayerWins - draws;
			int numAgents = dw.initialState().numAgents();
			
				
			BayesianStats bs = new BayesianStats(winScore, gamesPlayed);
			double ci = bs.range(confidence);

			// New score (Cam), with the CI of camScore
			double camScore = (wins + (draws * 0.5))/((double)wins + draws + ((double)losses)/(numAgents - 1));
			// The sample size uses integer division, so in the example it is 10 + 20/2 = 20.
			BayesianStats camBS = new BayesianStats(camScore, wins + draws + losses/(numAgents - 1));
			double camCI = camBS.range(confidence);
			
			// Normalised score (ST).  Used the CI of the raw winscore.
			double normalisedScore = winScore * numAgents/2.0;
			BayesianStats normBS = new BayesianStats(winScore, gamesPlayed);
			// The raw score's interval is scaled by the same factor, keeping it consistent with
			// the scaled score.
			double normCI = normBS.range(confidence) * numAgents/2.0;
			
			// Levels with no games, including the placeholder, produce no table row and no raw
			// row.
			if (gamesPlayed != 0) 
			{
				report.append("<tr>");
				report.append("<td>").append(lid).append("</td>");
				report.append("<td>").append(description).append("</td>");
				report.append("<td>").append(wins).append(" (");
				// Prints the total followed by a per-seat breakdown, e.g. "7 (4/3)" for two seats.
				for (int who = 1; who <= dw.domain().numAgents(); who++)
				{
					if (who > 1) report.append("/");
					report.append(strongWinsByPlayer[who - 1]);
				}
				report.append(")").append("</td>");

				report.append("<td>").append(draws).append(" (");
				for (int who = 1; who <= dw.domain().numAgents(); who++)
				{
					if (who > 1) report.append("/");
					report.append(strongDrawsByPlayer[who - 1]);
				}
				report.append(")").append("</td>");

				report.append("<td>").append(losses).append(" (");
				for (int who = 1; who <= dw.domain().numAgents(); who++)
				{
					if (who > 1) report.append("/");
					report.append(strongLossesByPlayer[who - 1]);
				}
				report.append(")").append("</td>");				
				
				report.append("<td>").append(gamesPlayed).append("</td>");
				
				// Raw score 
				report.append("<td>").append(TWO_DP.format(winScore)).append("\u00b1").append(TWO_DP.format(ci)).append("</td>");
				
				// ST, or scaled score
				report.append("<td>").append(TWO_DP.format(normalisedScore)).append("\u00b1").append(TWO_DP.format(normCI)).append("</td>");
				
				// Cam score 
				report.append("<td>").append(TWO_DP.format(camScore)).append("\u00b1").append(TWO_DP.format(camCI)).append("</td>");				

				// Rest of stats.
				report.append("<td>").append(TWO_DP.format(100.0*firstPlayerWins/gamesPlayed)).append("</td>");
				report.append("<td>").append(TWO_DP.format(drawPct)).append("</td>");
				report.append("<td>").append(TWO_DP.format(100.0*secondPlayerWins/gamesPlayed)).append("</td>");
				report.append("<td>").append(TWO_DP.format(gameLength)).append("</td>");
				report.append("<td>").append(TWO_DP.format(abf)).append("</td>");
				
				report.append("</tr>\n");
				
				// Write out a raw data row wrapped in braces.
				csv.append("{");
				// The iteration count is written as at least 1.
				csv.append(Math.max(1, strongIts)).append(",");
				// A NaN score or interval is written as 0 so every field stays numeric.
				csv.append(Double.isNaN(camScore)?"0":(FOUR_DP.format(camScore))).append(",");
				csv.append(Double.isNaN(camCI)?"0":(FOUR_DP.format(camCI))).append(",");
				csv.append(TWO_DP.format(gameLength)).append(",");
				csv.append(TWO_DP.format(abf)).append(",");
				
				csv.append(wins).append(",");
				csv.append(draws).append(",");
				csv.append(losses).append(",");				
				csv.append(firstPlayerWins).append(",");
				// Draws are the same games from the first player's view, so the same count is
				// repeated.
				csv.append(draws).append(",");	
				csv.append(firstPlayerLosses).append(",");
				for (int who = 1; who <= dw.domain().numAgents(); who++)
				{
					csv.append(strongWinsByPlayer[who - 1]).append(",");
					csv.append(strongDrawsByPlayer[who - 1]).append(",");
					csv.append(strongLossesByPlayer[who - 1]).append(",");
				}
				// The player count closes the row with no trailing comma.
				csv.append(dw.domain().numAgents());
				
				// Each raw row is written as "{…},<br/>".
				csv.append("},<br/>\n");
			}
		}
		
		report.append("</table>\n\n");
		
		// The raw data block follows the table inside the same section div.
		report.append("<code>\n");
		report.append(csv);
		report.append("</code>\n");
		report.append("</div>\n\n");

		
	}

	@Override
	public Map<String, Object> params()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Defaults: one hour, 100 games per level, sqrt(2) exploration, a 95% confidence level and
		// a start of 2 iterations.
		params.put(TEST_DURATION, Double.valueOf(RECOMMENDED_TEST_DURATION));
		params.put(MAX_GAMES_PER_LEVEL, Long.valueOf(100));
		params.put("explore", Double.valueOf(Math.sqrt(2)));
		params.put(CONFIDENCE, Double.valueOf(95.0));
		params.put(START_ITS, Long.valueOf(2));
		
		
		return params;
	}

	@Override
	public void htmlTableOfContents(final StringBuilder sb)
	{
		
		final List<Map<String, Object>> levels = (List<Map<String, Object>>)config.get(LEVELS);
		
		// Uses the same threshold as paragraph, so the link appears only when the section is
		// written.
		if (levels.size() < 2) return;
		
		sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</a></li>\n");
	}

	@Override
	protected List<String> results() 
	{
		final List<Map<String, Object>> levels = (List<Map<String, Object>>)config.get(LEVELS);
		final List<String> results = new ArrayList<String>();
		
		// The count includes the placeholder, so a run with two real levels reports 3.
		results.add(levels.size() <= 1 ? "Not found" : Integer.toString(levels.size()));
		return results;
	}

	@Override
	protected List<String> headers() 
	{
		final List<String> headers = new ArrayList<String>();
		headers.add(REPORT_NAME);
		return headers;
	}
	
	@Override
	public void setParams(final Map<String, Object> params)
	{
		// Merges into config, overwriting matching keys and keeping all others, including any
		// stored levels.
		config.putAll(params);
	}

	@Override
	protected boolean updateRequired()
	{
		// Always asks for recalculation.
		return true;
	}

	@Override
	public boolean isGameConsumer()
	{
		// Reports that this statistic does not consume games.
		return false;
	}
}
