package aiai.analysis.statistics;

import aiai.analysis.utility.TestUtilities;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.utility.FileUtils;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;

import game.misc.FillTheBoard;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.DisplayNode;
import search.node.SolvingNode;
import search.test.Random;

/**
 * Complexity reports for a game: Kolmogorov complexity, state space estimate
 * and game tree statistics for several search algorithms.
 */
public final class ComplexityStats
{

	private ComplexityStats()
	{
	}

	/**
	 * Calculate some statistics for a given searcher.
	 * <p>This method runs 'numTrials' games through using the 'searcher' algorithm, and returns averages.
	 * 
	 * @param listener Monitors progress
	 * @param progressOffset Offset for progress reporting
	 * @param searcher Algorithm to use
	 * @param dw DomainWrapper for domain to use
	 * @param searchTime Thinking time in seconds
	 * @param numTrials Number of games to play
	 * @return Aggregated statistics over all games
	 */
	private static final Stats calc(final WorkerListener listener, final int progressOffset, final Search searcher, final DomainWrapper dw, final double searchTime, final int numTrials) throws Exception
	{
		// One Stats accumulates over all numTrials games; every aggregate is later divided by
		// numTrials, so numTrials must be positive.
		final Stats stats = new Stats(numTrials);
		final Map<String, Object> options = searcher.defaults();
		options.put("maxSearchSecs", Double.valueOf(searchTime));
		options.put("quietMode", Boolean.TRUE);
		options.put("shortcutMode", Boolean.TRUE);
		// A negative iteration cap leaves maxSearchSecs as the only stop condition, so each move
		// costs about searchTime seconds.
		options.put("maxIterations",-1); //always unlimited
		searcher.init(options);
		final Set<Long> visited = new HashSet<>();
		int progress = progressOffset;
		
		for (int n = 0; n < numTrials; ++n)
		{
			final Domain dom = dw.newInstance();
			
			int turns = 0;
			double sumBF = 0;
			double exp = 0;
			int solveHorizon = -1;
			// Hashes are collected here but never read by this method; the state-space estimate
			// builds its own set in ssc.
			visited.add(Long.valueOf(dom.hash()));	// inital state too
			
			while (!dom.isTerminal())	//while the game is going on
			{
				final int numActions = dom.numActions();
				// Summing log10 of each position's move count gives log10 of their product, the
				// game tree size. Example: 3 moves then 4 moves give log10(12), about 1.08.
				exp += Math.log10(numActions);
				sumBF += numActions;
				
				final String move = searcher.search(null, dom, null);
				
				// If we haven't found a known horizon, try again - might know it now
				if (solveHorizon < 0)
				{
					final DisplayNode temp = searcher.rootNode();
					if
					(
						temp != null
						&&
						temp instanceof SolvingNode
					)
					{
						final SolvingNode node = (SolvingNode)(temp);
						if (node.isKnown())
						{
							// Records the turn before the move is applied, so a position solved
							// from the start gives horizon 0.
							solveHorizon = turns;
						}
					}
				}				
				DomainUtils.applyAction(dom, move);
				visited.add(Long.valueOf(dom.hash()));
				++turns;
			}

			++progress;
			listener.reportProgress(progress);
			
			stats.aggExp += exp;
			// If the start position is already terminal, turns is 0 and this adds NaN, which makes
			// the branching factor report NaN.
			stats.aggBF += (sumBF / turns);
			stats.aggTurns += turns;

			if (solveHorizon >= 0)
			{
				stats.aggSolveHorizon += solveHorizon;
				++ stats.solveCount;
			}
			else
			{
				// Unsolved games count their full length, so the reported horizon is an upper
				// bound averaged over all trials, not only the solved ones.
				stats.aggSolveHorizon += turns;
			}
			
			// Only player 1's result is tallied; a score of 2, or any value not listed, counts as
			// neither a win nor a draw.
			switch(dom.mcScore(1))
			{
			case 0:
				stats.draws += 1;
				break;
			case 1:
				stats.p1wins += 1;
				break;
			case 2:
				// Nothing
				break;
			}
		}
		
		return (stats);
	}

