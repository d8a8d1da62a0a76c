/*
 * Chooses moves for turn-based games through minimax search, with the search itself left to
 * subclasses through resetSearch and continueSearch. On a random turn, search picks a weighted
 * random action and fills placeholder stats; otherwise it delegates to the subclass. After a move
 * is chosen, search sorts the chosen child's replies and stores the top one in moveToPonder.
 * ponder then searches ahead from the position after that reply, with isPondering and
 * ponderListener letting the next search call stop it. heuristic and terminalState score states
 * relative to activePlayer and count each call in iterations.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * Base class for minimax searches. Subclasses implement the actual search
 * through resetSearch and continueSearch; this class handles random turns,
 * pondering and scoring of heuristic and terminal states.
 */
public abstract class MinimaxBase implements DebuggableSearch {

	/**
	 * String constants that name option keys; of these, only USE_SHORTCUTS is read by this class.
	 */
	public static final String RECOVERY_WIDER_SEARCH = "recoveryWiderSearch";
	public static final String USE_ABSOLUTE_SCORE_ORDERING = "useAbsoluteScoreOrdering";
	public static final String USE_HISTORY_ORDER = "useHistoryOrder";
	public static final String MOVE_LIMIT = "moveLimit";
	public static final String PRE_PV_PASS = "prePVpass";
	public static final String USE_IID = "useIID";
	public static final String USE_MOVE_COUNTERS = "useMoveCounters";
	public static final String USE_SCOUT = "useScout";
	public static final String USE_ETC = "useETC";
	public static final String USE_LMR = "useLMR";
	public static final String USE_NULL_MOVE = "nullMove";
	public static final String USE_ALL_PV = "useAllPv";
	public static final String RECOMMENDED_MOVES_ONLY = "recommendedMovesOnly";
	public static final String COUNT_PERCEIVED_TURNS = "countPerceivedTurns";
	public static final String DONT_SEARCH_TWICE = "dontSearchTwice";
	public static final String NUM_THREADS = "searchThreadCount";	
	
	static final int NULL_MOVE_DEPTH = 4;
	static final int NULL_MOVE_REDUCTION = 2, 
					 LMR_REDUCTION = 2,
					 IID_REDUCTION = 3,
					 ETC_CUTOFF = 3;

	public static final int CACHE_MIN_DIST = 2;
	public static final String USE_WINDOWING = "useWindowing";
	public static final String USE_BOUNDS = "useBounds";
	public static final String USE_SHORTCUTS = "shortcutMode";
	public static final String USE_KILLERS = "useKillers";
	public static final String USE_PVS = "usePVS";
	public static final String OVERKILL = "overkill";
	public static final long REPORT_INTERVAL = 100;
	protected double searchMaxSeconds;
	protected boolean quietMode;

	/** Maximum search depth */
	public int maxDepth;

	protected final static long WINDOW =  1;
	
	boolean allowShortcuts = false;	
	protected boolean debug = false;
	protected final Map<String,Object> stats = new HashMap<>();			
	protected Node rootNode;
	protected int iterations = 0;	
	protected int activePlayer = 0;
	protected WorkerListener listener;
	protected final Random rand = new Random();
	int moveToPonder = -1;
	boolean isPondering = false;
	WorkerListener ponderListener = null;	
	protected boolean isSearchValid = false;
	boolean ponderingDisabled = true;

