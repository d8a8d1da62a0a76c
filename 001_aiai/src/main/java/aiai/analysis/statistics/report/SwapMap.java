/*
 * Builds a heatmap of how often the second player would take the swap after each possible first
 * move, and adds it to an HTML game report. doCalculations skips games that may have a random
 * setup or lack a pie rule. Otherwise, for each root move it copies the start position, applies
 * the move and, if a swap is legal, counts the swap when a short search picks it or when searchVal
 * scores it above the search's own choice. Per-cell rates become colours rendered over the board
 * and saved as a PNG whose path goes into config, which htmlTableOfContents and paragraph read
 * later.
 */
package aiai.analysis.statistics.report;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.Node;
import search.node.SolvingNode;

/**
 * Analyzes tendency to swap first-move vs outcome of first-move
 * intended for two-player games with first-move advantage
 */
public class SwapMap extends BaseGameStat 
{
    /**
     * Config key for the saved image path; both HTML methods emit nothing while it is absent.
     */
    private final static String SWAP_HEATMAP = "swapHeatmap";
	/**
	 * Passes over all root moves; also the divisor for hit weights and quoted in the footnote.
	 */
	private final static int NUM_TRIALS = 100;
	/**
	 * Seconds per search, passed as maxSearchSecs and quoted in the footnote.
	 */
	private final static double THINK_TIME = 0.1;
	
	//-------------------------------------------------------------------------

	public SwapMap(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
	{
		super(dw, parent);
	}

	//-------------------------------------------------------------------------
	
	/**
	 * Does the "real" calculations on supplied DomainWrapper
	 * @param listener	Listener to report progress to
	 */
	@Override
	protected void doCalculations(WorkerListener listener)
	{
		Domain domain = dw.domain();
		Game game = (Game)domain;
		
		// Both early returns skip startWork and endWork and store no image, so the report sections
		// stay empty.
		if (DomainUtils.mayHaveRandomSetup(dw))
			return;
		
		if (!DomainUtils.hasPieRule(dw))
			return;
		
		final int cellCount = game.topology().cellCount();
		
		// Heuristic domains are searched with AlphaBeta, all others with GUCT; the same instance
		// serves every search below.
		final Search search = domain.isHeuristic() ? new AlphaBeta() : new GUCT();
		
		final Map<String, Object> settings = search.defaults();
		settings.put("maxSearchSecs", THINK_TIME);
	    settings.put("quietMode", Boolean.valueOf(true));
	    settings.put("shortcutMode", Boolean.valueOf(true));
		search.init(settings);
		
		try
		{
			//-----------------------------------------------------------------
			// All games where we may have legal swaps
			//-----------------------------------------------------------------
			
			final Drawer drawer = game.getDrawer(parent.imageWidth, parent.imageHeight, DomainUtils.displayFlags(dw));
			
			// Indexed by the destination cell from toCell, so each destination must lie in
			// 0..cellCount-1.
			double [] heat = new double[cellCount];
			double [] hits = new double[cellCount];
			Color [] colours = new Color[cellCount];
	
			// Progress only advances when a swap exists, so the reported count can stay below this
			// total.
			listener.startWork(NUM_TRIALS*cellCount);
			
			//-----------------------------------------------------------------
			// Iterate
			//-----------------------------------------------------------------
	
			int count = 0;
			// One start position and one action list are reused by every trial; each move is
			// applied to a deep copy so newDom keeps its initial state.
			Domain newDom = dw.newInstance();
			List<? extends ActionInstance> actions = newDom.generateActions();

			for (int trial = 0; trial < NUM_TRIALS; ++trial)
			{
				// Iterate over the root moves
				for (int i = 0; i < newDom.numActions(); ++i)
				{
					ActionInstance actionInstance = actions.get(i);
					int to = actionInstance.toCell(newDom);
					// Counted even when no swap is legal, so such positions lower the cell's swap
					// rate.
					hits[to]++;
			
					Domain searchDom = newDom.deepCopy();
					searchDom.applyNthAction(i);
					
					// Check if we can do a swap
					int swapMove = DomainUtils.findSwap(searchDom);
					// A negative result means no swap move is available after this first move.
					if (swapMove >= 0)
					{
						String action = search.search(null, searchDom, null);
						// A direct choice of Swap counts at once; otherwise both options are
						// scored and compared.
						if (action.equalsIgnoreCase("Swap"))
						{
							heat[to]++;
						}
						else
						{
							// We MUST evaluate the Swap action
							double swapScore = searchVal(search, (Game)searchDom, swapMove);
					
							// However, we could have already evaluated this other action...
							double moveScore = searchVal(search, (Game)searchDom, DomainUtils.actionIndex(searchDom, action));
							
							// A tie does not count as a swap.
							if (swapScore > moveScore)
								heat[to]++;
						}
						
						// Might as well report progress
						count++;
						listener.reportProgress(count);
					}
				}
			}
			
			//-----------------------------------------------------------------
			// Render!
			//-----------------------------------------------------------------
			
			for (int c = 0; c < cellCount; ++c)
			{
				// Cells no root move reaches keep a null colour and zero weight.
				if (hits[c] > 0)
				{
					// Example: a cell reached once per trial gets 100 hits; 25 swaps give heat
					// 0.25 and weight 100/100*0.8 = 0.8; two moves reaching that cell would give
					// weight 1.6.
					heat[c] /= hits[c];
					hits[c] /= (double)NUM_TRIALS;
					hits[c] *= 0.8;
					
					// Convert to a hue for the moment
					colours[c] = heatColour((float)heat[c]);
				}
			}
			
			BufferedImage image = drawer.renderOver(colours, hits, false);
			
			// Save it to somewhere sensible - same directory as final report
			final File folder = reportFile.getParentFile();
			// Written beside the report file, named after the domain with _moves.png appended.
			final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name() + "_moves.png"));
			ImageIO.write(image, "png", imgFile);

			config.put(SWAP_HEATMAP, imgFile.toString());
		}
		catch (final Exception e)
		{
			// On any failure nothing is stored in config, yet endWork below still runs.
			e.printStackTrace();
		}
		
