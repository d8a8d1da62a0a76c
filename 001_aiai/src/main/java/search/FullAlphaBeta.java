/*
 * Runs an iterative-deepening minimax search with alpha-beta pruning over a MinimaxGame and
 * returns the description of the chosen move. continueSearch copies the domain and calls
 * startAlphaBeta, which raises searchDepth by one each pass. Each pass calls alphabeta from the
 * root; alphabeta expands each move through checkPosition and orders the moves with getOrder.
 * Position and move hash tables last across passes and hold cached evaluations, best and killer
 * moves, and butterfly and history counts, which later passes and sibling nodes use for ordering
 * and cutoffs. The move comes from the principal variation of the last completed pass, and the
 * search relies on the root node and tables that resetSearch builds.
 */
package search;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import search.ab.Line;
import search.ab.Range;
import search.ab.TimeoutException;
import search.book.Book;
import search.hash.ABMoveHashEntry;
import search.hash.ABPosHashEntry;
import search.hash.HashTable;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;

@ClassDescription(desc="Full\u03B1\u03B2")
public final class FullAlphaBeta extends MinimaxBase
{
	private boolean 			usePVS = false;
	private boolean				useGameOrder = true;
	private boolean				useButterflies = true;
	private boolean				useBestMoves = true;
	private boolean				useKillers = true;
	private boolean				useQuiescence = true;
	private boolean				failFast = true;
	private boolean				overKill = false;
	private boolean				fullOrdering = false;
	private boolean				useBounds = false;
	private boolean				useWindowing = false;
	
	private boolean				useMoveCounters = false;
	private boolean				useNullMove = false;
	
	protected boolean			dontSearchTwice = true;
	
	private boolean				addAllPv = false;			//add moves matching any PV hash, not only the one at this depth
	private boolean				useHistoryOrder = false;	//order moves by butterfly count minus history count in the move table
	
	private boolean				useLMR;		//Late Move Reduction: if we get a PV move etc, reduce the depth of the others? (LMR-PVS is a multiple fix/update to nullwindow for pvs move testing?)
	private boolean				useETC;		//Enhanced Transposition Cutoffs: check for cutoffs of g.children, and perform alpha/beta style behaviour on boards without playing the moves
	private boolean				useAbsoluteScoreOrdering;	//order moves by the cached heuristic of the active player's own score
	private boolean 			useIID;		//internal iterative deepening: when order comes back with nothing, recurse to figure out our preferences?
	private boolean				useScout;	//null-window test search for moves after the first
	private boolean				prePVpass;	//pass through the PV moves before attempting the main exploration
	
	/**
	 * A value of zero or less leaves getOrder's list whole; a positive value keeps only that many
	 * moves from its front.
	 */
	private int					moveLimit = -1;
	
	public HashTable 	moveTable;
	public HashTable 	positionTable;
	
	private int		tableSize = 24;				//bits in the position table
	private static final int	MOVE_TABLE_SIZE = 16;	//bits in the move table
	
	/**
	 * Holds -1 until the first progress report, so the first call to report is never throttled.
	 */
	private long 	reportT = -1;
	/**
	 * Deepest ply passed to report so far; resetSearch does not clear it, so it carries over
	 * between searches.
	 */
	private int 	greatestDepth;
	private long	startT;
	private long	stopT;
	/**
	 * Line from the last fully completed pass; a pass that times out never replaces it, so
	 * continueSearch still has the previous pass's move.
	 */
	private Line 	pv;
	/**
	 * Depth limit of the current pass; alphabeta's depth counts up from 0 at the root, and a node
	 * at depth >= searchDepth is evaluated rather than expanded.
	 */
	private int 	searchDepth;
	
	/**
	 * Given to every Line that startAlphaBeta builds; a new list is created for each search.
	 */
	public List<int[]> pvHistory;
	
	private boolean 	persistTables = false;
	
	@Override
	protected void resetSearch(MinimaxGame domain)
	{
		final int n = domain.numActions();
		// The root gets one child slot per action; child nodes are only created later by
		// updateChild.
		rootNode = new AlphaBetaNode(domain.getOwner(),null,0,n);
		activePlayer = domain.getOwner();
		iterations = 0;
				
		//if we are told to persist the tables, wipe as little as possible, most notably this implies that we don't wipe the value-hashes
		if (!persistTables || moveTable == null) moveTable = new HashTable(ABMoveHashEntry.class,MOVE_TABLE_SIZE);
		// With persistTables on, both existing tables are kept, so cached heuristics, best moves,
		// killers and counts from the previous search go on shaping this one.
		if (!persistTables || positionTable == null) positionTable = new HashTable(ABPosHashEntry.class,tableSize);
		
		searchDepth = 0;
		pv = null;
		pvHistory = new ArrayList<int[]>();
		
		//ask the domain to prepare for search
		domain.prepareForSearch();
	}
	
