/*
 * Plays one game of the wrapped domain to gather per-move branching statistics, and returns them
 * as an HTML report with a chart and a move animation. At each position, test copies the state
 * once per legal action and searches the resulting position with GUCT to score that action for the
 * mover. It then plays the best-scoring action, repeating until the game ends or MAX_GAME_LEN
 * moves are made. The per-move arrays it fills go to saveHistogram, which draws them with
 * simpleHistogram and writes a PNG. The report names the PNG and GIF by bare file name, so the
 * images resolve only when the HTML sits beside them in analysis/temp.
 */
package aiai.analysis.statistics;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.utility.FileUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import search.GUCT;
import search.WorkerListener;
import search.node.SolvingNode;

/**
 * Branching stats for a game.
 */
public final class BranchingStats {

	/** Maximum number of moves. */
	private static final int MAX_GAME_LEN = 1000;

	/** Private constructor. */
	private BranchingStats() {
	}

	/** Graph colours. */
	private static final Color[] COLOURS = { Colours.PURPLE.getColour(),
		  Colours.RED.getColour(),
		  Colours.GREEN.getColour(),
		  Colours.GOLD.getColour()
	};

	/**
	 * Basic histogram image.
	 *
	 * Lines can accept negative numbers (to remove them from the lines) stops discontinuities.
	 *
	 * @param w
	 *            Image width in pixels.
	 * @param h
	 *            Image height in pixels.
	 * @param ownerNames
	 *            player name by move.
	 * @param owner
	 *            numeric player id by move.
	 * @param vals
	 *            the series to draw; the first one also sets the scale.
	 * @return the image.
	 */
	private static BufferedImage simpleHistogram(final int w,
												 final int h,
												 final String[] ownerNames,
												 final int[] owner,
												 final int[][] vals) {
		// m is a margin of one hundredth of the width, used on every side; for example, w=1200
		// gives m=12.
		final int m = w / 100;
		// The last entry of each series is not drawn, so the column count is one less than the
		// array length.
		final int length = vals[0].length - 1;
		// Integer division keeps all columns the same width, and the image is shrunk to fit them:
		// with w=1200, m=12 and 40 columns, colWidth is 29, width is 1160 and the image is 1184
		// pixels wide rather than 1200.
		final int colWidth = (w - m - m) / length;
		final int width = colWidth * length;
		final int height = h - m - m;
		final BufferedImage bi = new BufferedImage(width + m + m, h, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = bi.createGraphics();
		g2d.setColor(Colours.SILVER.getColour());
		g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		// The vertical scale comes from the first series only, so larger values in the other
		// series plot above the top margin.
		int max = 0;
		for (int midx = 0; midx < length; ++midx) {
			max = Math.max(max, vals[0][midx]);
		}
		// The background has one full-height column per move, tinted with the colour inferred for
		// the player who owns that move.
		for (int midx = 0; midx < length; ++midx) {
			final int x = m + colWidth * midx + colWidth;
			g2d.setColor(Colours.inferPlayerColour(owner[midx], ownerNames[midx]).getColour());
			g2d.fillRect(x - colWidth, m, colWidth, h - m - m);
		}
		// The axis labels are "0" at the baseline and the maximum at the top, each centred
		// vertically on its line in the left margin.
		final BufferedImage zero = ImageProcessing.trim(FontUtilities.createTextImage("0", 0.7, Color.BLACK,
			  m * 2, m * 2));
		final BufferedImage top = ImageProcessing.trim(FontUtilities.createTextImage("" + max, 0.7, Color.BLACK,
			  m * 2, m * 2));
		g2d.drawImage(zero, 0, h - m - zero.getHeight() / 2, null);
		g2d.drawImage(top, 0, m - top.getHeight() / 2, null);
		g2d.setStroke(new BasicStroke(4));
		// Each series becomes one polyline coloured COLOURS[i], so at most four series can be
		// passed.
		for (int i = 0; i < vals.length; ++i) {
			final Path2D p = new Path2D.Double();
			boolean isEmpty = true;
			for (int midx = 0; midx < length; ++midx) {
				final int x = m + colWidth * midx + colWidth / 2;
				// A value v maps to h - m - height*v/max, which puts 0 on the bottom margin and
				// max on the top margin.
				final int y = h - m - height * vals[i][midx] / max;
				// Negative values add no point, so the line joins straight across them instead of
				// breaking, and the first non-negative value starts the path.
				if (vals[i][midx] >= 0) {
					if (isEmpty) {
						p.moveTo(x, y);
						isEmpty = false;
					} else {
						p.lineTo(x, y);
					}
				}
			}
			g2d.setColor(COLOURS[i]);
			g2d.draw(p);
		}
		g2d.dispose();
		return bi;
	}

	/**
	 * Save a histogram showing branching/good/solved.
	 *
	 * @param len
	 *            the number of moves.
	 * @param ownerNames
	 *            player name by move.
	 * @param owner
	 *            numeric player id by move.
	 * @param branches
	 *            1d array of amount of branch by move.
	 * @param smart
	 *            1D array of moves assessed close to the top move, proxy for smart moves.
	 * @param good
	 *            1D array of moves assessed positively (above 0).
	 * @param solved
	 *            1D array with optimal moves (can have -1 if not known).
	 * @return the saved image file.
	 * @throws IOException
	 *             if something goes wrong.
	 */
	private static File saveHistogram(final int len,
									  final String[] ownerNames,
									  final int[] owner,
									  final int[] branches,
									  final int[] smart,
									  final int[] good,
									  final int[] solved) throws IOException {
		// Each series is trimmed to the played length, so vals[0].length equals len and
		// simpleHistogram plots len-1 moves.
		final int[][] vals = new int[][] { Arrays.copyOf(branches, len), Arrays.copyOf(smart, len),
			Arrays.copyOf(good, len), Arrays.copyOf(solved, len) };
		final BufferedImage bi = simpleHistogram(1200, 300, ownerNames, owner, vals);
		final String baseFolder = FileUtils.getAppLocation();
		final File base = new File(baseFolder);
		final File folder = new File(base, "analysis/temp/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The millisecond timestamp gives each run its own image name.
		final File imgFile = new File(folder, "branch_" + System.currentTimeMillis() + ".png");
		ImageIO.write(bi, "png", imgFile);
		return imgFile;
	}

	/**
	 * Do branching stats.
	 *
	 * @param dw
	 *            the domain.
	 * @param listener
	 *            for callbacks.
	 * @param searchTime
	 *            search time per position.
	 * @param spread
	 *            spread for SD - positions within this are marked as 'best'.
	 * @return HTML report.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public static final String test(final DomainWrapper dw, final WorkerListener listener, final double searchTime,
		  final double spread) throws Exception {
		final StringBuilder sb = new StringBuilder();
		// Progress is measured against the move cap, using the move index as the progress value,
		// so a shorter game finishes below full.
		listener.startWork(MAX_GAME_LEN);
		sb.append("<HTML><BODY>");
		sb.append("<header><title>Branching Statistics for ").append(dw.domain().name()).append("</title></header>");
		sb.append("<H1>Branching Statistics for ").append(dw.domain().name()).append("</H1>");
		sb.append("<p>Search time: ").append(searchTime).append("s/move</p>");
		sb.append("<p>Spread: ").append(spread).append(" SDs of best move</p>");
		// All per-move arrays are indexed by move number, which is historyCount taken before the
		// move is played.
		final int[] branches = new int[MAX_GAME_LEN];
		final int[] smart = new int[MAX_GAME_LEN];
		final int[] solved = new int[MAX_GAME_LEN];
		final int[] good = new int[MAX_GAME_LEN];
		final int[] owner = new int[MAX_GAME_LEN];
		final int[] history = new int[MAX_GAME_LEN];
		final double[] topScore = new double[MAX_GAME_LEN];
		final double[] sds = new double[MAX_GAME_LEN];
		final String[] ownerName = new String[MAX_GAME_LEN];

		Domain dom = dw.newInstance();
		while (!dom.isTerminal() && dom.historyCount() < MAX_GAME_LEN) {
			final int numActions = dom.numActions();

			final boolean[] isSolved = new boolean[numActions];
			final double[] scores = new double[numActions];
			double sum = 0;
			double sumsq = 0;

			// bestResult starts at -2 so that the first action scoring above it becomes the best;
			// best stays -1 if none does.
			double bestResult = -2;
			int best = -1;
			int bestDepth = Integer.MAX_VALUE;
			int solvedCount = 0;
			for (int n = 0; n < numActions; ++n) {
				// Each action is tried on a deep copy, so dom stays at the current position for
				// the next action.
				final Domain domCopy = dom.deepCopy();
				domCopy.applyNthAction(n);
				double score = 0;
				int depth = 0;
				if (!domCopy.isTerminal()) {
					final GUCT guct = new GUCT();
					// A fresh search per action, limited to searchTime, is run from the position
					// after that action.
					guct.initForAnalysis(-1, searchTime);
					final String action = guct.search(null, domCopy, null);
					// The search returns the reply's notation, and its index selects the root
					// child whose statistics score this action.
					final int bestN = DomainUtils.actionIndex(domCopy, action);
					if (bestN < 0 || bestN >= domCopy.numActions()) {
						System.out.println("Can't find move " + action + " at move " + dom.historyCount());
						System.out.print("Actions available: ");
						for (final ActionInstance ai : domCopy.generateActions()) {
							System.out.print(ai.notation(domCopy) + ",");
						}
						System.out.println();
						// Unknown reply: leave this action out of the statistics
						continue;
					} else {
						final SolvingNode node = guct.rootNode().nthChild(bestN);
						if (node != null) {
							if (node.isKnown()) {
								// A proven result is read from the mover's viewpoint and counted
								// as solved; depth is signed, positive for a proven win and
								// negative otherwise.
								score = node.knownScore(dom.getOwner());
								isSolved[n] = true;
								solvedCount++;
								depth = score > 0 ? node.depth() : -node.depth();
							} else {
								// An unproven child's mean value is negated when it was recorded
								// for another player, giving the mover's view.
								score = node.scoreOwner() == dom.getOwner() ? node.meanValue() : -node.meanValue();
							}
						}
					}
				} else {
					// A terminal position is scored directly and counts as solved at depth 0.
					score = domCopy.mcScore(dom.getOwner());
					isSolved[n] = true;
					solvedCount++;
					depth = 0;
				}
				sum += score;
				sumsq += score * score;
				scores[n] = score;
				System.out.println("" + n + ": " + score + "/" + depth);
				// The higher score wins. On an equal score the smaller signed depth wins, which
				// prefers quicker wins and longer losses. On equal score and depth, the new action
				// replaces the best with probability 1/n.
				if (score > bestResult || score == bestResult && bestDepth > depth || score == bestResult
					  && bestDepth == depth && ThreadLocalRandom.current().nextInt(n) == 0) {
					bestResult = score;
					best = n;
					bestDepth = depth;
				}
			}

			// These are the population mean and standard deviation over numActions. For example,
			// scores {1,-1} give mean 0, meansq 1 and sd 1, so with spread 1 the threshold low is
			// 1 - 1 = 0.
			final double mean = sum / numActions;
			final double meansq = sumsq / numActions;
			final double sd = Math.sqrt(meansq - mean * mean);
			final double low = bestResult - sd * spread;

			final int idx = dom.historyCount();
			branches[idx] = numActions;
			owner[idx] = dom.getOwner();
			ownerName[idx] = dom.getOwnerName();
			topScore[idx] = bestResult;
			sds[idx] = sd;
			// solved stays -1 unless every action was proven; otherwise it counts the actions
			// equal to the best score, so proven scores {1,1,-1} give 2.
			if (solvedCount < numActions) {
				solved[idx] = -1;
			}
			for (int n = 0; n < numActions; ++n) {
				// smart counts the actions within spread SDs of the best, the best included, and
				// good counts the actions scoring above 0.
				if (scores[n] >= low) {
					smart[idx]++;
				}
				if (scores[n] > 0) {
					good[idx]++;
				}
				if (solvedCount == numActions && scores[n] == bestResult) {
					solved[idx]++;
				}
			}
			// The chosen index is recorded before it is played, so history can replay the game for
			// the animation and for the debug line.
			history[dom.historyCount()] = best;
			if (best < 0) {
				System.out.println("Best move < 0! After " + Arrays.toString(Arrays.copyOf(history, dom.historyCount())));
			}
			dom.applyNthAction(best);
			listener.reportProgress(idx);
		}

		sb.append("<h2>Pretty version</h2>");
		final File imgFile = saveHistogram(dom.historyCount(), ownerName, owner, branches, smart, good, solved);
		sb.append("<img src=\"").append(imgFile.getName()).append("\">");
		sb.append("<dl>");
		sb.append("<dt>Purple</dt><dd>Branching factor</dd>");
		sb.append("<dt>Red</dt><dd>Moves within ").append(spread).append(" SD of best move</dd>");
		sb.append("<dt>Green</dt><dd>Moves evaluating better than draw</dd>");
		sb.append("<dt>Gold</dt><dd>Solved, optimal moves</dd>");
		sb.append("</dl>");

		// A failure while animating is only printed, and the report is still returned without the
		// GIF.
		try {
			sb.append("<h2>Full Game</h2>");
			final String baseFolder = FileUtils.getAppLocation();
			final File base = new File(baseFolder);
			final File folder = new File(base, "analysis/temp/");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			final File gameAnimation = new File(folder, "branch_" + System.currentTimeMillis() + ".gif");
			final int len = dom.historyCount();
			// The recorded actions are replayed from the domain's initial state, up to the number
			// of moves actually played.
			DomainUtils.animateMoves(gameAnimation, dw.initialState(), Arrays.copyOf(history, len), 0, 600, 400);
			sb.append("<p><img src=\"").append(gameAnimation.getName()).append("\"></p>");
		} catch (final Exception e) {
			e.printStackTrace();
		}

		sb.append("<H1>Raw data</H1>");
		sb.append("<table>");
		sb.append("<tr><th>Move</th><th>" + "Player" + "</th><th>Action count</th><th>Best actions</th>"
			  + "<th>Good actions</th><th>Solved actions</th><th>Score</th><th>SD</th></tr>");
		// There is one row per played move, and a solved value that is not positive prints as ???.
		for (int n = 0; n < dom.historyCount(); ++n) {
			sb.append("<tr><td>" + n + "</td>")
			  .append("<td>" + ownerName[n] + "</td>")
			  .append("<td>" + branches[n] + "</td>")
			  .append("<td>" + smart[n] + "</td>")
			  .append("<td>" + good[n] + "</td>")
			  .append("<td>" + (solved[n] > 0 ? solved[n] : "???") + "</td>")
			  .append("<td>" + Definitions.twodp.format(topScore[n]) + "</td>")
			  .append("<td>" + Definitions.twodp.format(sds[n]) + "</td>")
			  .append("</tr>");
		}
		sb.append("</table>");
		sb.append("<dl>");
		sb.append("<dt>Best actions</dt><dd>Within spread 1SD of best move</dd>");
		sb.append("<dt>Good actions</dt><dd>Moves evaluating to better than a draw</dd>");
		sb.append("<dt>Solved actions</dt>"
			  + "<dd>If tree is solved; number of moves evaluating to the nash equilibrium, ??? otherwise.</dd>");
		sb.append("<dt>Score</dt><dd>Score relative to player, 1=win, -1=loss.</dd>");
		sb.append("<dt>SD</dt><dd>Standard deviation of scores</dd>");
		sb.append("</dl>");
		listener.endWork("");
		sb.append("</BODY></HTML>");
		listener.endWork("");
		return sb.toString();
	}

}
