/*
 * Runs a tournament of games between teams, each team pairing a search configuration with a
 * domain, and plots each team's running score with a Bayesian confidence band. showTests opens
 * this chart and a "Last Game" board window, then plays numTrials games on a ForkJoinPool of
 * numThreads threads. Each game picks two teams from its trial index, builds both domain instances
 * from one seed, and records the outcome in the shared ArenaResults. Worker threads call repaint
 * after each game so paintComponent redraws from those results, and reportPlay hands the final
 * board to the Swing event thread.
 */
package aiai.analysis.arena;

import aiai.analysis.Play;
import aiai.gui.DomainView;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.FontUtilities;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import search.Search;
import search.book.openings.OpeningTable;

import springutils.GuiGlobals;

/**
 * Match a collection of search/domain combinations.
 */
public class ArenaView extends JPanel {
	private static final String BEST_OPENING_MOVE = "bestOpeningMove";
	public static final String REFERENCE_AI = "referenceAI";
	public static final String CONFIDENCE_DUMMY_GAMES = "confidenceDummyGames";
	public static final String RANDOM_MOVES_AT_START = "randomMovesAtStart";
	public static final String NUM_THREADS = "numThreads";
	public static final String NUM_TRIALS = "numTrials";
	private static final long serialVersionUID = -1L;
	private static final int INSET = 60;
	private static final int DIAMETER = 4;
	private static final Color bg = Color.white;
	/**
	 * Holds the larger of the search count and the domain count; positions beyond either list
	 * reuse entry 0 of that list.
	 */
	final Team[] teams;
	final ConfidenceIntervals confidence;
	private final int numTrials;
	final int numThreads;
	private final String[] sLabels;
	private final String[] dLabels;
	final OpeningTable[] openingTables;
	/**
	 * Number of pseudo-games added to every snapshot before its mean and interval are computed;
	 * each counts as half a point, pulling early estimates toward 0.5.
	 */
	final int dummy;
	private DomainView dv;
	final int randomMovesAtStart;
	final boolean useReferenceAI;
	private final DistinctColourGenerator dsg;
	final ArenaResults results;
	final boolean strictOpening;
	

