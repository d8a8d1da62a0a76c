/*
 * Estimates how costly the wrapped game's random playouts are by timing them against a Connect 4
 * reference loaded from REF_GAME. doCalculations times four batches of 1000 playouts through
 * doPlayouts: a discarded warmup and a measured run for the reference, then the same pair for the
 * domain. It stores per-playout microseconds, playouts per second and their ratio as formatted
 * strings in the inherited config. paragraph and results read those entries, so doCalculations
 * must complete first.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.WorkerListener;

/**
 * Speed of our playouts compared to a reference implementation (Connect 4),
 * which is a simple benchmark with quite a fast playout speed.
 *
 * Higher complexity means harder.
 */
public final class PlayoutComplexityInfo extends BaseGameStat
{
	private static final String REF_GAME = "mgl/MakeALine/Connect 4.mgl";
	private static final long NS_PER_S = 1_000_000_000;
	//Kill game playouts at this number of moves.
	private static final int MAX_MOVES_PER_GAME = 1000;

	/**
	 * Config keys for the formatted figures, read back by paragraph and results.
	 */
	private static final String KEY_OUR_US = "ourTimeUS";
	private static final String KEY_REF_US = "referenceTimeUS";
	private static final String KEY_OUR_PPS = "ourPPS";
	private static final String KEY_REF_PPS = "referencePPS";
	private static final String KEY_RATIO = "ratio";
	
	public PlayoutComplexityInfo(final DomainWrapper dw, final GameReport parent)
		throws IOException, JSONParserException
	{
		super(dw, parent);
	}

	@Override
	protected void doCalculations(final WorkerListener listener)
	{
		try
		{
			System.out.println("Playout Complexity - loading reference implementation: " + REF_GAME);
			// If loading throws FactoryException or IOException, the catch prints it and none of
			// the keys are written.
			final DomainWrapper c4dw = DomainWrapper.defaultForTesting(REF_GAME);
		
			// 4000 units: the four doPlayouts stages each report offset + 0 to offset + 999, from
			// offsets 0, 1000, 2000 and 3000.
			listener.startWork(4000);

			// Balance warmup / rep count.
			doPlayouts(listener, 0, c4dw, "Playout Complexity - Reference warmup");
			// doPlayouts returns total nanoseconds for 1000 playouts, so .001 of it is nanoseconds
			// per playout: 500,000,000 ns gives trueC4 = 500,000.
			final double trueC4 = .001*doPlayouts(listener, 1000, c4dw, "Playout Complexity - Reference playouts");

			// The domain follows the same warmup-then-measure order, so both timings come after a
			// discarded run of equal size.
			doPlayouts(listener, 2000, dw, "Playout Complexity - warmup");
			final double trueDom = .001*doPlayouts(listener, 3000, dw, "Playout Complexity - playouts");

			// Nanoseconds times .001 gives microseconds per playout: 2,000,000 ns becomes 2000.
			config.put(KEY_OUR_US, Definitions.twodp.format(trueDom*.001));
			config.put(KEY_REF_US, Definitions.twodp.format(trueC4*.001));

			// One second in nanoseconds divided by nanoseconds per playout gives playouts per
			// second: 1e9 / 2,000,000 = 500.
			config.put(KEY_OUR_PPS, Definitions.twodp.format(NS_PER_S/trueDom));
			config.put(KEY_REF_PPS, Definitions.twodp.format(NS_PER_S/trueC4));

			// Per-playout time of the domain over the reference: 2,000,000 / 500,000 = 4, so each
			// playout here takes four times as long as a Connect 4 playout; below 1 means faster
			// than the reference.
			config.put(KEY_RATIO, Definitions.twodp.format(trueDom / trueC4));

			listener.endWork("PlayoutComplexity completed successfully.");
		}
		catch (FactoryException|IOException e)
		{
			e.printStackTrace();
		}
	}

	private static long doPlayouts(final WorkerListener listener, final int offset, final DomainWrapper wrapper, final String stage)
	{
		listener.reportProgress(stage);
		// The timed span also covers the progress calls and the deepCopy of the initial state for
		// each playout, not only the moves.
		final long start = System.nanoTime();
		for (int i=0; i<1000; ++i)
		{
			listener.reportProgress(offset + i);
			// Every playout starts from the same initial state, unlike Performance.mcplayout,
			// which builds a new instance for domains with a random setup.
			final Domain dom = wrapper.initialState().deepCopy();
			// As in Performance, a playout stops after MAX_MOVES_PER_GAME moves, so a game that
			// never reaches a terminal state still ends.
			int moves = 0;
			while (!dom.isTerminal() && moves++ < MAX_MOVES_PER_GAME)
				dom.applyNthAction(ThreadLocalRandom.current().nextInt(dom.numActions()));
		}

		return System.nanoTime() - start;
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
		// The anchor uses getSimpleName, matching the h2 id written in paragraph.
		sb.append("<li><a href=\"#").append(this.getClass().getSimpleName()).append("\">Playout Complexity Estimate</a></li>\n");
	}

	/**
	 * Write a paragraph for each static result
	 */
	@Override
	public void paragraph(final StringBuilder report)
	{
		report.append("<div class=\"section\">\n");
		report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Playout Complexity Estimate</h2>\n");
		report.append("<table class = \"compact_report\">\n");

		report.append("<tr>");
		report.append("<th>Playouts per second</th>");
		// The domain's playout rate, followed by its per-playout microseconds in brackets; &#181;
		// renders as the micro sign.
		report.append("<td>").append(config.get(KEY_OUR_PPS)).append(" (").append(config.get(KEY_OUR_US))
				.append("&#181;s/playout)</td>").append("</td>");
		report.append("</tr>\n");

		report.append("<tr>");
		report.append("<th>Reference Size</th>");
		report.append("<td>").append(config.get(KEY_REF_PPS)).append(" (").append(config.get(KEY_REF_US))
				.append("&#181;s/playout)</td>").append("</td>");
		report.append("</tr>\n");

		report.append("<tr>");
		report.append("<th>Ratio (low is good)</th>");
		// The ratio stored by doCalculations, domain time over reference time.
		report.append("<td>").append(config.get(KEY_RATIO)).append("</td>");
		report.append("</tr>\n");

		report.append("</table>\n");

		report.append("<p class=\"footnote\">");
		report.append("Tavener complexity: the heat generated by playing every possible instance of a game with a perfectly efficient programme. ");
		report.append("Since this is not possible to calculate, Ai Ai calculates the number of random playouts per second and compares it to ");
		report.append("the fastest non-trivial Ai Ai game (Connect 4). ");
		report.append("This ratio gives a practical indication of how complex the game is.  ");
		report.append("Combine this with the computational state space, and you can get an idea of how strong the default (MCTS-based) AI will be.");
		report.append("</p>\n");
		report.append("</div>\n");
	}

	@Override
	protected boolean updateRequired()
	{
		return true;
	}

	@Override
	protected List<String> results()
	{
		final List<String> results = new ArrayList<>();
		// A single entry, paired with the one label returned by headers().
		results.add(config.get(KEY_RATIO).toString());
		return results;
	}

	@Override
	protected List<String> headers()
	{
		final List<String> headers = new ArrayList<>();
		headers.add("Playout Complexity Ratio");
		return headers;
	}

	@Override
	public boolean isGameConsumer()
	{
		return false;
	}
}