		listener.endWork("SwapMap work complete");
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Scores the position after the given move (negative for a null move)
	 * from the point of view of the owner of the given game.
	 */
	private final static double searchVal(Search search, Game dom, int move) throws Exception
	{
		// Works on a copy so the caller's position is unchanged for the next comparison.
		Game copy = dom.deepCopy();
		
		// negative indicates 'null' move
		if (move < 0)
			copy.nullMove();
		else
			copy.applyNthAction(move);
		
		// Special case: once you've made a move, you can't recompute it from scratch!
		if (copy.isTerminal())
			return copy.mcScore(dom.getOwner());
		
		// The score is read from the root node of this latest search, so no other search may run
		// between these lines.
		String best = search.search(null, copy, null);
		int action = DomainUtils.actionIndex(copy, best);
		Node bestNode = search.rootNode().nthChild(action);
		double value = 0.0;
		// A solved node gives its exact score for the owner; otherwise the mean is negated when
		// the node was scored for the other player.
		if (bestNode instanceof SolvingNode && ((SolvingNode)bestNode).isKnown())
		{
			value = ((SolvingNode)bestNode).knownScore(dom.getOwner());
		}
		else
		{
			value= bestNode.scoreOwner() == dom.getOwner() ? bestNode.meanValue() : -bestNode.meanValue();
		}
		
		return value;
	}

	//-------------------------------------------------------------------------
	
	@Override
	public void htmlTableOfContents(final StringBuilder sb)
	{
		// Missing key means no heatmap was produced, so no table-of-contents entry is added.
		final Object object = config.get(SWAP_HEATMAP);
		if (object == null)
			return;
		
		final String heatmapImg = object.toString();
		if (heatmapImg == null)
			return;
		
		sb.append(
				"<li><a href=\"#" + getClass().getSimpleName() + "_swapHeatmap\">Swap Heatmap (Full Scan)</a></li>\n");
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public void paragraph(final StringBuilder report)
	{
		reportSwapHeatmap(report);
	}
	
	//-------------------------------------------------------------------------
	
	private void reportSwapHeatmap(final StringBuilder report)
	{
		final Object object = config.get(SWAP_HEATMAP);
		if (object == null)
			return;
		
		final String heatmapImg = object.toString();
		if (heatmapImg == null)
			return;
		
		// Makes the image path relative for the img link.
		final String relPath = relativeFilename(heatmapImg.toString());

		report.append("<div class=\"section\">\n");

		// The id matches the table-of-contents anchor built in htmlTableOfContents.
		report.append("<h2 id=\"" + getClass().getSimpleName() + "_swapHeatmap"
				+ "\">Swap Heatmap (Full Scan)</h2>\n");

		report.append("<p><img src=\"" + relPath + "\"></p>\n");
		report.append("<p class=\"footnote\">Colour shows the frequency of swaps on turn 2 if this move is played on turn 1; black < red < yellow < white.</p>\n");
		report.append("<p class=\"footnote\">Based on " + NUM_TRIALS + " trials/move at " + THINK_TIME + "s thinking time each.</p>\n");

		report.append("</div>\n\n");
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public Map<String, Object> params()
	{
		// No parameters are exposed.
		final Map<String, Object> params = new HashMap<String, Object>();

		return params;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public void setParams(final Map<String, Object> params)
	{
		// Merged straight into config, so an entry under the heatmap key would be read by the HTML
		// methods too.
		config.putAll(params);
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected boolean updateRequired()
	{
		// Returning true makes the scan run every time.
		return true;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected List<String> results()
	{
		// No tabular results; the only output is the heatmap.
		final List<String> results = new ArrayList<>();
		return results;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected List<String> headers()
	{
		// Empty to match the empty results list.
		final List<String> headers = new ArrayList<>();
		return headers;
	}

	//-------------------------------------------------------------------------
	
	@Override
	public boolean isGameConsumer()
	{
		// We just want to run our own thing, rather than be consumer of regular game playout
		return false;
	}
}
