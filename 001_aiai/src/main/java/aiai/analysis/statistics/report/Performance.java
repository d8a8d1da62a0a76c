/*
 * Measures how fast the wrapped game domain can be played and searched, and renders the figures as
 * an HTML section. doCalculations first times uniform-random playouts through randomPlayouts and
 * mcplayout. It then times full games driven by a UCT searcher and, for heuristic domains, an
 * AlphaBeta searcher, through smartPlayout. Each run yields a map of integer-formatted strings
 * keyed by the label, mean, SD, length and node constants. The maps are stored as a list under
 * LIST in the inherited config, which paragraph later reads, so doCalculations must run before
 * paragraph.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import search.AlphaBeta;
import search.Search;
import search.UCT;
import search.WorkerListener;

/**
 * Statistics on search and Playout speed
 */
public final class Performance extends BaseGameStat
{
	/**
	 * Keys of each per-run result map; paragraph reads them back in a fixed column order, so a
	 * renamed key must change in both places.
	 */
	private static final String NODE_SD = "nodeSD";
	private static final String NODE_MEAN = "nodeMean";
	private static final String LENGTH_SD = "lengthSD";
	private static final String LENGTH_MEAN = "lengthMean";
	private static final String STD_DEV = "SD";
	private static final String MEAN = "mean";
	private static final String LABEL = "label";
	/**
	 * Config keys read by results(), in the same order as the labels returned by headers().
	 */
	private static final String KEY_OUR_BYTES = "ourComplexity";
	private static final String KEY_RATIO = "ratio";

	//Kill game playouts at this number of moves.
	private static final int MAX_MOVES_PER_GAME = 1000;

	/**
	 * WARMUP counts discarded mcplayout calls of SAMPLE_TIME ms each, about 10 s in all;
	 * SAMPLE_SIZE is the number of timed windows for random playouts and the number of full games
	 * per searcher.
	 */
	private static final int WARMUP = 10;
	private static final long SAMPLE_TIME = 1000;
	private static final int SAMPLE_SIZE = 100;

	/**
	 * Config key for the List of result maps built by doCalculations and cast back in paragraph.
	 */
	private static final String LIST = "resultList";


	public Performance(final DomainWrapper dw, final GameReport parent)
			throws IOException, JSONParserException
	{
		super(dw, parent);
	}

	@Override
	protected void doCalculations(final WorkerListener listener)
	{
		final List<Map<String, Object>> resultList = new ArrayList<>();

		// Declares 300 units (SAMPLE_SIZE * 3); randomPlayouts reports 1 to 100, and the UCT run,
		// starting at offset 200, reports 201 to 300.
		listener.startWork(SAMPLE_SIZE * 3);

		listener.reportProgress("Random playouts timings");
		resultList.add(randomPlayouts(listener, 0));
		listener.reportProgress(SAMPLE_SIZE);

		listener.reportProgress("UCT playouts timings");
		resultList.add(smartPlayout(listener, SAMPLE_SIZE * 2, new UCT()));
		listener.reportProgress(SAMPLE_SIZE * 2);

		listener.reportProgress("AlphaBeta playout timings");
		// The AlphaBeta row is added only when the domain reports isHeuristic(); otherwise the
		// table has two rows.
		if (dw.domain().isHeuristic())
			resultList.add(smartPlayout(listener, SAMPLE_SIZE * 4, new AlphaBeta()));

		listener.endWork("Performance completed successfully.");
		// Stored only after all runs finish; paragraph casts this value back to a list and
		// iterates it.
		config.put(LIST, resultList);
	}

