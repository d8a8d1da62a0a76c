/*
 * Replays one recorded game move by move and, at each turn, runs short searches after a null move
 * and after every legal action, plus a short and a ten-times-longer search of the position itself,
 * to measure how much each choice matters. The per-turn scores feed running totals for effective
 * and good moves, hot versus cold turns, lead changes and a set of quality measures.
 * doCalculations writes these into the inherited config map as formatted strings, together with
 * paths to two PNG charts. setParams puts the search time and effective-move margin into config,
 * where doCalculations reads them. The report methods only produce output once config holds
 * SUCCESS set to true.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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

public final class TemperatureInfo extends BaseGameStat 
{	
	/**
	 * Config keys: the first two are inputs from setParams, and the rest name values that
	 * doCalculations writes and paragraph reads back.
	 */
	private static final String T_SEARCH_TIME  = "temperatureSearchTime";
	private static final String RANGE_HISTOGRAM  = "rangeHistogram";
	private static final String HOTNESS  = "hotness";
	private static final String SUCCESS  = "success";
	private static final String TRAJECTORY_HISTOGRAM = "trajectoryHistogram";
	private static final String TRAJECTORY_CLASSIFICATION = "trajectoryClassification";
	
	private static final String T_COUNT_MOVES_WITHIN  = "effectiveComplexityMovesWithin";
	private static final String EFFECTIVE_MOVE_PCT  = "effectiveMovePct";
	private static final String EFFECTIVE_MOVE_MEAN  = "effectiveMoveMean";
	private static final String EFFECTIVE_MOVE_GAME_SPACE  = "effectiveMoveGS";
	private static final String GOOD_MOVE_PCT  = "goodMovePct";
	private static final String GOOD_MOVE_MEAN  = "goodMoveMean";
	private static final String GOOD_MOVE_GAME_SPACE  = "goodeMoveGS";

	/**
	 * Sentinel move arguments for searchVal. They are negative so they can never clash with an
	 * action index, which starts at 0.
	 */
	private static final int    NULL_SEARCH = -1;
	private static final int	TOP_SEARCH	= -2;
		
    private static final String MOMENTUM = "momentum";
    private static final String CORRECTION = "correction";
    private static final String DEPTH = "depth";
    private static final String DRAMA = "drama";
    private static final String BURIED_MOVES = "buriedMoved";
    private static final String SURPRISING_MOVES = "surprisingMoves";
    private static final String LAST_LEAD_CHANGE = "lastLeadChange";
    private static final String DECISIVENESS = "decisiveness";
		
    /**
     * Bundles what searchVal learns about one searched position; every score is from the point of
     * view of the player to move in the position passed to searchVal.
     */
    class SearchResults
    {
    	final double value;
    	final boolean isSolved;
    	final int depth;
    	/**
    	 * Index of the action the search recommended, or -1 when the searched position was already
    	 * terminal.
    	 */
    	final int recommended;
    	
    	public SearchResults(double value, boolean isSolved, int depth, int recommended)
    	{
    		this.value = value;
    		this.isSolved = isSolved;
    		this.depth = depth;
    		this.recommended = recommended;
    	}
    }
	
	public TemperatureInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
	{
		super(dw, parent);
	}

	@Override
	protected void doCalculations(WorkerListener listener)
	{
        // Indexed directly by player number, so there is one more slot than there are agents; slot
        // 0 gets a fixed colour.
        Color[] playerColours = new Color[dw.domain().numAgents() + 1];
        
        playerColours[0] = Colours.TURDLY.getColour();
        for (int who = 1; who <= dw.domain().numAgents(); ++who)
        	playerColours[who] = Colours.inferPlayerColour(who, dw.domain().getPlayerName(who)).getColour();
        
		//-------------------------------------------------------------------------
		
		final int MAX_GAME_LEN = DomainUtils.maxGameLength(dw.domain(), 1000);
		
		// Per-turn arrays indexed by history count; only the first dom.historyCount() entries are
		// filled and passed on to the charts.
		double[] nullScores = new double[MAX_GAME_LEN];
		double[] bestScores = new double[MAX_GAME_LEN];
		double[] worstScores = new double[MAX_GAME_LEN];
		double[] p1Scores = new double[MAX_GAME_LEN];
		// Each row holds one short-search score per legal action at that turn, in action order
		// until allMovesHistogram sorts it.
		double[][] allScores =new  double[MAX_GAME_LEN][];
		
		// Player to move at each turn, used to colour the trajectory columns.
		int[] owner = new int[MAX_GAME_LEN];
		
		double[] turnMean = new double[MAX_GAME_LEN];
		double[] turnSD = new double[MAX_GAME_LEN];
		
		Game dom;
		int[] history;
		
		// With no history supplied, the parent report's representative game gives both the move
		// list and the seed, so the replay reproduces that game exactly.
		if (optionalHistory==null)
		{
			Map<Fields, Object> gameInfo = parent.getRepresentativeGame();			
			history = (int[]) gameInfo.get(Fields.Moves);
			
			//-------------------------------------------------------------------------
			dom = (Game) dw.newInstance(((Number)gameInfo.get(Fields.Seed)).longValue());
		}
		else
		{
			history = optionalHistory;
			//-------------------------------------------------------------------------
			dom = (Game) dw.newInstance(optionalSeed);
		}
		
		// Heuristic games use AlphaBeta and the rest use GUCT; the long search below is chosen the
		// same way so both searches compare like with like.
		Search search;
		if (dom.isHeuristic())
			search = new AlphaBeta();
		else
			search = new GUCT();
		Map<String, Object> mgl = search.defaults();
		// Quiet mode and no shortcut keep each search running for its full time budget.
		mgl.put("maxSearchSecs", config.get(T_SEARCH_TIME));
		mgl.put("quietMode", Boolean.TRUE);
		mgl.put("shortcutMode", Boolean.FALSE);
		search.init(mgl);
		
		Search longSearch;
		if (dom.isHeuristic())
			longSearch = new AlphaBeta();
		else
			longSearch = new GUCT();
		Map<String, Object> longMgl = search.defaults();
		// The long search gets ten times the short budget; with the default 0.1 s that is 1 s per
		// turn.
		longMgl.put("maxSearchSecs", (10*((Number)config.get(T_SEARCH_TIME)).doubleValue()));
		longMgl.put("quietMode", Boolean.TRUE);
		longMgl.put("shortcutMode", Boolean.FALSE);
		longSearch.init(longMgl);
		
		// Margin below the best score within which a move counts as effective; the default is 0.1
		// on the -1..1 scale.
		double movesWithin = ((Number)config.get(T_COUNT_MOVES_WITHIN)).doubleValue();
		
		int hotness = 0;
		int coldness = 0;
		
		// Trajectory flags start true and are cleared by the first turn that breaks them.
		boolean allPositive = true;
		boolean allNegative = true;
		boolean increasing = true;
		boolean decreasing = true;
		
		int leadChanges = 0;
		int criticalMoves = 0;
		
		double[] effectiveMovePct = new double[dom.numAgents()+1];
		double[] effectiveMoveMean = new double[dom.numAgents()+1];
		double[] effectiveGameSpace = new double[dom.numAgents()+1];
		int[] playerMoveCount = new int[dom.numAgents()+1];
		
		double[] goodMovePct = new double[dom.numAgents()+1];
		double[] goodMoveMean = new double[dom.numAgents()+1];
		double[] goodMoveGameSpace = new double[dom.numAgents()+1];
		
		//-----------------------------------------------------------------
		
		// quality measures
        int lastLeadChange = -1;
        // Last best score each player saw on their own turn; starting at 0 means a player's first
        // turn can never count for momentum, correction or last lead change.
        double[] lastPlayerScore = new double[dom.numAgents()+1];
        // History index of the first turn whose long search was solved; -1 means it never was.
        int solvedDepth = -1;
        int buriedMoves = 0;
        int surprisingMoves = 0;
		
        // How often, and by how much in total, each player's long-search value was negative on
        // their own turn; feeds the drama measure.
        int[] trailingCount = new int[dom.numAgents()+1];
        double[] trailingSum = new double[dom.numAgents()+1];
        
        // Accumulated absolute gap between the long and short search values of the position.
        double depth = 0;
        int momentum = 0;
        int correction = 0;
        
        // Reports progress once per turn using the history count.
        listener.startWork(200);
        listener.reportProgress("TemperatureInfo");
		
		try	
		{				
			// Stops at a terminal position or at the length cap, whichever comes first.
			while (!dom.isTerminal() && dom.historyCount() < MAX_GAME_LEN)
			{	
				// Read before the move is applied, so hCount indexes this turn's slot in every
				// per-turn array.
				int hCount = dom.historyCount();
				int numActions = dom.numActions();
				int who = dom.getOwner();
				
				owner[hCount] = who;
				playerMoveCount[who]++;
				
				{
					// Short search after a null move: what the player would get by doing nothing.
					SearchResults res = searchVal(search, dom, NULL_SEARCH);
					double score = res.value;
					nullScores[hCount] = score;
					// Sentinels outside the -1..1 score range; the best score is replaced by the
					// long search value just below.
					bestScores[hCount] = -2;
					worstScores[hCount] = 2;
					allScores[hCount] =  new double[numActions];
					
					double turnSum = 0;
					double turnSumSq = 0;
					int goodMoves = 0;
					
					// perform deep search to get "actual score"
					SearchResults topResL = searchVal(longSearch, dom, TOP_SEARCH);
					// The long search of the current position is taken as the turn's true value;
					// every later comparison on this turn uses it.
					bestScores[hCount] = topResL.value;	// override bestScores
					
					// Short search of the same position, compared with the long one for surprise
					// and depth.
					SearchResults topResS = searchVal(search, dom, TOP_SEARCH);
				
					// quality measures
					if (topResL.isSolved && solvedDepth==-1)
						solvedDepth = hCount;
					
					// Only negative long values count as trailing, so a value of exactly 0 adds
					// nothing.
					if (topResL.value < 0)
					{
						trailingCount[who]++;
						trailingSum[who] += topResL.value;
					}
					
					// A sign change between this value and the player's previous own-turn value
					// records a lead change; a product of zero, including each player's first
					// turn, does not.
					if (topResL.value*lastPlayerScore[who]<0)
						lastLeadChange = hCount;
					
					// Surprising: the short search says losing but the long search says winning.
					if (topResS.value<0 && topResL.value>0)
						surprisingMoves++;
					
					// Depth is later reported as 50 times the mean gap, so a gap of 2, full loss
					// against full win, would count as 100%.
					depth += Math.abs(topResL.value-topResS.value);
					
					// Number of actions whose short-search score beats the long-search value of
					// the position.
					int decoys = 0;
					
					for (int n=0; n<numActions; ++n)
					{
						// Each action gets its own short search on a copy, scored for the player
						// about to move.
						res = searchVal(search, dom, n);
						score = res.value;
						
						
						// Tracks the lowest action score; starts from the sentinel 2.
						if (score<worstScores[hCount])
							worstScores[hCount] = score;
						
						allScores[hCount][n] = score;
		
						// Running sum and sum of squares give this turn's mean and standard
						// deviation below without a second pass.
						turnSum += score;
						turnSumSq += score*score;
						
						// A good move is any action that scores strictly above 0.
						if (score > 0)
							goodMoves++;
						
						if (score > topResL.value)
							decoys++;
					}
					
					// decoys: moves that look better after a short search than the best move after a long one
					
					if (decoys>0)
						buriedMoves++;
					
					// count effective moves
					int ecount = 0;
					
					// Counts actions within movesWithin of the long-search best. Example: best
					// 0.6, margin 0.1, scores {0.55, 0.4, 0.6} gives 2, since 0.05 and 0 are
					// within but 0.2 is not.
					for (double val: allScores[hCount])
					{
						if (bestScores[hCount] - val <= movesWithin)
							ecount++;
					}	
					
					// Slot 0 holds totals over all players and slot who holds the mover's own;
					// both are divided by move counts when the results are written.
					effectiveMoveMean[0] += ecount;
					effectiveMovePct[0] += (ecount/(double)numActions);
					// Game space is a sum of log10 counts, so it is the log of their product;
					// effective counts of 2 and 5 on two turns add up to 1, reported as "10^1.00".
					// A zero count adds nothing, acting as a multiplier of 1.
					if (ecount>0)
						effectiveGameSpace[0] += Math.log10(ecount);
					
					effectiveMoveMean[who] += ecount;
					effectiveMovePct[who] += (ecount/(double)numActions);
					if (ecount>0)
						effectiveGameSpace[who] += Math.log10(ecount);
					
					// Same accumulation for good moves, with the same zero-count rule for game
					// space.
					goodMoveMean[0]   += goodMoves;
					goodMovePct[0]    += (goodMoves/(double)numActions);
					if (goodMoves>0)
					goodMoveGameSpace[0] += Math.log10(goodMoves);
				
					goodMoveMean[who]      += goodMoves;
					goodMovePct[who]       += (goodMoves/(double)numActions);
					if (goodMoves>0)
					goodMoveGameSpace[who] += Math.log10(goodMoves);
					
					// Population standard deviation computed as sqrt(E[x^2] - E[x]^2).
					turnMean[hCount] = turnSum / numActions;
					turnSD[hCount] = Math.sqrt((turnSumSq / numActions) - (turnMean[hCount]*turnMean[hCount]));
					
	                // A critical turn has exactly one good move when more than one move was
	                // available.
	                if (goodMoves == 1 && numActions > 1)
	                    ++criticalMoves;
					
	                // convert all results to player 1 relative
					
					p1Scores[hCount] = (who==1) ? bestScores[hCount] : -bestScores[hCount];
					
					// calculate range trajectory
					allPositive = allPositive & (p1Scores[hCount] > 0);
					// Uses the player-1 relative score, so these flags describe player 1's
					// position from player 1's side.
					allNegative = allNegative & (p1Scores[hCount] < 0);
					// Trend and lead changes need a previous turn, so turn 0 only sets the sign
					// flags.
					if (hCount>0)
					{
						increasing = increasing & (p1Scores[hCount] >= p1Scores[hCount-1]);
						decreasing = decreasing & (p1Scores[hCount] <= p1Scores[hCount-1]);
						// A strict sign flip between consecutive player-1 scores is a lead change;
						// a zero on either side is not.
						if (p1Scores[hCount] * p1Scores[hCount-1] < 0)
							++leadChanges;
					}
					
					// calculate position heat
		            double delta = bestScores[hCount] - nullScores[hCount];
		            // Hot when moving beats the null move; a tie counts as cold.
		            if (delta > 0)
		                hotness++;
		            else
		                coldness++;
		            
		            // momentum: does the player maintain the most recent direction (i.e. from before the opponent's move)?
		            if (lastPlayerScore[who]>0 && bestScores[hCount]>lastPlayerScore[who])
		            	momentum++;
		            
		            // correction
		            if (Math.abs(lastPlayerScore[who]) > Math.abs(topResL.value))
		            	correction++;
					
		            // Stored after the momentum, correction and lead-change checks, which all need
		            // the previous value.
		            lastPlayerScore[who] = bestScores[hCount];
		            
		            
					// When the recorded moves run out, the loop ends after this turn's statistics
					// have been recorded but without applying a move.
					if (hCount >= history.length)
						break;
				}
				// Replays the recorded move, not the searched recommendation, so the walk follows
				// the chosen game.
				dom.applyNthAction(history[hCount]);
				
				listener.reportProgress(hCount);
			}
			// Each percentage is divided by the number of moves actually applied in the replay.
			config.put(MOMENTUM, Definitions.twodp.format(100.0 * momentum / dom.historyCount()));
			config.put(CORRECTION, Definitions.twodp.format(100.0 * correction / dom.historyCount()));
			config.put(DEPTH, Definitions.twodp.format(50.0 * depth / dom.historyCount()));
			
			// For each player whose final Monte Carlo score is 1, adds how far they trailed in
			// total, divided by the game length. Example: trailing sum -3 over 40 turns gives
			// 0.075, shown as 7.50.
			double drama = 0;
			int dramaCt = 0;
			// sum how far each winner trailed
			for (int who = 1; who <= dom.numAgents(); ++who)
				if (dom.mcScore(who) == 1)
				{
					drama += -trailingSum[who];
					dramaCt += dom.historyCount();
				}
			// No winner leaves drama at 0 rather than dividing by zero.
			if (dramaCt > 0)
				drama /= dramaCt;
			config.put(DRAMA, Definitions.twodp.format(100.0 * drama));
			
			config.put(BURIED_MOVES, Definitions.twodp.format(100.0 * buriedMoves / dom.historyCount()));
			config.put(SURPRISING_MOVES, Definitions.twodp.format(100.0 * surprisingMoves / dom.historyCount()));
			config.put(LAST_LEAD_CHANGE, Definitions.twodp.format(100.0 * lastLeadChange / dom.historyCount()));
			// Share of the game played after the result became known. Example: 40 moves, solved at
			// 30, gives 100*10/40 = 25.00; never solved gives 0.
			config.put(DECISIVENESS, Definitions.twodp.format(100.0 * (dom.historyCount()-(solvedDepth==-1 ? dom.historyCount() : solvedDepth)) / dom.historyCount()));
				

			
			// All-player figures are averaged over every turn of the game.
			config.put(EFFECTIVE_MOVE_PCT, Definitions.twodp.format(100.0*effectiveMovePct[0] / dom.historyCount()));
			config.put(EFFECTIVE_MOVE_MEAN, Definitions.twodp.format(effectiveMoveMean[0] / dom.historyCount()));
			
			// Game space is written as a power of ten using the summed logarithms.
			config.put(EFFECTIVE_MOVE_GAME_SPACE, new StringBuilder().append("10^").append(Definitions.twodp.format(effectiveGameSpace[0])).toString());
			
			config.put(GOOD_MOVE_PCT, Definitions.twodp.format(100.0*goodMovePct[0] / dom.historyCount()));
			config.put(GOOD_MOVE_MEAN, Definitions.twodp.format(goodMoveMean[0] / dom.historyCount()));
			
			config.put(GOOD_MOVE_GAME_SPACE, new StringBuilder().append("10^").append(Definitions.twodp.format(goodMoveGameSpace[0])).toString());
			
			// Per-player values use keys of the form base key, slash, player number, which
			// paragraph rebuilds to read them.
			for (int who=1; who<=dom.numAgents(); ++who)
			{
				// At least 1, so a player who never moved gets zeros instead of a division by
				// zero.
				int hCount = Math.max(1, playerMoveCount[who]);
				config.put(new StringBuilder().append(EFFECTIVE_MOVE_PCT).append("/").append(who).toString(), Definitions.twodp.format(100.0*effectiveMovePct[who] / hCount));
				config.put(new StringBuilder().append(EFFECTIVE_MOVE_MEAN).append("/").append(who).toString(), Definitions.twodp.format(effectiveMoveMean[who] / hCount));
				
				config.put(new StringBuilder().append(EFFECTIVE_MOVE_GAME_SPACE).append("/").append(who).toString(), new StringBuilder().append("10^").append(Definitions.twodp.format(effectiveGameSpace[who])).toString());
				
				config.put(new StringBuilder().append(GOOD_MOVE_PCT).append("/").append(who).toString(), Definitions.twodp.format(100.0*goodMovePct[who] / hCount));
				config.put(new StringBuilder().append(GOOD_MOVE_MEAN).append("/").append(who).toString(), Definitions.twodp.format(goodMoveMean[who] / hCount));
				
				config.put(new StringBuilder().append(GOOD_MOVE_GAME_SPACE).append("/").append(who).toString(), new StringBuilder().append("10^").append(Definitions.twodp.format(goodMoveGameSpace[who])).toString());
			}
			

	        // Builds the trajectory text from the flags set during the replay; more than one
	        // sentence can apply.
	        StringBuilder sb = new StringBuilder();
	        if (allPositive)
	            sb.append("The first player held the advantage throughout the game. ");
	        if (allNegative)
	            sb.append("The first player never had the advantage. ");
	        if (increasing)
	            sb.append("First player's position continued to improve throughout the game. ");
	        if (decreasing)
	            sb.append("First player's position continued to deteriorate throughout the game. ");
	        // Integer arithmetic, so the lead-change percentage is truncated to a whole number.
	        sb.append("The lead changed on ").append(100 * leadChanges / dom.historyCount()).append("% of the game turns. ");
	        sb.append("Ai Ai found ").append(criticalMoves).append(" critical turn").append((criticalMoves==1)?"":"s").append(" (turns with only one good option).");
	        
	        // Arrays are trimmed to the turns actually played so the charts get one column per
	        // turn.
	        File rangeHistogram = saveRangeHistogram(Arrays.copyOf(allScores,dom.historyCount()),Arrays.copyOf(nullScores,dom.historyCount()));
	        config.put(RANGE_HISTOGRAM, rangeHistogram.toString());
			
	        File trajectoryHistogram = saveTrajectoryHistogram(playerColours, owner, Arrays.copyOf(bestScores,dom.historyCount()),Arrays.copyOf(nullScores,dom.historyCount()));
	        config.put(TRAJECTORY_HISTOGRAM, trajectoryHistogram.toString());
			
	        
			config.put(TRAJECTORY_CLASSIFICATION, sb.toString());
			// hotness plus coldness equals the number of turns evaluated.
			config.put(HOTNESS, Definitions.twodp.format(100.0 * hotness / (hotness + coldness)));
			// Written last, so the report methods stay silent unless every step above succeeded.
			config.put(SUCCESS, Boolean.TRUE);
			
			listener.endWork("TemperatureInfo completed successfully.");
		}
		catch(Exception e)
		{
			// Any exception stops the calculation with SUCCESS unset, so no report output is
			// produced.
			listener.endWork("TemperatureInfo failed.");
			e.printStackTrace();
			
			return;
		}
	}
	
	// a value of -2 means search the original position.
	private final SearchResults searchVal(final Search search, Game dom, final int move) throws Exception
	{
		// Searches a deep copy so the replayed game is never changed by the search.
		Game copy = dom.deepCopy();
		if (move == TOP_SEARCH)
			;
		else 
		if (move == NULL_SEARCH)
			copy.nullMove();
		else
			copy.applyNthAction(move);
		
		// A terminal position needs no search; its Monte Carlo score for the original mover is
		// returned as solved at depth 0.
		if (copy.isTerminal())
			return new SearchResults(copy.mcScore(dom.getOwner()),true,0,-1);
		
		// The search returns the best move as a string, which is turned back into an action index
		// to find its child node under the root.
		String best = search.search(null, copy, null);
		int action = DomainUtils.actionIndex(copy, best);
		
		Node bestNode = search.rootNode().nthChild(action);
		
		double value = 0;
		// A proven child gives an exact score and its depth; otherwise the mean value is used,
		// negated when the node scores for the other player.
		if (bestNode instanceof SolvingNode && ((SolvingNode)bestNode).isKnown())
		    return new SearchResults(((SolvingNode)bestNode).knownScore(dom.getOwner()),true,((SolvingNode)bestNode).depth(),action);
		else if (bestNode.scoreOwner() == dom.getOwner())
			value = bestNode.meanValue();
		else
			value = -bestNode.meanValue();
		
		// Unsolved results carry depth 0.
		return new SearchResults(value,false,0,action);
	}
	
	/**
	 * Draws one column per turn rising from the bottom margin, coloured by the player to move,
	 * with a horizontal line at value 0 and the null-move values as an orange line.
	 */
	private static BufferedImage trajectoryHistogram(int w, int h, 
			Color[] playerColours, int[] owners,
			double[] best, double[] nullValues)
	{
        // Margin of 1% of the width on each side.
        final int m = w / 100;
        
		int length = best.length;
        // Integer division, so the image can be narrower than w; the image width below is rebuilt
        // from colWidth so nothing is drawn past the last column.
        int colWidth = (w - m - m) / length;
        int width = colWidth * length;
        int height = h - m - m;
        
        BufferedImage bi = new BufferedImage(width+m+m, h, BufferedImage.TYPE_INT_ARGB);
                
        Graphics2D g2d = bi.createGraphics();
        
        // clear the background with grey
        g2d.setColor(Colours.SILVER.getColour());
        g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        // make labels
        BufferedImage bottom = ImageProcessing.trim(FontUtilities.createTextImage("-1", 0.7, Color.BLACK, 2*m, 2*m));
        BufferedImage top = ImageProcessing.trim(FontUtilities.createTextImage("+1", 0.7, Color.BLACK, 2*m, 2*m));
        // The -1 and +1 labels are centred vertically on the bottom and top of the plot area.
        g2d.drawImage(bottom, 0, h-m-bottom.getHeight()/2, null);
        g2d.drawImage(top, 0, m-top.getHeight()/2, null);
        
      //	draw mid line
        g2d.setStroke(new BasicStroke(4));
        g2d.setColor(Colours.GRAPHITE.getColour());
        // Mid line at value 0, halfway up the plot height.
        g2d.drawLine(m, h-m-height/2, m+colWidth*best.length, h-m-height/2);
        
        for (int midx=0; midx<best.length; ++midx)
        {
        	int x1 = m + colWidth * midx;
        	int x2 = m + colWidth * (midx+1) - 1;
        	
        	// map -1..1 to 0..1: top corresponds to 1, mid range to 0, bottom to -1
        	double normalised = (best[midx] + 1)/2.0;
        	
        	// Value -1 gives no column, 0 half height and +1 full height. Example: 0.5 maps to
        	// 0.75 of the height.
        	int columnHt = (int) (height * normalised);
        	
        	int y1 = h - m;
        	
        	// owners holds player numbers, which index the colour array directly.
        	g2d.setColor(playerColours[owners[midx]]);
        	g2d.fillRect(x1, y1-columnHt, x2-x1, columnHt);
            	
        }
       
     // draw null curve
    	Path2D path = new Path2D.Double();
    	// The curve starts at the left edge at the first null value, passes through each column
    	// centre, and ends at the right edge at the last value.
    	path.moveTo(m, h - m - height * (nullValues[0]+1)/2.0);
    	
    	for (int midx=0; midx<length; ++midx)
    	{
    		int x = m + colWidth * midx + colWidth/2;
    		
        	// map -1..1 to 0..1: top corresponds to 1, mid range to 0, bottom to -1
        	double normalised = (nullValues[midx] + 1)/2.0;
        	
        	double y2 = h - m - height *normalised;
        	
        	path.lineTo(x,y2);
    	}
    	
    	path.lineTo(m+colWidth*best.length, h - m - height * (nullValues[nullValues.length-1]+1)/2.0);
    	
    	g2d.setColor(Colours.ORANGE.getColour());
    	g2d.draw(path);
        
		g2d.dispose();
		
		return bi;
	}

	
	/**
	 * Heat map with one column per turn and one cell per action, sorted so the worst move is at
	 * the bottom, coloured by how much the move beats the null move.
	 */
	private BufferedImage allMovesHistogram(int w, int h, double[][] allScores, double[] nullScores)
	{
        final int m = w / 100;
        
		int length = nullScores.length;
        // At least 1 pixel per column, so very long games still draw, though the image may then be
        // wider than w.
        int colWidth = Math.max(1, (w - m - m) / length);
        int width = colWidth * length;
        
        // Rows are sized for the turn with the most actions; turns with fewer leave the top of
        // their column empty.
        int maxMoves = 1;
        for (double[] moveScores : allScores)
        	maxMoves = Math.max(maxMoves, moveScores.length);

        // At least 1 pixel per row when there are more actions than available height.
        int colHeight = Math.max(1, (h - m - m) / maxMoves);
        
        int height = colHeight * maxMoves;
        
        BufferedImage bi = new BufferedImage(width+m+m, height+m+m, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = bi.createGraphics();
        
        // clear the background with grey
        g2d.setColor(Colours.SILVER.getColour());
        g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        // now try drawing heatmap
        for (int midx=0; midx<nullScores.length; ++midx)
        {
        	// sort each column, from worst to best
        	Arrays.sort(allScores[midx]);
        	
        	// Sorts the row arrays in place; the statistics have already been computed, so only
        	// the drawing depends on the new order.
        	int x1 = m + colWidth * midx;
        	
        	for (int aidx=0; aidx<allScores[midx].length; ++aidx)
        	{
        		// bottom row is worst
        		int y1 = bi.getHeight() - m - (aidx+1) * colHeight;
        		// Scores lie in -1..1, so the gain over the null move lies in -2..2.
        		double delta = allScores[midx][aidx] - nullScores[midx];
        		
        		// Maps the gain from -2..2 to 0..1: a gain of 0 gives 0.5 and +2 gives 1.
        		float normalised = (float) ((delta+2)/4.0);
        		g2d.setColor(heatColour(normalised));
        		g2d.fillRect(x1, y1, colWidth, colHeight);
        	}        	
        }
        
        g2d.dispose();
        
        return bi;
	}
	
    /**
     * Writes the heat map as a PNG beside the report, named from the sanitised domain name, and
     * returns the file so its path can be stored in config.
     */
    private File saveRangeHistogram(final double[][] allMoves, final double[] nullValues) throws IOException
    {
		BufferedImage bi = allMovesHistogram(parent.histogramWidth,parent.histogramHeight,allMoves, nullValues);
			
        // Creates the report folder if absent, since ImageIO.write needs the directory to exist.
        File folder = reportFile.getParentFile(); 
		if (!folder.exists())
			folder.mkdirs();
		
	    File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_temperature_ranges.png");
			
	    ImageIO.write(bi, "png", imgFile);
			
        return imgFile;		
    }

    /**
     * Same as saveRangeHistogram for the trajectory chart, with its own file suffix so the two
     * images do not collide.
     */
    private File saveTrajectoryHistogram(final Color[] playerColours,final int[] owner, final double[] best, final double[] nullValues) throws IOException
    {
		BufferedImage bi = trajectoryHistogram(parent.histogramWidth,parent.histogramHeight,playerColours, owner,best, nullValues);
			
        File folder = reportFile.getParentFile(); 
		if (!folder.exists())
			folder.mkdirs();
		
	    File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_trajectory.png");
			
	    ImageIO.write(bi, "png", imgFile);
			
        return imgFile;		
    }

	/**
	 * Default parameters: a 0.1 s short search, so the long one gets 1 s, and a 0.1 effective-move
	 * margin.
	 */
	@Override
	public Map<String, Object> params()
	{
		HashMap<String, Object> params = new HashMap<>();
		
		params.put(T_SEARCH_TIME, 0.1);
		params.put(T_COUNT_MOVES_WITHIN, 0.1);
		
		return params;
	}

	/**
	 * doCalculations reads both values from config, so they must be set before it runs.
	 */
	@Override
	public void setParams(Map<String, Object> params)
	{
		config.put(T_SEARCH_TIME, params.get(T_SEARCH_TIME));
		config.put(T_COUNT_MOVES_WITHIN, params.get(T_COUNT_MOVES_WITHIN));
	}
	
	@Override
	public void htmlTableOfContents(StringBuilder sb)
	{
		// Skipped entirely unless the calculation succeeded.
		if (!JSONUtilities.findBoolean(config, SUCCESS, false))
			return;
		
		// Anchor names match the ids written by paragraph: the class simple name plus a suffix.
		if (config.containsKey(TRAJECTORY_HISTOGRAM))
			sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_trajectory\">Trajectory</a></li>\n");
		
		if (config.containsKey(RANGE_HISTOGRAM))
			sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_range\">Position Heatmap</a></li>\n");
		
		// The effective-move and quality sections always appear once SUCCESS is set.
		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_effective\">Good/Effective moves</a></li>\n");

		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_quality\">Quality Measures</a></li>\n");
		
		
	}
	
	@Override
	public void paragraph(StringBuilder report)
	{
		// Nothing is written unless doCalculations finished and set SUCCESS.
		if (!JSONUtilities.findBoolean(config, SUCCESS, false))
			return;
		
		if (config.containsKey(TRAJECTORY_HISTOGRAM))
		{
			report.append("<div class=\"section\">\n");
			
	     	// we don't know what directory we are run from, so we can only save with an absolute path
			// but we want a relative URL to the image in our report, so we make it relative to the report's directory
			Path pathBase = Paths.get(parent.reportFile.getParent());
			// The stored value is the absolute image path written by saveTrajectoryHistogram.
			Path pathAbsolute = Paths.get(config.get(TRAJECTORY_HISTOGRAM).toString());
			Path pathRelative = pathBase.relativize(pathAbsolute);
			
			report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_trajectory\">Trajectory</h2>\n");
			report.append(new StringBuilder().append("<img src=\"").append(pathRelative.toString()).append("\">").toString());
			
			
			// now do trajectory classification
			report.append("<p>This chart shows the best move value with respect to the active player; the orange line represents the value of doing nothing (null move).</p>\n");
			report.append("<p>").append(config.get(TRAJECTORY_CLASSIFICATION)).append("</p>\n");
			
			report.append("</div>");
		}
		
		if (config.containsKey(RANGE_HISTOGRAM))
		{
			report.append("<div class=\"section\">\n");
			
	     	// we don't know what directory we are run from, so we can only save with an absolute path
			// but we want a relative URL to the image in our report, so we make it relative to the report's directory
			Path pathBase = Paths.get(parent.reportFile.getParent());
			Path pathAbsolute = Paths.get(config.get(RANGE_HISTOGRAM).toString());
			Path pathRelative = pathBase.relativize(pathAbsolute);
			
			report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_range\">Position Heatmap</h2>\n");
	        report.append(new StringBuilder().append("<img src=\"").append(pathRelative.toString()).append("\">\n").toString());
	        
	        report.append("<p>This chart shows the relative temperature of all moves each turn. Colour range: black (worst), red, orange(even), yellow, white(best).</p>\n");
	     
			report.append("</div>\n");
		}
		
		// Table of effective and good move figures, with an all-players column followed by one
		// column per player.
		report.append("<div class=\"section\">\n");

		
		report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_effective\">Good/Effective moves</h2>\n");

        report.append("<table class=\"compact_report\">\n");
        // Player columns are built from the current domain's agent count, matching the per-player
        // keys written in doCalculations.
        int numPlayers = dw.domain().numAgents();
        report.append("<tr><th>Measure</th><th>All players</th>");
        for (int who=1; who<=numPlayers; ++who)
        	report.append("<th>Player ").append(who).append("</th>");
        report.append("</tr>\n");
        
        // Per-player cells rebuild the slash-separated keys that doCalculations wrote.
        report.append("<tr><td>Mean % of effective moves</td><td>").append(config.get(EFFECTIVE_MOVE_PCT)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(EFFECTIVE_MOVE_PCT).append("/").append(who).toString())).append("</td>");
		report.append("</tr>\n");
		
        report.append("<tr><td>Mean no. of effective moves</td><td>").append(config.get(EFFECTIVE_MOVE_MEAN)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(EFFECTIVE_MOVE_MEAN).append("/").append(who).toString())).append("</td>");
		report.append("</tr>\n");
		
        report.append("<tr><td>Effective game space</th><td>").append(config.get(EFFECTIVE_MOVE_GAME_SPACE)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(EFFECTIVE_MOVE_GAME_SPACE).append("/").append(who).toString())).append("</td>");
		report.append("</tr>\n");
		
        report.append("<tr><td>Mean % of good moves</th><td>").append(config.get(GOOD_MOVE_PCT)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(GOOD_MOVE_PCT).append("/").append(who).toString())).append("</td>");
		report.append("</tr>\n");
		
        report.append("<tr><td>Mean no. of good moves</td><td>").append(config.get(GOOD_MOVE_MEAN)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(GOOD_MOVE_MEAN).append("/").append(who).toString())).append("</td>");
		report.append("</tr>\n");
		
        report.append("<tr><td>Good move game space</td><td>").append(config.get(GOOD_MOVE_GAME_SPACE)).append("</td>");
		for (int who=1; who<=numPlayers; ++who)
			report.append("<td>").append(config.get(new StringBuilder().append(GOOD_MOVE_GAME_SPACE).append("/").append(who).toString())).append("</td>");
		
		report.append("</tr>\n");
		
		report.append("</table>\n");
		
		// The margin is read back from config so the footnote shows the value actually used.
		double movesWithin = ((Number)config.get(T_COUNT_MOVES_WITHIN)).doubleValue();
		
		report.append("<p class=\"footnote\">These figures were calculated over a single game.</p>\n");
		report.append("<p class=\"footnote\">An <em>effective move</em> is one with score ").append(movesWithin).append(" of the best move (including the best move). -1 (loss) <= score <= 1 (win)</p>\n");
		report.append("<p class=\"footnote\">A <em>good move</em> has a score > 0. Note that when there are no good moves, an multiplier of 1 is used for the game space calculation.</p>\n");
		
        report.append("</div>\n");
        
        // Quality table reads the percentage strings written at the end of doCalculations.
        report.append("<div class=\"section\">\n");
        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_quality\">Quality Measures</h2>\n");
        report.append("<table class=\"compact_report\">\n");
        
        report.append("<tr><th>Measure</th><th>Value</th><th>Description</th></tr>\n");
        
        report.append("<tr><td>Hot turns</td><td>").append(config.get(HOTNESS)).append("%</td>")
        	.append("<td>A hot turn is one where making a move is better than doing nothing.</td></tr>\n");
        report.append("<tr><td>Momentum</td><td>").append(config.get(MOMENTUM)).append("%</td>")
        	.append("<td>% of turns where a player improved their score.</td></tr>\n");
        report.append("<tr><td>Correction</td><td>").append(config.get(CORRECTION)).append("%</td>")
        	.append("<td>% of turns where the score headed back towards equality.</td></tr>\n");
	    report.append("<tr><td>Depth</td><td>").append(config.get(DEPTH)).append("%</td>")
			.append("<td>Difference in evaluation between a short and long search.</td></tr>\n");
        report.append("<tr><td>Drama</td><td>").append(config.get(DRAMA)).append("%</td>")
			.append("<td>How much the winner was behind before their final victory.</td></tr>\n");
	    report.append("<tr><td>Foulup Factor</td><td>").append(config.get(BURIED_MOVES)).append("%</td>")
	    	.append("<td>Moves that looked better than the best move after a short search.</td></tr>\n");
        report.append("<tr><td>Surprising turns</td><td>").append(config.get(SURPRISING_MOVES)).append("%</td>")
	    	.append("<td>Turns that looked bad after a short search, but good after a long one.</td></tr>\n");
        report.append("<tr><td>Last lead change</td><td>").append(config.get(LAST_LEAD_CHANGE)).append("%</td>")
			.append("<td>Distance through game when the lead changed for the last time.</td></tr>\n");
        report.append("<tr><td>Decisiveness</td><td>").append(config.get(DECISIVENESS)).append("%</td>")
			.append("<td>Distance from the result being known to the end of the game.</td></tr>\n");
        
        report.append("</table>\n");
        
	    report.append("<p class=\"footnote\">").append("These figures were calculated over a single representative* game, and based on the measures of quality described in \"Automatic Generation and Evaluation of Recombination Games\" (Cameron Browne, 2007). (* Representative, in the sense that it is close to the mean game length.)</p>\n");
        
        report.append("</div>\n");
    }

	/**
	 * Always true, so the calculation is redone each time it is asked for.
	 */
	@Override
	protected boolean updateRequired()
	{
		return true;
	}

	/**
	 * Single value for the summary table, paired with the single header from headers().
	 */
	@Override
	protected List<String> results()
	{
		List<String> results = new ArrayList<>();
		
		// Empty when the calculation did not succeed, matching headers().
		if (!JSONUtilities.findBoolean(config, SUCCESS, false))
			return results;

		results.add(config.get(HOTNESS).toString());
		
		return results;
	}

	/**
	 * Must stay in step with results(): one header for each value.
	 */
	@Override
	protected List<String> headers()
	{
		List<String> headers = new ArrayList<>();
		
		if (!JSONUtilities.findBoolean(config, SUCCESS, false))
			return headers;
		
		headers.add("Hot position %");

		return headers;		
	}
	
	/**
	 * Declares that this statistic works from a game's move history.
	 */
	@Override
	public boolean isGameConsumer()
	{
		return true;
	}
}