	@Override
	protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain, Book endings)
	{
		// The search runs on a deep copy, so moves applied during it stay off the caller's state.
		final MinimaxGame domain = newDomain.deepCopy();
		
		listener = searchListener;
		isSearchValid = true;
		startT = System.currentTimeMillis();
		// For example, searchMaxSeconds of 2.5 gives stopT = startT + 2500; with searchMaxSeconds
		// of 0 or less, the time checks elsewhere are skipped.
		stopT = startT + (long)(1000.0 * searchMaxSeconds);
		stats.clear();
		// The scale of 1000 matches report, which sends elapsed ms divided by the time limit in
		// seconds.
		if (listener!=null)listener.startWork(1000);
		
		Node bestNode = null;
		
		startAlphaBeta(domain);
					
		if (!quietMode)System.out.println("Move table stats: "+moveTable.report());
		if (!quietMode)System.out.println("Position table stats: "+positionTable.report());
									
		// The first PV move is a root action index; updateChild created the matching root child
		// while the root was searched.
		if (pv!=null && pv.moves.length > 0)
			bestNode = rootNode.nthChild(pv.moves[0]);
			
		if (bestNode != null)
		{
			final String bestMoveLabel = domain.actionDescription(bestNode.n());
			// iterations counts heuristic calls; for example, 50,000 of them in 2,000 ms reports
			// 25,000 its/s.
			if (listener!=null)listener.endWork("Selected move "+bestMoveLabel+", depth="+pv.moves.length+", "+Definitions.nodp.format((double)iterations/(((double)(System.currentTimeMillis()-startT))/1000.0))+"its/s");
			
			NodeHelper.fillStats(domain, rootNode, stats, iterations, ((double)(System.currentTimeMillis()-startT))/1000.0);
			// Depth is reported as the PV length, not as searchDepth.
			stats.put("Depth", pv.moves.length);
			return bestMoveLabel;
		}
		else
		{
			// Reached when no pass completed or the PV is empty: a random action is returned and
			// isSearchValid marks the result as unusable.
			Formatting.debugDomain(domain);
			isSearchValid = false;
			return domain.actionDescription(rand.nextInt(domain.numActions()));
		}
	}
	
	private void startAlphaBeta(MinimaxGame domain)
	{
		// Score of the previous pass, used as the centre of the aspiration window.
		int lastVal = 0;
		
		final AlphaBetaNode rawRoot = (AlphaBetaNode)rootNode;
		// A maxDepth of 0 or less means only the time limit, a stop request or a forced result
		// ends the loop.
		while (maxDepth <= 0 || searchDepth <= maxDepth)
		{
			int score = 0;
			MinimaxGame domState = null;
			
			try {
				final Range range = new Range(-1073741823, 1073741823);
			
				final long start = System.currentTimeMillis();
				long lastSearchT = 0;
			
				// passV collects this pass's best line through the merges in checkPosition.
				Line passV = new Line(pvHistory);	//always copy the last PV
			
				// The previous PV is replayed from the root and the final position is searched
				// with depth set to the PV length, so the tables are warmed before the main pass;
				// the parent is null, so no tree nodes are made.
				if (prePVpass && pv != null)
				{
					domState = domain.deepCopy();
					for (int mv: pv.moves)
						domState.applyNthAction(mv);
				
					passV.copyFrom(pv);		//not sure if we need to do this, as it'll be adjusted in the next pass..
					alphabeta(null, domState, pv.moves.length, passV,null, range.minValue, range.maxValue);
				}
			
				domState = domain.deepCopy();
				// Aspiration window: with lastVal 20 the first search uses (19, 21), and any
				// result of 19 or less, or 21 or more, is re-searched over the full range by the
				// next statement.
				if (useWindowing && searchDepth > 0) score = alphabeta(rawRoot, domState, 0, passV,null, lastVal-1, lastVal+1);
				if ((!useWindowing || searchDepth == 0) || (score <= (lastVal-1) || score >= (lastVal+1))) score = alphabeta(rawRoot, domState, 0, passV,null, range.minValue, range.maxValue);
							
				lastSearchT = System.currentTimeMillis() - start;
				
				rawRoot.setValue(score,searchDepth, range.minValue, range.maxValue);
				rawRoot.setVisits(iterations);
				
				// The root stores the PV and value only after a whole pass, never from a pass that
				// later times out.
				rawRoot.setPV(passV.moves, searchDepth);
			
				//PV heuristic will have the correct tagging of the first childNode
				lastVal = score;
				pv = passV;
				
				//scores this close to the bounds mean a forced result was found
				if (score < -1063741823)
				{
					// The thresholds sit 10,000,000 inside the ±1073741823 bounds; a score beyond
					// them is a forced result, so deeper passes are skipped and this pass's PV is
					// kept.
					if (!quietMode)System.out.println("Early exit at depth "+searchDepth+" after "+(System.currentTimeMillis()-startT)+"ms - loss detected :(    "+range.minValue+" <= "+score+" <= "+range.maxValue);
					return;
				}
				
				if (score > 1063741823)
				{
					if (!quietMode)System.out.println("Early exit at depth "+searchDepth+" after "+(System.currentTimeMillis()-startT)+"ms - win detected :)    "+range.minValue+" <= "+score+" <= "+range.maxValue);
					return;
				}
				
				// This assumes the next pass takes at least as long as the last one: with 800 ms
				// left after a 900 ms pass, the search stops now rather than start a pass that
				// would likely time out.
				if ((searchMaxSeconds > 0) && (System.currentTimeMillis() + lastSearchT > stopT))
				{
					if (!quietMode)System.out.println("Early exit at depth "+searchDepth+" after "+(System.currentTimeMillis()-startT)+"ms - not enough time for another pass "+range.minValue+" <= "+score+" <= "+range.maxValue);
					return;
				}
			}
			catch(TimeoutException t)
			{
				// The interrupted pass is dropped; pv still holds the last completed pass.
				return;
			}
			
			searchDepth++;
		}
	}
	
	/**
	 * Returns the value of domState for activePlayer within [minV, maxV]. It maximises where
	 * activePlayer owns the position and minimises elsewhere, without negamax sign flips.
	 * parentLine receives the best line below, lastMove is the move entry that led here (used for
	 * countermoves), and parent is non-null only at the root, so tree nodes exist only for root
	 * children. Most return paths record their value through entry.setHistory.
	 */
	private int alphabeta(AlphaBetaNode parent, MinimaxGame domState, int depth, Line parentLine, ABMoveHashEntry lastMove, int minV, int maxV) throws TimeoutException
	{
		// Checked at every node, so a timeout or stop request unwinds the whole recursion to
		// startAlphaBeta.
		if ((searchMaxSeconds > 0) && (System.currentTimeMillis() > stopT)) throw new TimeoutException();
		if (listener!=null && listener.isStopRequested()) throw new TimeoutException();
		
		final ABPosHashEntry entry = (ABPosHashEntry)positionTable.getOrCreate(domState.hash());
		
		if (dontSearchTwice && depth > 2)
		{
			// Integer.MIN_VALUE means there is no reusable result; any other value is returned
			// without searching, as when a transposition reaches the position again. Nodes at
			// depth 2 or less are not looked up here.
			final int last = entry.checkLastVisit(searchDepth, depth, minV, maxV);
			if (last != Integer.MIN_VALUE) return last;
		}
		
		// The terminal check comes before the depth limit, so a finished game is scored by
		// terminalState even at the horizon.
		if (domState.isTerminal())
			return entry.setHistory(searchDepth, depth, terminalState(domState,depth),minV,maxV);
		else
			if (depth >= searchDepth)
				return entry.setHistory(searchDepth, depth, heuristic(domState,entry,depth),minV,maxV);
		
		// With more than 4 plies left, the side to move passes and the copy is searched at
		// depth+2, one ply shallower than a normal child. If passing alone already closes the
		// window, the node is cut off at the window edge.
		if (useNullMove && searchDepth - depth > 4)
		{
			final Range range = new Range(minV,maxV);
			final MinimaxGame copy = domState.deepCopy();
			copy.nullMove();
					
			// parentLine is null, so the null-move line never enters the PV.
			final int nullV = alphabeta(null, copy, depth + 2,null,null, range.minValue, range.maxValue);
			//TODO null window
			final boolean nullFriend = activePlayer == domState.getOwner();
			if (nullFriend) range.minValue = Math.max(range.minValue, nullV);
			else range.maxValue = Math.min(range.maxValue, nullV);
							
			if (range.maxValue <= range.minValue) return entry.setHistory(searchDepth, depth, nullFriend ? maxV : minV,minV,maxV);
		}
		
		final boolean isFriend = activePlayer == domState.getOwner();
		
		final Range range = new Range(minV,maxV);
		
		// Stored lb/ub are applied only when the entry's last recorded depth equals this depth;
		// the friend tightens the lower edge and the opponent the upper.
		if (useBounds && depth > 0)
			if (entry.lastDepth == depth)
			{
				if (isFriend) range.minValue = Math.max(range.minValue,entry.lb);
				if (!isFriend) range.maxValue = Math.min(range.maxValue,entry.ub);
				
				if (range.maxValue <= range.minValue) return isFriend ? maxV : minV;	//should take the backbed up upper or lower bound instead
			}
		
		// v starts at the worst value for the side to move, so the first searched move always
		// replaces it.
		int v = isFriend ? -1073741823 : 1073741823;
		
		// Per-move caches indexed by move index; they are filled lazily and shared with getOrder
		// so each table is looked up at most once per move here.
		final ABPosHashEntry posCache[] = new ABPosHashEntry[domState.numActions()];
		final ABMoveHashEntry moveCache[] = new ABMoveHashEntry[domState.numActions()];
		
		// Enhanced transposition cutoffs, used with more than 3 plies left: each child's entry is
		// found as parent hash XOR the move's relative hash, without playing the move. getNoCreate
		// adds no entries, and any child whose stored lastV already reaches the bound ends this
		// node.
		if (useETC && depth+3 < searchDepth)
			for (int mv=0; mv<domState.numActions(); mv++)
			{
				posCache[mv] = (ABPosHashEntry)positionTable.getNoCreate(domState.hash() ^ domState.relativeActionHash(mv));	
				if (posCache[mv] != null && (isFriend && posCache[mv].lastV >= range.maxValue)) return maxV;
				if (posCache[mv] != null && (!isFriend && posCache[mv].lastV <= range.minValue)) return minV;
			}
				
		if (failFast)
		{
			// failFast searches the stored best move before any ordering work; getOrder then
			// leaves it out of its list.
			final int bestResponse = entry.bestMove;
			// Guards against a stored index outside this position's action range.
			if (bestResponse >= 0 && bestResponse < domState.numActions())
			{
				final long hash = domState.relativeActionHash(bestResponse);
				moveCache[bestResponse] = (ABMoveHashEntry)moveTable.getOrCreate(hash);		
									
				v = checkPosition(parent,domState,entry, moveCache[bestResponse], depth, isFriend,range, parentLine, v, bestResponse);
									
				if (range.maxValue <= range.minValue) return entry.setHistory(searchDepth, depth, v,minV,maxV);
			}
		}
		
		// overKill searches the last killer second, but only when it differs from the best move
		// already tried.
		if (overKill && entry.lastKiller >= 0 && entry.lastKiller != entry.bestMove && entry.lastKiller < domState.numActions())
		{
			final long hash = domState.relativeActionHash(entry.lastKiller);
			moveCache[entry.lastKiller] = (ABMoveHashEntry)moveTable.getOrCreate(hash);
			
			v = checkPosition(parent,domState,entry, moveCache[entry.lastKiller], depth, isFriend,range, parentLine, v, entry.lastKiller);
			if (range.maxValue <= range.minValue) return entry.setHistory(searchDepth, depth, v,minV,maxV);
		}

		// Depth passed to children; LMR may raise it so later moves are searched shallower.
		int effectiveDepth = depth;
		int count = 0;
		
		final int[] order = getOrder(domState,posCache,moveCache,entry,lastMove,range,depth);
		boolean scoutingEnabled = false;
					
		for(int moveIndex:order)
		{
			final long moveHash = domState.relativeActionHash(moveIndex);
			if (moveCache[moveIndex] == null) moveCache[moveIndex] = (ABMoveHashEntry)moveTable.getOrCreate(moveHash);

			final ABMoveHashEntry mvEntry = moveCache[moveIndex];
			// butterflyValue counts searches of this move; on a cutoff it is taken back and
			// histValue is raised, so the two counts drive butterfly ordering.
			mvEntry.butterflyValue++;
						
			// Snapshot of window, value, best move and PV arrays taken before this move, so an LMR
			// re-search can undo what a reduced search changed.
			final int lastMin = range.minValue;
			final int lastMax = range.maxValue;
			final int lastV = v;
			final int lastBest = entry.bestMove;
			final int[] lastMoves = parentLine == null ? null : parentLine.moves;
			final long[] lastHashes = parentLine == null ? null : parentLine.hashes;
			final long[] lastDhashes = parentLine == null ? null : parentLine.dhashes;
			
			if (useScout && scoutingEnabled)
			{
				// A null window (min, min+1) only asks whether the move beats the current lower
				// edge.
				final Range smallR = new Range(range.minValue, range.minValue + 1);
							
				int testV = checkPosition(parent,domState,entry, mvEntry, effectiveDepth, isFriend,smallR, parentLine, v, moveIndex);
							
				// For a window of (10, 50), testV 11 lies strictly inside, so the true value is
				// unknown and the move is searched again with the full window; testV 10 is kept as
				// a bound.
				if (testV > range.minValue && testV < range.maxValue)
					v = checkPosition(parent,domState,entry, mvEntry, effectiveDepth, isFriend,range, parentLine, v, moveIndex);
				else
					v = isFriend ? Math.max(v, testV) : Math.min(v, testV);	//grab the minV or maxV and continue
			}
			else
				v = checkPosition(parent,domState,entry, mvEntry, effectiveDepth, isFriend,range, parentLine, v, moveIndex);
						
			// After the first move, every later move is scouted.
			scoutingEnabled = true;
			
			//TODO LMR should do a full search or a reduced search of searchDepth-2
			
			if (useLMR)		//Late Move Reduction - if we get a PV move etc, reduce the depth of the others? (LMR-PVS is a multiple fix/update to nullwindow for pvs move testing?)
				if ((lastMin == range.minValue && lastMax == range.maxValue) || depth == effectiveDepth)
				{
					// This runs when the window did not move or no reduction was active. After the
					// fourth such move, effectiveDepth becomes depth+2, so from the fifth move on
					// each child is searched at depth+3 instead of depth+1.
					count++;
					if (count > 3) effectiveDepth = depth + 2;
				}
				else	//a reduced search moved the bound, so re-search at full depth
				{
					// A reduced search moved a bound, so its effects are undone and the move is
					// searched again at full depth, starting from the value before it.
					range.minValue = lastMin;
					range.maxValue = lastMax;
					entry.bestMove = lastBest;
					if (parentLine != null)
					{
						parentLine.moves = lastMoves;
						parentLine.hashes = lastHashes;
						parentLine.dhashes = lastDhashes;
					}
					v = checkPosition(parent,domState,entry, mvEntry, depth, isFriend,range, parentLine, lastV, moveIndex);
				}
					
			// Cutoff: the move gets a history credit, becomes this position's killer, and is
			// stored as the countermove of the move that led here.
			if (range.maxValue <= range.minValue)
			{
				if (useButterflies)
				{
					mvEntry.histValue++;
					mvEntry.butterflyValue--;
				}
				
				entry.lastKiller = moveIndex;
				if (lastMove != null) lastMove.counterMove = moveHash;
				
				return entry.setHistory(searchDepth, depth, v,minV,maxV);
			}
		}
				
		// Only nodes that finish without a cutoff report progress.
		report(range.minValue,range.maxValue,depth);

		return entry.setHistory(searchDepth, depth, v,minV,maxV);
	}
		
	/**
	 * Builds the search order from moves not already tried by failFast or overKill, in priority
	 * groups: PV matches, the stored best move, the killer, moves whose histValue exceeds
	 * butterflyValue, the counter to lastMove, then all remaining moves from the game's order or a
	 * random permutation, which may be re-sorted by weights. isInList stops a move appearing
	 * twice, and the first pos slots of results hold the order built so far.
	 */
	private int[] getOrder(MinimaxGame domState, ABPosHashEntry posCache[], ABMoveHashEntry moveCache[], ABPosHashEntry entry, ABMoveHashEntry lastMove, Range range, int depth) throws TimeoutException
	{
		final int actionCount = domState.numActions();
		final boolean isInList[] = new boolean[actionCount];
		final int results[] = new int[actionCount];
		int pos=0;
		
		int[] order;
		
		if (useGameOrder)
			order = domState.recommendedMoveOrder(activePlayer,searchDepth,depth,-1);
		else
			order = FastMaths.randomPermutation(rand,actionCount);
		
		//make the majority of the checking logic and state fixing in a single place
		if (failFast && entry.bestMove >= 0 && entry.bestMove<actionCount)		isInList[entry.bestMove]  = true;
		// Together with the previous statement, this marks the moves alphabeta already searched so
		// they never enter results.
		if (overKill && entry.lastKiller >=0 && entry.lastKiller<actionCount) 	isInList[entry.lastKiller] = true;
			

		final long currentHash = domState.hash();

		// With addAllPv, a move matches if its relative hash equals the delta hash at any PV ply,
		// or if the parent hash XOR that hash equals the position hash stored for that ply.
		// Otherwise only the PV ply at this depth is checked, and only while depth is shorter than
		// the PV.
		if (addAllPv && pv != null && pv.moves != null)
		{
			for (int mv=0;mv<actionCount;mv++)
				if (!isInList[mv])
				{
					final long mvHash = domState.relativeActionHash(mv);

					for (int d=0;d<pv.moves.length;d++)
						if (pv.dhashes[d] == mvHash || pv.hashes[d] == (mvHash ^ currentHash))
						{
							results[pos++] = mv;
							isInList[mv] = true;
							break;
						}
				}				
		}
		else
			if (pv != null && pv.moves != null && depth < pv.moves.length)
				for(int mv=0;mv<actionCount;mv++)
					if (!isInList[mv])
					{
						final long mvHash = domState.relativeActionHash(mv);
						if (pv.dhashes[depth] == mvHash || pv.hashes[depth] == (mvHash ^ currentHash))
						{
							results[pos++] = mv;
							isInList[mv] = true;
						}
					}
		
		if (useBestMoves)
		{
			final int bestReponse = entry.bestMove;
			if (bestReponse >= 0 && bestReponse<isInList.length && !isInList[bestReponse]) 
			{
				results[pos++] = bestReponse;
				isInList[bestReponse] = true;
			}
		}

		if (useKillers)
		{
			final int bestK = entry.lastKiller;
			if (bestK >= 0 && bestK<isInList.length && !isInList[bestK]) 
			{
				results[pos++] = bestK;
				isInList[bestK] = true;
			}
		}
		
		if (useButterflies)
			for (int mv : order)
				if (!isInList[mv])
				{
					final long mvHash = domState.relativeActionHash(mv);
					if (moveCache[mv]==null) moveCache[mv] = (ABMoveHashEntry)moveTable.getOrCreate(mvHash);
					// For example, a move searched 5 times with 3 cutoffs has butterflyValue 2 and
					// histValue 3, so it is promoted.
					if (moveCache[mv].butterflyValue < moveCache[mv].histValue)
					{
						results[pos++] = mv;
						isInList[mv] = true;
					}
				}
	
		if (useMoveCounters && lastMove!=null)
			for (int mv:order)
				if (!isInList[mv])
				{
					final long mvHash = domState.relativeActionHash(mv);
					// counterMove is set on lastMove's entry when a cutoff follows it, as in
					// alphabeta.
					if (mvHash == lastMove.counterMove) 
					{
						results[pos++] = mv;
						isInList[mv] = true;
					}
				}
		
		int[] weights = null;
				
		if (useAbsoluteScoreOrdering)
		{
			// weights is indexed by move index and shared by the sorting blocks below; a move with
			// no cached entry keeps whatever weight it already had.
			if (weights == null) weights = new int[results.length];
			
			for (int mv:order)
				if (!isInList[mv])
				{
					if (posCache[mv] == null) posCache[mv] = (ABPosHashEntry)positionTable.getNoCreate(currentHash ^ domState.relativeActionHash(mv));
					if (posCache[mv] != null)
						weights[mv] = -posCache[mv].heuristicSelf;
				}
		
			// Negating the cached score gives a higher own score a lower weight; only order is
			// re-sorted, not the priority moves already in results.
			FastMaths.insertionWeightSort(weights, order);
		}
		
		if (fullOrdering)
		{
			if (weights == null) weights = new int[results.length];
			
			for (int mv : order)
				if (!isInList[mv])
				{
					if (posCache[mv] == null) posCache[mv] = (ABPosHashEntry)positionTable.getNoCreate(currentHash ^ domState.relativeActionHash(mv));
					if (posCache[mv] != null)
						weights[mv] = -posCache[mv].heuristicValue;	//order by the cached heuristic value
				}
		
			FastMaths.insertionWeightSort(weights, order);
		}
		
		if (useHistoryOrder)
		{
			if (weights == null) weights = new int[results.length];
			
			for (int mv : order)
				if (!isInList[mv])
				{
					final long mvHash = domState.relativeActionHash(mv);
				  	//weight each move by its butterfly count minus its history count
					if (moveCache[mv]==null) moveCache[mv] = (ABMoveHashEntry)moveTable.getOrCreate(mvHash);
					// For example, butterflyValue 2 and histValue 3 give a weight of -1.
					weights[mv] = moveCache[mv].butterflyValue - moveCache[mv].histValue;
				}

			FastMaths.insertionWeightSort(weights, order);
		}
					
		// Internal iterative deepening runs only when no priority move was found and more than 3
		// plies are left. Each remaining move gets a shallow search at depth+3 and is weighted by
		// its negated score, at the cost of one extra search per move.
		if (useIID && pos == 0 && depth+3<searchDepth)
		{
			if (weights == null) weights = new int[results.length];
			
			for (int mv : order)
				if (!isInList[mv])
				{
					final MinimaxGame nextState = domState.deepCopy();
					
					final ActionInstance ai = domState.generateActions().get(mv);
					nextState.applyActionOrIndex(mv, ai);
					final int score = alphabeta(null, nextState, depth + 3, null, null, range.minValue,range.maxValue);
					weights[mv] = -score;
				}			

			FastMaths.insertionWeightSort(weights, order);
		}
		
		// Every move not yet placed follows the priority groups, in the possibly re-sorted order.
		for (int mv : order)
			if (!isInList[mv])
				results[pos++] = mv;
		
		// For example, moveLimit 3 with 10 ordered moves searches only the first 3.
		if (moveLimit > 0)
			return Arrays.copyOf(results, Math.min(moveLimit, pos));
		else
			return Arrays.copyOf(results, pos);
	}
	
	/**
	 * Plays moveIndex on a copy and searches the child one ply deeper. A strictly better score for
	 * the side to move becomes v and entry.bestMove, and that side's edge of range is narrowed in
	 * place. The caller detects a cutoff from range, and the child's line merges into parentLine
	 * only when v improved without a cutoff.
	 */
	private int checkPosition(AlphaBetaNode parent, MinimaxGame domState, ABPosHashEntry entry, ABMoveHashEntry moveEntry, int depth, boolean isFriend, Range range, Line parentLine, int parentV, int moveIndex) throws TimeoutException
	{
		int v = parentV;
		
		final MinimaxGame nextState = domState.deepCopy();

		final ActionInstance ai = domState.generateActions().get(moveIndex);
		nextState.applyActionOrIndex(moveIndex, ai);
		
		// The iteration count is taken before the recursion so the child's share of iterations can
		// be added to its visits.
		final int its = iterations;

		final long deltaHash = nextState.hash() ^ domState.hash();	//store the delta so that we can map it back to the move on a future visit
		// Line starting with this move; the recursion extends it with the child's best
		// continuation.
		final Line myLine = new Line(moveIndex,nextState.hash(),deltaHash);
		
		final int score = alphabeta(null, nextState, depth + 1, myLine, moveEntry, range.minValue, range.maxValue);

		// parent is non-null only at the root, so tree nodes are updated only for root moves.
		if (parent != null)
			updateChild(parent, domState.getOwner(), nextState, moveIndex, iterations-its, score,range);
		
		// The comparison is strict, so on a tie the earlier move stays best.
		final boolean newLine = (isFriend && score > v) || (!isFriend && score < v);
		
		if (newLine)
		{
			v = score;
			entry.bestMove = moveIndex;
		}
		
		if (isFriend && v > range.minValue) range.minValue = v;
		if (!isFriend && v < range.maxValue) range.maxValue = v;
		
		if (range.maxValue <= range.minValue)
			return v;
		
		//this line requires update
		if (newLine && parentLine != null)
			parentLine.merge(myLine);	
			
		return v;
	}
	
	private void updateChild(AlphaBetaNode parent, int owner, MinimaxGame state, int idx, int its, int score, Range range)
	{
		// The child node is created on first visit; later passes overwrite its value and add to
		// its visits.
		AlphaBetaNode ucb1Child = parent.nthChild(idx);
		if (ucb1Child == null)
		{
			ucb1Child = new AlphaBetaNode(owner,parent,idx,state.numActions());
			parent.addChild(ucb1Child);
		}

		ucb1Child.setValue(score,searchDepth,range.minValue, range.maxValue);
		// Visits grow by the iterations spent below this move, summed over all passes.
		ucb1Child.setVisits(ucb1Child.visits() + its);
	}
	
	/**
	 * With the field defaults and maxDepth 6 and no time limit, this gives "αβ + focqBKd
	 * (depth=6)".
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append("\u03B1\u03B2");
		result.append(" + ");
		result.append(getFlags());			
		
		result.append(" (");
		if (maxDepth >0 ) result.append("depth=").append(maxDepth);
		if (searchMaxSeconds> 0) 
		{
			if (maxDepth > 0) result.append(", ");
			result.append("t=").append(Definitions.twodp.format(searchMaxSeconds)).append("s");
		}
		result.append(")");
		return result.toString();
	}
	
	/**
	 * Counts one iteration per evaluation and caches the result on the position entry.
	 */
	private int heuristic(MinimaxGame domState, ABPosHashEntry entry, int depth)
	{
		iterations++;

		//quiesce and come back with a valid evaluation
		if (entry.heuristicValue!=0)
			return entry.heuristicValue;
		
		// A cached value of exactly 0 counts as absent, so such a position is evaluated again on
		// each visit.
		MinimaxGame d = domState.deepCopy();
		
		int dpth = depth;
		
		// Quiescence plays the game's first recommended move until the position is stable;
		// reaching a terminal state on the way scores it at the extended depth.
		if (useQuiescence)
			while (!d.isStable())
			{
				dpth++;
				d.applyNthAction(d.recommendedMoveOrder(activePlayer,searchDepth,depth,-1)[0]);	//use the first element of the best order
				if (d.isTerminal()) return terminalState(d, dpth);
			}

		final int[] scores = d.calcHeuristics();
		int score = 0;
		// Player indices start at 1, so scores[0] is ignored. With activePlayer 1 and scores {_,
		// 50, 30}, the score is 50 - 30 = 20, and each opponent is subtracted.
		for (int p=1;p<scores.length;p++)
			score += (p == activePlayer ? scores[p] : -scores[p]);
		entry.heuristicValue = score;
		// The active player's raw score is kept for useAbsoluteScoreOrdering.
		entry.heuristicSelf = scores[activePlayer];
		return score;
	}
	

	private void report(int vMin, int vMax, int depth)
	{
		if (listener==null) return;
		
		//every 100ms
		if (reportT != -1 && System.currentTimeMillis() - reportT < 100) return;
		
		reportT = System.currentTimeMillis();
		
		greatestDepth = Math.max(greatestDepth, depth);
		
		listener.reportProgress("its="+Formatting.itsDescription(iterations)+", score=["+Formatting.abValueDescription(vMin)+"<=v<="+Formatting.abValueDescription(vMax)+", ply="+depth+"/"+greatestDepth,Arrays.copyOf(pv.moves,pv.moves.length),depth);
		
		//TODO "work"/progress :(
		if (searchMaxSeconds > 0)
		{
			// Elapsed ms divided by the limit in seconds fills the 1000-unit scale: 2500 ms of a 5
			// s limit gives 500.
			final int p = (int)((System.currentTimeMillis() - startT) / searchMaxSeconds);
			listener.reportProgress(p);
		}
	}
			
	//----init/defaults
	
	@Override
	public void init(Map<String, Object> params)
	{
		// Each option falls back to its current field value or to the defaults map. Some keys
		// differ from the fields they set: useCountermoves sets useBestMoves, useHistory sets
		// useButterflies, overkill sets overKill, useAllPv sets addAllPv and nullMove sets
		// useNullMove.
		super.init(params);
		
		final Map<String, Object> defaults = defaults();

		useGameOrder = JSONUtilities.findBoolean(params, "useGameOrder", useGameOrder);
		useBestMoves = JSONUtilities.findBoolean(params, "useCountermoves", useBestMoves);
		useQuiescence = JSONUtilities.findBoolean(params, "useQuiescence", useQuiescence);
		failFast = JSONUtilities.findBoolean(params, "failFast", failFast);
		overKill = JSONUtilities.findBoolean(params, "overkill", overKill);
		useKillers = JSONUtilities.findBoolean(params, "useKillers", useKillers);
		fullOrdering = JSONUtilities.findBoolean(params, "fullOrdering", fullOrdering);
		useButterflies = JSONUtilities.findBoolean(params, "useHistory", useButterflies);
		useBounds = JSONUtilities.findBoolean(params, "useBounds", useBounds);

		dontSearchTwice = JSONUtilities.findBoolean(params, "dontSearchTwice", dontSearchTwice);
		
		usePVS= JSONUtilities.findBoolean(params, "usePVS", usePVS);
		useWindowing = JSONUtilities.findBoolean(params, "useWindowing", useWindowing);
		
		tableSize = JSONUtilities.findInt(params, "hashTableSize", defaults());
		
		useHistoryOrder = JSONUtilities.findBoolean(params, "useHistoryOrder", defaults);
		addAllPv = JSONUtilities.findBoolean(params, "useAllPv", defaults);
		useNullMove = JSONUtilities.findBoolean(params, "nullMove", defaults);

		useLMR = JSONUtilities.findBoolean(params, "useLMR", defaults);
		useETC = JSONUtilities.findBoolean(params, "useETC", defaults);
		useScout= JSONUtilities.findBoolean(params, "useScout", defaults);
		
		useMoveCounters = JSONUtilities.findBoolean(params, "useMoveCounters", defaults);
		useIID = JSONUtilities.findBoolean(params, "useIID", defaults);
		
		prePVpass = JSONUtilities.findBoolean(params, "prePVpass", defaults);
				
		moveLimit = JSONUtilities.findInt(params, "moveLimit", defaults);
		
		useAbsoluteScoreOrdering = JSONUtilities.findBoolean(params, "useAbsoluteScoreOrdering", defaults);
		
		persistTables = JSONUtilities.findBoolean(params, "persistTables", defaults);
	}

	@Override
	public Map<String,Object> defaults()
	{
		// The first group of entries reports the current field values, so it reflects any earlier
		// init; the rest are fixed. Keys must match the ones init reads.
		final Map<String,Object> defaults = super.defaults();
		defaults.put("useGameOrder", useGameOrder);
		defaults.put("useCountermoves", useBestMoves);
		defaults.put("useQuiescence", useQuiescence);
		defaults.put("failFast", failFast);
		defaults.put("fullOrdering", fullOrdering);
		defaults.put("overkill",overKill);
		defaults.put("useKillers",useKillers);
		defaults.put("useHistory", useButterflies);
		defaults.put("hashTableSize", tableSize);
		defaults.put("useBounds", useBounds);
		defaults.put("dontSearchTwice", dontSearchTwice);
		defaults.put("useWindowing",useWindowing);
		defaults.put("usePVS",usePVS);
		defaults.put("useHistoryOrder",false);
		defaults.put("useAllPv",false);
		defaults.put("nullMove",false);
		defaults.put("useLMR",false);
		defaults.put("useETC",false);
		defaults.put("useScout",false);
		defaults.put("useMoveCounters",false);
		defaults.put("useIID",false);
		defaults.put("prePVpass",false);
		defaults.put("moveLimit",-1);
		defaults.put("useAbsoluteScoreOrdering",false);
		defaults.put("persistTables",false);
		return defaults;
	}
	
	private String getFlags()
	{
		// One character per enabled option, in a fixed order, with the move limit appended as
		// [#<n].
		StringBuilder result = new StringBuilder();
		
		if (persistTables) result.append("P");	//Persist the move/pos tables from one search to the next?
		
		if (failFast) result.append("f");		
		if (useGameOrder) result.append("o");	//order the moves according to game
		if (useBestMoves) result.append("c");	//order Counter moves according to c(ounter)bestMoves updates
		if (useQuiescence) result.append("q");	//test for board stability and search on
		if (useButterflies) result.append("B");	//Use Butterflies?
		if (useKillers) result.append("K");		//Use hash.Killer moves?
		if (overKill) result.append("~K");		//over-reliance on Killers?
		if (fullOrdering) result.append("O");	//order children by their stored heuristic value
		if (useBounds) result.append("b");	//Store and use bounds info?
		if (dontSearchTwice) result.append("d"); //Don't recurse back into the same node twice in the same search? E.g. if we encounter again via a permutation...
		if (useWindowing) result.append("w");	//Reference for AspirationWindow stuff
		if (usePVS) result.append("P");	//Reference for PVS stuff
        if (useHistoryOrder) result.append("+");	//History+ (EvalArray) ordering
        if (useAbsoluteScoreOrdering) result.append("A");	//pre-sort by the stable eval of the nth child?
        if (addAllPv) result.append("a");	//pre-add nth hash moves @ nth level
        if (useNullMove) result.append("-");
		if (useLMR) result.append("l");
		if (useETC) result.append("e");
		if (useScout) result.append("s");
		if (useMoveCounters) result.append("C");
		if (useIID) result.append("i");
		if (prePVpass) result.append("p"); 
        if (moveLimit > 0) result.append("[#<").append(moveLimit).append("]");
        
		return result.toString();
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() { return EnumSet.of(SearchTypes.HEURISTIC,SearchTypes.TREE,SearchTypes.EXPERIMENTAL); }
	
	/**
	 * Built in resetSearch; only root moves ever gain child nodes, through updateChild.
	 */
	public Node rootNode()						{ return rootNode; }
	public Map<String, Object> stats()							{ return stats; }
	
}