	/**
	 * Do a series of mini game playouts with the given AI type and return the
	 * measured speed.
	 */
	private Map<String, Object> smartPlayout
										(final WorkerListener listener, final int offset, final Search searcher)
	{
		// maxSearchSecs 0.1 and shortcutMode false override the searcher's own defaults before
		// init, so every move in these games is searched under the same settings.
		final Map<String, Object> params = searcher.defaults();
		params.put("maxSearchSecs", 0.1);
		params.put("shortcutMode", Boolean.FALSE);
		searcher.init(params);

		int samples = 0;
		double sum = 0;
		double sumsq = 0;
		double min = Integer.MAX_VALUE;
		double max = Integer.MIN_VALUE;

		double lengthSum = 0;
		double lengthSumSq = 0;

		for (int loop=0; loop<SAMPLE_SIZE; ++loop)
		{
			try
			{
				// Each game starts from a deep copy, so the moves below never advance dw.domain()
				// itself.
				final Domain domCopy = dw.domain().deepCopy();

				int moves=0;
				// moves is incremented inside the test, so it is already 1 during the first move;
				// a game that reaches a terminal state after k moves leaves moves at k, while one
				// cut by the cap leaves it at 1001.
				while (!domCopy.isTerminal() && moves++<MAX_MOVES_PER_GAME)
				{
					final String choice = searcher.search(null, domCopy, null);
					DomainUtils.applyAction(domCopy, choice);

					final Map<String, Object> stats = searcher.stats();
					final double secs = JSONUtilities.findDouble(stats, "Seconds", 1);
					// Iterations per second for this single move: e.g. 25000 iterations reported
					// over 0.1 s gives its = 250000.
					final double its = JSONUtilities.findInt(stats, "Iterations", 1) / secs;

					// Only the first five moves are sampled, before the end-game speedup distorts the figures.
					if (moves < MOVE_THRESHHOLD)
					{
						// Because moves counts from 1, the test moves < MOVE_THRESHHOLD admits the
						// moves numbered 1 to 4 of each game, so 100 games pool up to 400 rates.
						samples++;
						sum+=its;
						sumsq+=its*its;
						min = Math.min(min, its);
						max = Math.max(max, its);
					}
				}

				// Game-length statistics use every game played, including the moves whose rates
				// were not sampled.
				lengthSum += moves;
				lengthSumSq += moves * moves;

				// Progress is reported only for games that finish without an exception.
				listener.reportProgress(offset + loop + 1);
			}
			catch (final Exception e)
			{
				// A failed game is printed and skipped; any rates it already added stay in sum and
				// sumsq.
				e.printStackTrace();
			}
		}

		final double mean = sum / samples;
		// Population SD from running sums, sqrt(E[x^2] - mean^2): rates 200 and 400 give mean 300
		// and SD sqrt(100000 - 90000) = 100.
		final double SD = Math.sqrt((sumsq / samples) - mean * mean);

		final double lengthMean = lengthSum / SAMPLE_SIZE;
		final double lengthSD = Math.sqrt((lengthSumSq / SAMPLE_SIZE) - lengthMean * lengthMean);

		// The integer instance rounds each figure to a whole number with the default locale's
		// grouping, so the stored values are display strings rather than numbers.
		final NumberFormat formatter = NumberFormat.getIntegerInstance();
		final Map<String, Object> results = new HashMap<>();

		// The searcher's fully qualified class name labels the row.
		results.put(LABEL, searcher.getClass().getName());
		results.put(MEAN, formatter.format(mean));
		results.put(STD_DEV, formatter.format(SD));
		results.put(LENGTH_MEAN, formatter.format(lengthMean));
		results.put(LENGTH_SD, formatter.format(lengthSD));
		// Node rates are only measured for random playouts, so these cells stay blank.
		results.put(NODE_MEAN, "");
		results.put(NODE_SD, "");

		return results;
	}