	public ArenaView(Map<String,Object> params,
			String[] searchName, Map<String,Object>[] searchConfig,
			String[] sLabels, String[] dLabels,
			DomainWrapper... dw) {
		// Example: three search names and one DomainWrapper give three teams, all playing on
		// dw[0]; searchConfig must be at least as long as searchName.
		teams = new Team[Math.max(searchName.length, dw.length)];
		for (int idx=0;idx<teams.length;idx++) {
			int sidx = (idx < searchName.length) ? idx : 0;
			int didx = (idx < dw.length) ? idx : 0;
			teams[idx] = new Team(searchName[sidx], searchConfig[sidx], dw[didx]);
		}
		confidence = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(params, "confidence%", 95.0));
		numTrials = JSONUtilities.findInt(params, NUM_TRIALS, 1);
		numThreads = JSONUtilities.findInt(params, NUM_THREADS, 1);
		randomMovesAtStart = JSONUtilities.findInt(params, RANDOM_MOVES_AT_START, 4);
		dummy = JSONUtilities.findInt(params, CONFIDENCE_DUMMY_GAMES, 20);
		useReferenceAI = JSONUtilities.findBoolean(params, REFERENCE_AI, true);
		this.sLabels = sLabels;
		this.dLabels = dLabels;
		this.dsg = new DistinctColourGenerator(teams.length, true);
		// With no opening tables, showTests passes null openings to Play.play, and strictOpening
		// stays false regardless of params.
		this.openingTables = null;
		this.strictOpening = false;
		this.results = new ArenaResults(teams.length, numTrials);
	}

	/**
	 * Constructs a ArenaView
	 */
	public ArenaView(OpeningTable[] openingTables, Map<String, Object> params, List<SearchRef> searches, String[] dLabels,
			DomainWrapper... dw) {
		int numSearches = searches.size();
		teams = new Team[Math.max(numSearches, dw.length)];
		for (int idx=0;idx<teams.length;idx++) {
			int sidx = (idx < numSearches) ? idx : 0;
			int didx = (idx < dw.length) ? idx : 0;
			teams[idx] = new Team(searches.get(sidx).searchName,
								  searches.get(sidx).searchConfig, dw[didx]);
		}
		
		this.openingTables = openingTables;
		this.strictOpening = JSONUtilities.findBoolean(params, BEST_OPENING_MOVE, false);

		confidence = ConfidenceIntervals.fromPct(JSONUtilities.findDouble(params, "confidence%", 95.0));
		numTrials = JSONUtilities.findInt(params, NUM_TRIALS, 1);
		numThreads = JSONUtilities.findInt(params, NUM_THREADS, 1);
		randomMovesAtStart = JSONUtilities.findInt(params, RANDOM_MOVES_AT_START, 4);
		dummy = JSONUtilities.findInt(params, CONFIDENCE_DUMMY_GAMES, 20);
		useReferenceAI = JSONUtilities.findBoolean(params, REFERENCE_AI, true);
		this.results = new ArenaResults(teams.length, numTrials);
		
		// One label per search rather than per team; getTeamName wraps the index modulo this
		// length when there are more teams than searches.
		sLabels = new String[numSearches];
		for (int i=0;i<sLabels.length;i++) {
			sLabels[i] = searches.get(i).description;
		}
		this.dsg = new DistinctColourGenerator(teams.length, true);
		this.dLabels = dLabels;
		System.out.println("Checkpoint 1");
	}

	/**
	 * Same as the table-taking constructor, with no opening tables.
	 */
	public ArenaView(Map<String, Object> params, List<SearchRef> searches, String[] dLabels, DomainWrapper... dw) {
		this(null, params, searches, dLabels, dw);
	}

	
	
	/**
	 * Default parameter map for callers; note numTrials defaults to 1000 here, while the
	 * constructors fall back to 1 when the key is absent.
	 */
	public static Map<String,Object> parameters() {
		Map<String,Object> values = new HashMap<>();
		values.put(NUM_TRIALS, 1000);
		values.put(NUM_THREADS, 1);
		values.put(RANDOM_MOVES_AT_START, 4);
		values.put(CONFIDENCE_DUMMY_GAMES, 20);
		values.put(REFERENCE_AI, Boolean.TRUE);
		values.put(BEST_OPENING_MOVE, Boolean.FALSE);
		values.put("confidence%", 95.0);
		return values;
	}

	/**
	 * Maps a probability to a pixel offset below the top inset, clamping values outside 0..1: 1.0
	 * gives 0 and 0.0 gives the full plot height. Example: panel height 600 gives plot height 480,
	 * so f=0.25 gives 360.
	 */
	final int normalise(double f) {
		int height = getHeight() - INSET * 2;
		if (f < 0.0)
			return height;
		if (f > 1.0)
			return 0;
		return (int) ((1.0 - f) * height);
	}

	public void paintComponent(Graphics gg) {
		Graphics2D g = (Graphics2D) gg;
		FontMetrics fm = g.getFontMetrics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				            RenderingHints.VALUE_ANTIALIAS_ON);
		drawBackground(g);
		drawAxes(g);
		labelAxes(g, fm);
		drawGraph(g);
		drawColourKey(g);
	}

	/**
	 * Stacks legend rows upward from the bottom inset, last team first so team 0 lands on top.
	 * Each row is right-aligned text plus a spot whose outer ring and inner dot use the same
	 * spread and exact colours as the graph. The results summary goes above them once fpbCount is
	 * positive.
	 */
	void drawColourKey(Graphics2D g) {
		final int SPOT_HT = getHeight() / 25;
		int height = getHeight() - INSET;
		for (int p = teams.length-1; p>=0; p--) {
			String text = getTeamName(p) + " " + getScore(p);
			Font f = g.getFont();
			f = FontUtilities.findBestFontForLabelList(g, f.getFontName(), f.getStyle(), 
														getWidth(), SPOT_HT, text);
			BufferedImage t = FontUtilities.createTextImage(text,f,Color.BLACK);
			height -= SPOT_HT;
			g.drawImage(t, getWidth()-INSET-t.getWidth(), height, null);
			
			BufferedImage spot = new BufferedImage(SPOT_HT, SPOT_HT, BufferedImage.TYPE_INT_ARGB);
			Graphics2D spot2D = spot.createGraphics();
			spot2D.setColor(dsg.getSpreadColour(p));
			spot2D.fillOval(0, 0, SPOT_HT, SPOT_HT);
			spot2D.setColor(dsg.getExactColour(p));
			spot2D.fillOval(SPOT_HT/4, SPOT_HT/4, SPOT_HT/2, SPOT_HT/2);
			g.drawImage(spot, getWidth()-INSET-t.getWidth()-spot.getWidth(), height, null);
		}
		
		if (results.fpbCount > 0) {
	        String text = results.summary(confidence);		
			Font f = g.getFont();
			f = FontUtilities.findBestFontForLabelList(g, f.getFontName(), f.getStyle(), 
					getWidth(), SPOT_HT, text);
			BufferedImage t = FontUtilities.createTextImage(text,f,Color.BLACK);
			height -= SPOT_HT;
			g.drawImage(t, getWidth()-INSET-t.getWidth(), height, null);
		}
	}
	
	/**
	 * Label arrays may be shorter than teams, hence the modulo; if building a search instance
	 * throws, Team.toString is used instead.
	 */
	private String getTeamName(int p) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append((dLabels != null) ? dLabels[p % dLabels.length] : teams[p].dw.domain().name());
			sb.append(" @ ");
			sb.append((sLabels != null) ? sLabels[p  % sLabels.length] : teams[p].searchInstance().toString());
			return sb.toString();
		} catch (Exception e) {
			return teams[p].toString();
		}
	}
	private String getScore(int teamId) {
		return results.teamSummary(confidence, teamId, dummy);
	}

	/**
	 * Two passes: first every team's interval bars, then every team's mean dots in normal paint
	 * mode, so dots are never hidden under another team's bars. Column i is trial snapshot i,
	 * xscale pixels wide.
	 */
	void drawGraph(Graphics2D g) {
		int xscale = getXScale();

		// Draw the uncertainty intervals
		g.setXORMode(this.getBackground()); // Prevents overwrite when we have
											// multiple results to display.
		for (int p = 0; p < teams.length; p++) {
			for (int i = 0; i < results.pcounts[p]; i++) {
				Snapshot snap = results.results[p][i];
				if (snap != null) {
					// Example: count 10, total 14, dummy 20 gives ct 30 and mean 34/60 ≈ 0.567;
					// with no games the mean is exactly 0.5.
					int ct = snap.count + dummy;
					double mean = (snap.total + dummy) / (2.0*ct);
					BayesianStats hs = new BayesianStats(mean, ct);
					int l1 = INSET + normalise(hs.lowerBound(confidence));
					int u1 = INSET + normalise(hs.upperBound(confidence));
					g.setColor(dsg.getSpreadColour(p));
					// The upper bound maps to the smaller y, so the bar starts at u1; abs keeps
					// the height non-negative either way.
					g.fillRect(i * xscale + INSET, u1, xscale, Math.abs(u1 - l1));
				}
			}
		}

		// Draw the mean values
		g.setPaintMode();
		for (int p = 0; p < teams.length; p++) {
			for (int i = 0; i < results.pcounts[p]; i++) {
				Snapshot snap = results.results[p][i];
				if (snap != null) {
					int ct = snap.count + dummy;
					double mean = (snap.total + dummy) / (2.0*ct);
					BayesianStats hs = new BayesianStats(mean, ct);
					int w1 = normalise(hs.w1);
					// The dot diameter grows with the horizontal scale and is centred on the
					// column's left edge and the value's y.
					int d = DIAMETER * xscale;
					g.setColor(dsg.getExactColour(p));
					g.fillOval(i * xscale - d / 2 + INSET, w1 - d / 2 + INSET, d, d);
				}
			}
		}
	}

	void labelAxes(Graphics2D g, FontMetrics fm) {
		int xscale = getXScale();
		String message = "Number of Trials";
		Rectangle2D rect = fm.getStringBounds(message, g);
		g.drawString(message, (int) (this.getWidth() - rect.getWidth()) / 2,
				(int) (this.getHeight() - rect.getHeight()));
		// Eleven ticks from 0 to numTrials in tenths, using integer division: numTrials 1000 gives
		// steps of 100, and any numTrials under 10 labels every tick 0.
		for (int i = 0; i < 11; i++) {
			message = "" + (i * (numTrials / 10));
			rect = fm.getStringBounds(message, g);
			g.drawString(message, (int) (INSET + i * (numTrials / 10) * xscale - rect.getWidth() / 2), (int) (this.getHeight() - INSET + 1 + rect.getHeight()));
		}

		message = "w";
		rect = fm.getStringBounds(message, g);
		g.drawString(message, 0, (int) (INSET + (this.normalise(0.5) + rect.getHeight() / 2.0)));

		message = "0.0";
		rect = fm.getStringBounds(message, g);
		g.drawString(message, (int) (INSET - rect.getWidth() - 1),
				(int) (INSET + (this.normalise(0.0) + rect.getHeight() / 2.0)));

		message = "0.5";
		rect = fm.getStringBounds(message, g);
		g.drawString(message, (int) (INSET - rect.getWidth() - 1),
				(int) (INSET + (this.normalise(0.5) + rect.getHeight() / 2.0)));

		message = "1.0";
		rect = fm.getStringBounds(message, g);
		g.drawString(message, (int) (INSET - rect.getWidth() - 1),
				(int) (INSET + (this.normalise(1.0) + rect.getHeight() / 2.0)));
	}

	/**
	 * Pixels per trial along x, never below 1. Example: width 1060 with 1000 trials gives
	 * (1060-60)/1000 = 1.
	 */
	int getXScale() {
		return Math.max(1, (this.getWidth() - INSET) / numTrials);
	}

	void drawAxes(Graphics2D g) {
		g.setColor(Color.BLACK);
		g.drawLine(INSET - 1, INSET / 2, INSET - 1, this.getHeight() - INSET / 2);
		g.drawLine(INSET / 2, this.getHeight() - INSET + 1, this.getWidth() - INSET / 2, this.getHeight() - INSET + 1);
	}

	void drawBackground(Graphics2D g) {
		g.setColor(bg);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * One pixel per trial across and half that down, plus insets on both sides.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(numTrials + 2 * INSET, numTrials / 2 + 2 * INSET);
	}

	/**
	 * Blocks the calling thread until every trial has finished, then draws the results summary and
	 * repaints the chart frame.
	 */
	public JFrame showTests() {
		/*
		 * Create the main window
		 */
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<teams.length;i++) {
			if (i > 0)
				sb.append(" vs ");
			sb.append(teams[i]);
		}
		sb.append(" @"+confidence.description);
		System.out.println("Checkpoint 2: "+sb.toString());
		JFrame jf = newFrame(sb.toString(), this, getPreferredSize());
		
		dv = new DomainView();
		newFrame("Last Game", dv, new Dimension(600,400));
		
		/*
		 * Start worker threads.
		 */
		System.out.println("Starting " + numThreads + " worker threads.");
		List<Task> tasks = new ArrayList<>();
		// One task per trial; only its index varies, and it alone decides which pair of teams
		// plays.
		for (int idx = 0; idx < numTrials; idx++) {
			tasks.add(new Task(idx));
		}
		// Actual workload, executed for each game
		Consumer<? super Task> action = task -> {
			try {
				int i = task.idx;
				int searchA, searchB;
				// Full round robin over all ordered pairs, skipping self-play. Example with 3
				// teams: matchCount 6; cycle 1 gives A=0, B=1, bumped to 2 since B≥A; cycle 4
				// gives A=2, B=0.
				if ((!useReferenceAI) || (teams.length <= 1)) {
					int matchCount = teams.length * (teams.length - 1);
					int cycle = i % matchCount;
					searchA = cycle / (teams.length-1);
					searchB = cycle % (teams.length-1);
					if (searchB >= searchA)
						searchB ++;
				} else {
					// Team 0 is the reference and meets every other team, alternating who moves
					// first. With 3 teams: cycles 0..3 give (0,1), (1,0), (0,2), (2,0).
					int matchCount = 2 * (teams.length - 1);
					int cycle = i % matchCount;
					// First or second? Alternate.
					searchA = ((cycle & 1) == 0) ? 0 : 1 + cycle / 2;
					searchB = ((cycle & 1) == 0) ? 1 + cycle / 2  : 0;
				}

				System.out.println("Thread " + i
						+ " is matching {" + searchA + "," + searchB + "}");
				
				// One seed shared by both domain instances, so the two sides' domains are built
				// from the same seed.
				long seed = FastRandom.seed();
				Search[] s = new Search[] { teams[searchA].searchInstance(),
						                    teams[searchB].searchInstance() };
				Domain[] d = new Domain[] { teams[searchA].domInstance(seed),
						                    teams[searchB].domInstance(seed) };
				OpeningTable[] o = (openingTables == null) ? null :
					               new OpeningTable[] {openingTables[searchA], openingTables[searchB]}; 
				Play.PlayStats stats = 
						Play.play(o, randomMovesAtStart, null, d, s, strictOpening);
				results.logStats(stats, searchA, searchB);
				if (stats.domFatalError)
					results.errors ++;
				// The result is scored from the first player's domain instance, d[0].
				results.addResult(d[0], d[0].mcScore(1), searchA, searchB, stats.gameLength);
				System.out.println("Evaluations: " + Arrays.toString(stats.aiEvaluation));
				reportPlay(d[0]);
				repaint();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		};
		
		// Run the parallel stream in its own pool to control the number of threads
		ForkJoinPool myPool = new ForkJoinPool(numThreads);
		try {
			myPool.submit(() -> tasks.parallelStream().forEach(action)).get();
			results.drawSummary();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		
		jf.repaint();
		return jf;
	}

	/**
	 * Frames dispose rather than exit on close and are shown at once, placed relative to the
	 * global default dialog parent.
	 */
	private static JFrame newFrame(String title, Component child, Dimension dimension) {
		JFrame jf = new JFrame(title);
		jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jf.add(BorderLayout.CENTER,child);
		jf.setPreferredSize(dimension);
		jf.pack();
		jf.setLocationRelativeTo(GuiGlobals.getDefaultDialogParent());
		jf.setVisible(true);
		return jf;
	}
	
	/**
	 * Rendering is deferred to the Swing event thread and sized to the view at that moment; every
	 * game is drawn with team 0's domain configuration.
	 */
	private void reportPlay(final Domain domain) {
		SwingUtilities.invokeLater(() -> {
			BufferedImage bi = DomainUtils.renderBoard(teams[0].dw.domConfig(), domain, dv.getWidth(), dv.getHeight(), null);
			dv.setImage(bi);
		});
	}
	
	/**
	 * Carries only the trial index used to choose the pairing.
	 */
	public final class Task {
		final int idx;
		public Task(int idx) {
			this.idx = idx;
		}
	}
}