	/**
	 * @param listener Progress monitor
	 * @param progressOffset Used for progress monitoring
	 * @param dw DomainWrapper for testing
	 * @param searchTime Think time
	 * @param numTrials Number of trials
	 * @return Array of seen nodes for each set of trials
	 */
	private static final long[] ssc(final WorkerListener listener, final int progressOffset, final DomainWrapper dw, final double searchTime, final int numTrials)
	{
		final Set<Long> visited = new HashSet<>();
		int progress = progressOffset;
		// seen[n] holds the number of states first reached during pass n; the set persists across
		// passes, so later passes only count newly found states.
		final long[] seen = new long[numTrials];
		int oldSetSize = 0;
		for (int n = 0; n < numTrials; ++n)
		{
			// Each pass runs random playouts for 25 times the per-move search time, measured in
			// wall-clock milliseconds.
			final long end = (long) (System.currentTimeMillis() + 1000.0 * searchTime * 25);
			
			
			while (System.currentTimeMillis() < end)
			{
				final Domain dom = dw.newInstance();
				visited.add(Long.valueOf(dom.hash()));	// inital state too
				
				while (!dom.isTerminal())	//while the game is going on
				{
					//TODO make sure game allows for interrupt during turn
					final int numActions = dom.numActions();
					// Choose one move at random
					final int idx = ThreadLocalRandom.current().nextInt(numActions);
					dom.applyNthAction(idx);
					visited.add(Long.valueOf(dom.hash()));
				}
			}
			
			seen[n] = (visited.size() - oldSetSize);
			oldSetSize = visited.size();
			
			++progress;
			listener.reportProgress(progress);
		}

		return (seen);
	}	


	// This output is a mess. Just redo it all with a canvas.
	private static BufferedImage simpleHistogram(final int w, final int h, final long values[])
	{
		// Integer division can leave unused width; with w=1200 and 7 values, columns are 171 px
		// and the image 1197 px wide. More values than pixels give width 0, which BufferedImage
		// rejects.
		final int colWidth = (w / values.length);
		final int width = colWidth*values.length;
		final int height = h;

	    //Create an image object to draw on
	    final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

	    final Graphics2D g2d = bi.createGraphics();

	    //Set background color
	    g2d.setColor(Colours.SILVER.getColour());
	    g2d.fillRect(0, 0, width, height);
	    
	    double max = 0;
	    for (int midx=0;midx < values.length;++midx)
	    {
	    	max = Math.max(max, values[midx]);
	    }

	    for (int midx=0;midx < values.length;++midx)
	    {
		    final int x = (colWidth*midx);
		    // If every value is 0, max is 0 and the division by zero gives NaN, which casts to a
		    // column height of 0.
		    final int colHeight = (int)((height * values[midx]) / max);	//TODO divide by max or ... something else?
		    final int y = height - colHeight;
		    g2d.setColor(Color.WHITE);	//hex 0xffffff
		    g2d.fillRect(x,y,colWidth,colHeight);
		    g2d.setColor(Colours.BLACK.getColour());
		    g2d.drawRect(x,y,colWidth,colHeight);
	    }
	    
	    g2d.dispose();

		return (bi);
	}
	