	/**
	 * Do a series of mini game playouts and return a simple list of
	 * target playout metrics.
	 */
	private Map<String, Object> randomPlayouts(final WorkerListener listener, final int offset)
	{
		// Each warmup call runs playouts for a full SAMPLE_TIME window, and its Stats are
		// discarded.
		for (int i = 0; i < WARMUP; i++)
			mcplayout(SAMPLE_TIME, dw);

		double sum = 0;
		double sumsq = 0;
		double min = Integer.MAX_VALUE;
		double max = Integer.MIN_VALUE;

		double nodeSum = 0;
		double nodeSumSq = 0;
		double lengthSum = 0;
		double lengthSumSq = 0;
		double lengthCount = 0;

		for (int i = 0; i < SAMPLE_SIZE; i++)
		{
			final Stats stats = mcplayout(SAMPLE_TIME, dw);

			// Multiplying and dividing by SAMPLE_TIME leaves stats.its unchanged, so its is the
			// number of playouts completed in one roughly 1000 ms window.
			final double its = (SAMPLE_TIME * stats.its) / SAMPLE_TIME;
			sum += its;
			sumsq += its * its;
			min = Math.min(min, its);
			max = Math.max(max, its);

			// The node figure is the total number of moves played in the window: 2000 playouts
			// averaging 42 moves give 84000.
			nodeSum += stats.sumGameLengths;
			nodeSumSq += stats.sumGameLengths * stats.sumGameLengths;

			lengthSum += stats.sumGameLengths;
			lengthSumSq += stats.sumSqGamelengths;
			// lengthCount accumulates playouts over all windows, so lengthMean is total moves
			// divided by total playouts rather than an average of per-window means.
			lengthCount += its;

			listener.reportProgress(offset + i + 1);
		}

		final double mean = sum / SAMPLE_SIZE;
		final double SD = Math.sqrt((sumsq / SAMPLE_SIZE) - mean * mean);

		final double lengthMean = lengthSum / lengthCount;
		// Same sqrt(E[x^2] - mean^2) form, with sumSqGamelengths holding the sum of each playout's
		// squared length.
		final double lengthSD = Math.sqrt((lengthSumSq / lengthCount) - lengthMean * lengthMean);

		final double nodeMean = nodeSum / SAMPLE_SIZE;
		final double nodeSD = Math.sqrt((nodeSumSq / SAMPLE_SIZE) - nodeMean * nodeMean);

		final NumberFormat formatter = NumberFormat.getIntegerInstance();
		final Map<String, Object> results = new HashMap<>();

		results.put(LABEL, "Random playout");
		results.put(MEAN, formatter.format(mean));
		results.put(STD_DEV, formatter.format(SD));
		results.put(LENGTH_MEAN, formatter.format(lengthMean));
		results.put(LENGTH_SD, formatter.format(lengthSD));
		results.put(NODE_MEAN, formatter.format(nodeMean));
		results.put(NODE_SD, formatter.format(nodeSD));
		return results;
	}


	/**
	 * Per-call totals filled by mcplayout: its counts finished playouts, and the length fields
	 * accumulate historyCount per playout. minLength and maxLength start at 1000000 and -1 and
	 * narrow with each game.
	 */
	static class Stats
	{
		double its;
		double sumGameLengths;
		double sumSqGamelengths;
		double minLength = 1000000;
		double maxLength = -1;
		double durationMs = 0;
	}

	private static final Stats mcplayout(final long duration, final DomainWrapper dw)
	{
		// Domains that may have a random setup get a fresh newInstance for each playout, so setups
		// can vary; all other domains deep-copy the one initial state.
		final boolean isRandom = DomainUtils.mayHaveRandomSetup(dw);

		//placed in heap for reporting.
		final Stats stats = new Stats();
		// nextInt(numActions) picks uniformly from 0 to numActions - 1 and throws
		// IllegalArgumentException if a non-terminal state offers no actions.
		final SplittableRandom rng = new SplittableRandom();

		// 'Timing' is in milliseconds.  Not very accurate, but
		// long enough / frequent enough that it ought not 
		// disproportionately affect small / quick games.
		final long start = System.currentTimeMillis();
		final long end  = start + duration;
		// The clock is checked only between playouts, so a playout begun just before end still
		// completes and the window can run past duration.
		while (System.currentTimeMillis() < end)
		{
			final Domain domCopy = isRandom ? dw.newInstance() : dw.initialState().deepCopy();

			int moves = 0;
			while (!domCopy.isTerminal() && moves++ < MAX_MOVES_PER_GAME)
			{
				final int numActions = domCopy.numActions();
				final int choice = rng.nextInt(numActions);
				domCopy.applyNthAction(choice);
			}

			// Length comes from the domain's historyCount, not from the local moves counter.
			final int gameLength = domCopy.historyCount();
			stats.sumGameLengths += gameLength;
			stats.sumSqGamelengths += gameLength * gameLength;
			stats.its++;
			stats.minLength = Math.min(stats.minLength, gameLength);
			stats.maxLength = Math.max(stats.maxLength, gameLength);
		}

		stats.durationMs = System.currentTimeMillis() - start;
		return stats;
	}