	@Override
	public void init(Map<String,Object> params) {

		Map<String,Object> defaults = defaults();

		// Each lookup takes the value from params when present and otherwise falls back to the
		// matching entry in defaults().
		quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);
		searchMaxSeconds = JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
		allowShortcuts =  JSONUtilities.findBoolean(params, USE_SHORTCUTS, defaults);
		maxDepth = JSONUtilities.findInt(params, "searchDepth", defaults);

	
		if (!quietMode)
			System.out.println("Initialised with "+JSONUtilities.objectToString(params));

	}
	
	@Override
	public Map<String, Object> defaults() {
		Map<String,Object> defaults = new HashMap<>();
		defaults.put("maxSearchSecs", 1.0);
		defaults.put("quietMode", true);
		defaults.put("searchDepth", -1);
		defaults.put(USE_SHORTCUTS, false);
		return defaults;
	}
	
	@Override
	public final String search(WorkerListener searchListener, Domain domain, Book endings) throws Exception {
				
		// Stop any pondering still running
		if (isPondering) 
			ponderListener.stop();
		
		// A reset is skipped only when pondering is enabled, the game has history and the turn is
		// not random. In that case continueSearch runs on whatever state the last ponder call left
		// behind.
		boolean needToReset =  ponderingDisabled || domain.historyCount() == 0 || domain.getTurnType() == TurnType.RANDOM; 
		if (needToReset)
			resetSearch( (MinimaxGame)domain);
				
		String bestMove;
		if (domain.getTurnType() == TurnType.RANDOM) {
			// The index is drawn according to the domain's random action weights, and its
			// description becomes the returned move.
			int bestMoveIndex = FastMaths.selectRandom(rand, domain.randomActionWeights()); 
			bestMove = domain.actionDescription(bestMoveIndex);				
			randomActionChoice((MinimaxGame)domain, bestMoveIndex, bestMove);
			if (!quietMode)
				System.out.println("Random move "+bestMoveIndex+". "+bestMove+" selected");

		} else {
			bestMove = continueSearch(searchListener, (MinimaxGame)domain, endings); 
		}
		// Cleared so that ponder does nothing unless a reply is found below.
		moveToPonder = -1;

		
		// Use best move to find best reply for pondering
		int moveIndex = DomainUtils.actionIndex(domain, bestMove);
		Node root = rootNode();
		if (root != null) {
			// An out-of-range index means the move text did not match an action; the message is
			// printed even in quiet mode.
			if (moveIndex >= 0 && moveIndex < domain.numActions()) {
				Node n = root.nthChild(moveIndex);
				if (n != null) {
					// The reply is looked up on a copy, so the caller's domain stays at the
					// pre-move position.
					Domain domCopy = domain.deepCopy();
					domCopy.applyNthAction(moveIndex);
					Node[] options = NodeSorters.sort(n, domCopy, "score");
					// moveToPonder takes its value from the first entry of the list sorted by
					// score.
					if (options != null && options.length > 0 && options[0] != null)
						moveToPonder = options[0].n();
				}
			} else {
				System.out.println("Could not find move "+bestMove+"\n"+Formatting.domainStateString(domain));
			}
		}
		return bestMove;

	}

	protected abstract void resetSearch(MinimaxGame domain) throws Exception;
	
	protected abstract String continueSearch(WorkerListener searchListener, MinimaxGame domain, Book endings) throws Exception;

	
	@Override
	public final void ponder(WorkerListener searchListener, Domain domain, Book endings,
			Node lastRoot, String lastMove) throws Exception {
		
		// Search ahead from the expected reply
		if (moveToPonder >= 0) {
			// The search starts from a copy with the expected reply applied, so the real domain is
			// untouched.
			Domain dom = domain.deepCopy();
			dom.applyNthAction(moveToPonder);
			resetSearch( (MinimaxGame)dom);
			try {
				ponderListener = searchListener;					

				isPondering = true;					
				continueSearch(searchListener, (MinimaxGame)dom, endings);
			} finally {
				// Cleared in finally so that a later search does not call stop on a listener that
				// has already finished, even when continueSearch throws.
				isPondering = false;
				ponderListener = null;
			}
		}
	}

	/**
	 * Takes the per-player values from calcHeuristics and adds the active player's value while
	 * subtracting all others, starting from index 1. Example: activePlayer 1 and scores {9, 5, 3}
	 * give 5 - 3 = 2; index 0 is not counted.
	 */
	protected int heuristic(MinimaxGame domState, int depth) {
		iterations++;
		
		int[] scores = domState.calcHeuristics();
		int score = 0;	
		
		// Flip scores for other players
		for (int p = 1; p < scores.length; p++) {			
			score += p == activePlayer ?  scores[p] : -scores[p];
		}
		
		return score;
	}

	/**
	 * Sets depth and time directly without going through init, and forces quiet mode.
	 */
	public void initForAnalysis(int depth, double searchTime) {
		this.searchMaxSeconds = searchTime;
		quietMode = true;
		maxDepth = depth;
	}
	
	@Override
	public boolean isSearchValid() {
		return isSearchValid;
	}
	
	/**
	 * Needs rootNode to be set. search always calls resetSearch first on random turns because
	 * needToReset is true for them. One AlphaBetaNode child is added per action, and the stats
	 * show a single iteration taking zero seconds.
	 */
	protected void randomActionChoice(MinimaxGame domain, int idx, String move) {
		// AB init
				for (int i = 0; i < domain.numActions(); i++) {
					rootNode.addChild( new AlphaBetaNode(activePlayer, rootNode, i, 0) );
				}				
				stats.clear();
				
				stats.put("Iterations", 1);
				stats.put("Seconds", 0.);
				stats.put("Its/sec", 0);			
				stats.put("SortedNodeList", rootNode.children());				
				
				NodeHelper.fillStats(domain, rootNode, stats, 1, 0.);				
	}

	/**
	 * Scores depend on mcScore from the active player's view. A loss is -1073741823 +
	 * depth*100000, a win is 1073741823 - depth*100000, and a draw is depth. For example, at depth
	 * 2 a win scores 1073541823 and a loss scores -1073541823. Any other mcScore result leaves the
	 * score at 0.
	 */
	protected int terminalState(MinimaxGame domState, int depth) {

		iterations++;

		int score = 0;
		int winner = domState.mcScore(activePlayer);
		switch (winner) {
		case -1:
			score = -1073741823 + depth  * 100 * 1000;
			break;
		case 0:
			score = depth;
			break;
		case 1:
			score = 1073741823 - depth  *  100 * 1000;			// Add depth to reward quicker wins
			break;
		}
		return score;

	}

	@Override
	public void prepareForDebug(Map<String, Object> params) {
		debug = true;
		
	}

	@Override
	public boolean isCompatible(Domain domain) {
		// Requires both Zobrist hashing support and the MinimaxGame type, which search, ponder and
		// the scoring methods cast to.
		if (domain.supportsZobristHashing() && domain instanceof MinimaxGame) {
			return true;
		} else {
			return false;
		}
	}




}