	// For search-based stats
	private static final void tableForStats(final StringBuilder sb, final Stats stats, final String header)
	{
		sb.append(header);
		
		sb.append("<TABLE>");
		sb.append("<TR><TH>Game Tree Size</TH><TD>10^").append(Definitions.twodp.format(stats.aggExp / (double)(stats.numTrials))).append("</TD></TR>");
		sb.append("<TR><TH>Branching Factor</TH><TD>").append(Definitions.twodp.format(stats.aggBF / (double)(stats.numTrials))).append("</TD></TR>");
		sb.append("<TR><TH>Game Length</TH><TD>").append(Definitions.twodp.format(stats.aggTurns / (double)(stats.numTrials))).append("</TD></TR>");
		sb.append("<TR><TH>Player 1 Wins</TH><TD>").append(Definitions.twodp.format((100*stats.p1wins) / (double)(stats.numTrials))).append("%</TD></TR>");
		sb.append("<TR><TH>Draws</TH><TD>").append(Definitions.twodp.format((100*stats.draws) / (double)(stats.numTrials))).append("%</TD></TR>");
			
		// The horizon is averaged over all trials, including unsolved games counted at full
		// length, and is only shown when at least one game was solved.
		if (stats.solveCount > 0)
		{
			sb.append("<TR><TH>Solved after</TH><TD>").append(Definitions.twodp.format(stats.aggSolveHorizon / (double)(stats.numTrials))).append("</TD></TR>");
		}

		sb.append("</TABLE>");
	}	
	
	// For state-space stats
	private static final void tableForStats(final StringBuilder sb, final long seen[], final String header) throws IOException
	{
		sb.append(header);
		sb.append("<p>");

		final double first = seen[0];
		final double last = seen[seen.length -1];
		long sum = 0;
		for (long val : seen)
		{
			sum += val;
		}
		// sum/seen.length is integer division, so the mean is truncated before becoming a double.
		final double mean = sum/seen.length;
		
		// The extrapolation needs new states shrinking from first to last; a last pass of 0 means
		// the search saturated, and anything else is reported as inconclusive.
		if (last > 0 && last < first && last < mean)
		{
			// Every pass should reveal fewer nodes than the first
			
			// So assuming geometric progression (which it won't be, really)
			// the total number of nodes we'll ever reach
			// is first/(1-r) where r in (0..1)

			final double r = last/first;

			// Per-pass ratio: the n-th root of last/first
			final double nLogR = Math.log(r);
			// Spreads the overall decay across the passes. Example: first=1000, last=100 over 10
			// passes gives r=0.1 and growth 10^-0.1, about 0.794, so extrapolated is about
			// 1000/0.206, or 4860.
			final double logR = nLogR / seen.length;
			final double growth = Math.exp(logR);
			
			final double extrapolated = first / (1-growth);
			
			sb.append("State Space Complexity: 10^").append(Definitions.twodp.format(Math.log10(extrapolated))).append("<br/>");
			sb.append("First/Last (the lower the better): ").append(Definitions.twodp.format(100*r)).append("%<br/>");

			final File imgFile = saveHistogram(seen);
			sb.append("<img src=\""+imgFile.getName()+"\">");
			sb.append("<br/><em>Table: new nodes reached per pass.</em>");
		}
		else if (last == 0)
		{
			// With nothing new in the last pass, the total of distinct states seen is used
			// directly as the estimate.
			sb.append("State Space Complexity: 10^").append(Definitions.twodp.format(Math.log10(sum))).append("<br/>");
			sb.append("Saturation reached - accuracy very high.<br/>");

			final File imgFile = saveHistogram(seen);
			sb.append("<img src=\""+imgFile.getName()+"\">");
			sb.append("<br/><em>Table: new nodes reached per pass.</em>");
		}
		else
		{
			sb.append("Insufficient thinking time/number of trials for meaningful result.<br/>");
		}
		sb.append("</p>");
	}

	/**
	 * Save image to PNG (as temp file) for later display
	 * @param seen New nodes reached per pass
	 * @return The written image file
	 * @throws IOException
	 */
	private static File saveHistogram(final long[] seen) throws IOException
	{
		final BufferedImage bi = simpleHistogram(1200, 300, seen);
		
		final String baseFolder = FileUtils.getAppLocation();
		final File base = new File(baseFolder);
		final File folder = new File(base, "analysis/temp/");
		if (!folder.exists())
		{
			folder.mkdirs();
		}
		
		// The millisecond timestamp keeps file names apart between reports; two saves in the same
		// millisecond would overwrite one another.
		final File imgFile = new File(folder, "seen_"+System.currentTimeMillis()+".png");
		ImageIO.write(bi, "png", imgFile);
		return imgFile;
	}
	