	/**
	 * Dummy method.
	 */
	@Override
	public Map<String, Object> params()
	{
		// Takes no parameters: each call returns a new empty map, and setParams ignores its
		// argument.
		return new HashMap<>();
	}

	/**
	 * Dummy method.
	 */
	@Override
	public void setParams(Map<String, Object> params)
	{
	}

	@Override
	public void htmlTableOfContents(final StringBuilder sb)
	{
		// The anchor uses getSimpleName, matching the h2 id written in paragraph so the link lands
		// on that section.
		sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">Playout/Search Speed</a></li>\n");
	}

	/**
	 * Write a paragraph for each static result
	 */
	@Override
	public void paragraph(final StringBuilder report)
	{
		report.append("<div class=\"section\">\n");
		report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Playout/Search Speed</h2>\n");
		report.append("<table class = \"compact_report\">\n");
		report.append("<tr>");
		report.append("<th>Label</th>");
		report.append("<th>Its/s</th>");
		report.append("<th>SD</th>");
		report.append("<th>Nodes/s</th>");
		report.append("<th>SD</th>");
		report.append("<th>Game length</th>");
		report.append("<th>SD</th>");
		report.append("</tr>\n");

		// Unchecked cast of the list stored under LIST, so doCalculations must have run first.
		final List<Map<String, Object>> resultList =
				(List<Map<String, Object>>) config.get(LIST);

		for (final Map<String, Object> results : resultList)
		{
			// Cells follow the header order: label, iteration rate and its SD, node rate and its
			// SD, game length and its SD.
			report.append("<tr>");
			report.append("<td>").append(results.get(LABEL)).append("</td>");
			report.append("<td>").append(results.get(MEAN)).append("</td>");
			report.append("<td>").append(results.get(STD_DEV)).append("</td>");
			report.append("<td>").append(results.get(NODE_MEAN)).append("</td>");
			report.append("<td>").append(results.get(NODE_SD)).append("</td>");
			report.append("<td>").append(results.get(LENGTH_MEAN)).append("</td>");
			report.append("<td>").append(results.get(LENGTH_SD)).append("</td>");
			report.append("</tr>\n");
		}

		report.append("</table>\n");
		// Footnotes are built from the constants; the warmup is described in seconds, which equals
		// WARMUP only while SAMPLE_TIME is 1000 ms.
		report.append("<p class=\"footnote\">Random: " + WARMUP + " second warmup for the hotspot compiler. " +
				SAMPLE_SIZE + " trials of " + SAMPLE_TIME + "ms each.</p>\n");
		report.append("<p class=\"footnote\">Other: " + SAMPLE_SIZE + " playouts, means calculated over " +
				"the first " + MOVE_THRESHHOLD + " moves only to avoid distortion due to speedup at end of game.</p>\n");
		report.append("</div>\n\n");
	}

	/**
	 * Bounds the moves that smartPlayout samples (while moves < MOVE_THRESHHOLD) and is named in
	 * the footnote.
	 */
	private static final int MOVE_THRESHHOLD = 5;

	@Override
	protected boolean updateRequired()
	{
		return true;
	}

	@Override
	protected List<String> results()
	{
		final List<String> results = new ArrayList<>();
		// Entries must stay in the order of headers(): implementation size, then ratio.
		results.add(config.get(KEY_OUR_BYTES).toString());
		results.add(config.get(KEY_RATIO).toString());
		return results;
	}

	@Override
	protected List<String> headers()
	{
		final List<String> headers = new ArrayList<>();
		headers.add("Implementation Size (bytes)");
		headers.add("Kolmogorov Complexity");
		return headers;
	}

	@Override
	public boolean isGameConsumer()
	{
		return false;
	}
}