	/**
	 * Test method - run given game through various search algorithms.
	 * @param dw DomainWrapper for the game to test
	 * @param listener Progress monitor etc
	 * @param searchTime Search time in seconds to use for each algorithm
	 * @param numTrials Number of trials to run for each algorithm
	 * @return Human readable report
	 * @throws Exception
	 */
	public static final String test(final DomainWrapper dw, final WorkerListener listener, final double searchTime, final int numTrials) throws Exception
	{
		final StringBuilder sb = new StringBuilder();
		
		// Four phases of numTrials steps each, matching the progress offsets 0, numTrials,
		// 2*numTrials and 3*numTrials passed below.
		listener.startWork(4*numTrials);
		
		sb.append("<HTML><BODY>");
		sb.append("<header><title>Complexity Statistics for ").append(dw.domain().name()).append("</title></header>");
		sb.append("<H1>Complexity Statistics for ").append(dw.domain().name()).append("</H1>");
		sb.append("<p>Search time: ").append(searchTime).append("s/move</p>");
		sb.append("<p>Trials: ").append(numTrials).append("</p>");
		
		sb.append("<H1>Kolmogorov Complexity</H1>");
		final long ftbSize = ReflectionHelper.getClassSize(FillTheBoard.class);
		final long thisSize = ReflectionHelper.getFullSize(dw.domain().getClass());
		sb.append("<p>Simplest game implementation (class file) uses ").append(ftbSize).append(" bytes</p>");
		sb.append("<p>This game implementation uses ").append(thisSize).append(" bytes</p>");
		// A class size of 1 byte would give ln = 0 and a division by zero here.
		sb.append("<p>Complexity (ln(this)/ln(simplest)): ").append(Definitions.twodp.format(Math.log(thisSize) / Math.log(ftbSize))).append("</p>");
		sb.append("<p>Complexity (this/simplest): ").append( Definitions.twodp.format(((double) thisSize) / ftbSize )).append("</p>");

		// The state-space estimate counts distinct positions by hash, so it is skipped when the
		// domain config turns hashing off.
		if (JSONUtilities.findBoolean(dw.domConfig(), "useGuctHashing", true))
		{
			final long[] histogram = ssc(listener, 0, dw, searchTime, numTrials);
			tableForStats(sb, histogram, "<H1>State Space Estimate</H1>");
		}
		else
		{
			sb.append("<H1>State Space Estimate</H1>");
			sb.append("<p>Can't measure State Space - position hashes not available.</p>");
		}
		
		// Random search
		final Stats randomStats = calc(listener, numTrials, new Random(), dw, searchTime, numTrials);
		tableForStats(sb, randomStats, "<H1>Game Complexity Statistics - Random</H1>");
			
		// GUCT search
		final Stats uctStats = calc(listener, 2*numTrials, new GUCT(), dw, searchTime, numTrials);
		tableForStats(sb, uctStats, "<H1>Game Complexity Statistics - GUCT</H1>");
	
		if (dw.domain().isHeuristic())
		{
			final Stats abStats = calc(listener, 3*numTrials, new AlphaBeta(), dw, searchTime, numTrials);
			tableForStats(sb, abStats, "<H1>Game Complexity Statistics - AlphaBeta</H1>");
		}
		else
		{
			sb.append("<H1>Game Complexity Statistics - AlphaBeta</H1>");
			sb.append("<p>This game does not support alpha beta search.</p>");			
		}
		
		sb.append("<H1>Definitions and Notes</H1>");
		sb.append("<dl>");
		sb.append("<dt>State Space estimate</dt><dd>Inferred total size of state space based on number of new nodes visited with per trial and assuming geometric progression. Each trial is as many random playouts as possible in a set time. The histogram is there to give you some small confidence that the inference is valid. first/last % should be 0 <= r <= 100. Smaller values suggest we have seen more of the tree; and therefore have more accurate results. </dd>");
		sb.append("<dt>Game tree Size</dt><dd>Product of {number of moves available} at each position in game.</dd>");
		sb.append("<dt>Branching factor</dt><dd>Mean of {number of moves available} at each position in game.</dd>");
		sb.append("<dt>Game length</dt><dd>Number of moves in game; count may be implementation dependent.</dd>");
		sb.append("<dt>Player 1 wins</dt><dd>Percentage of games in which player 1 wins; may suggest bias if not roughly equal to {100-draws-p1 wins} in a two player game.</dd>");
		sb.append("<dt>Draws</dt><dd>Percentage of games in which player 1 neither wins nor loses; aesthetically, this should be as low as possible.</dd>");
		sb.append("<dt>Solved after</dt><dd>Move in game at which the AI could solve the position; starting position is 0.</dd>");
		sb.append("<dt>Random</dt><dd>Random move selection.</dd>");
		sb.append("<dt>GUCT</dt><dd>UCT with lazy win propagation.</dd>");
		sb.append("<dt>AlphaBeta</dt><dd>Alpha Beta search.</dd>");
		sb.append("</dl>");
		
		listener.endWork("");
		sb.append("</BODY></HTML>");
		
		listener.endWork("");
		return (sb.toString());
	}

	/**
	 * Kolmogorov complexity test on all files.
	 * @param listener Progress etc
	 * @return Human readable report
	 * @throws Exception
	 */
	public static final String kolmogorovComplexityAll(final WorkerListener listener) throws Exception
	{
		final StringBuilder sb = new StringBuilder();
		
		final List<String> matchingFiles = FileUtils.findMatchingFiles("mgl", "mgl");
		listener.startWork(matchingFiles.size());
		int progress = 0;
		
		sb.append("<html><body>");
		sb.append("<h1>Complexity</h1>");
		sb.append("<table>");
		sb.append("<tr>");
		sb.append("<th>File</th>");
		sb.append("<th>Bytes</th>");
		sb.append("<th>ln(this)/ln(simplest)</th>");
		sb.append("<th>this/simplest</th>");
		sb.append("</tr>");
		final long ftbSize = ReflectionHelper.getClassSize(FillTheBoard.class);
		for (final String filename : matchingFiles)
		{
			listener.reportProgress(progress++);
			// The file name is sent through the progress channel as a text update.
			listener.reportProgress(filename);	// Cheap and nasty
			
			sb.append("<tr><th>").append(FileUtils.relativeFilename(filename)).append("</th>");
			DomainWrapper dw;
			try
			{
				if (!TestUtilities.isValid(filename))
				{
					// Invalid files leave the row open with only its header cell written.
					continue;
				}
				
				dw = DomainWrapper.defaultForTesting(filename);
				final long thisSize = ReflectionHelper.getFullSize(dw.domain().getClass());
				sb.append("<td>").append(thisSize).append("</td>");
				sb.append("<td>").append( Definitions.twodp.format(Math.log(thisSize) / Math.log(ftbSize)) ).append("</td>");
				sb.append("<td>").append( Definitions.twodp.format(((double) thisSize) / ftbSize ) ).append("</td>");
				sb.append("</tr>");
			} catch (Exception e)
			{
				e.printStackTrace();
			}	
		}
		listener.endWork("");
		sb.append("</table>");
		sb.append("</BODY></HTML>");
		
		listener.endWork("");
		return (sb.toString());
	}
	
	// ------------------------------------------------------------
	
	private static class Stats
	{
		public double aggExp;	// Sum of the (log of the) sizes for each game
		public double aggBF;	// Sum of the branching factors for each game
		public double aggTurns;	// Sum of the game lengths
		public final int numTrials;
		public double p1wins;
		public double draws;
		public double aggSolveHorizon;
		public int solveCount;
		
		public Stats(final int numTrials)
		{
			this.numTrials = numTrials;
		}
	}
	
}
