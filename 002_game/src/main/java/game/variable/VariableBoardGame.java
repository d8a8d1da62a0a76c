package game.variable;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import search.Heuristic;

/**
 * Support for games which might have arbitrary board sizes, and have xy addressing.
 */
public abstract class VariableBoardGame implements Game
{
	/**
	 * Bounds for the hash tables. A cell index at or above 50, in either axis, has no hash entry.
	 */
	protected static final int MAX_COLS=50;
	protected static final int MAX_ROWS=50;

	/**
	 * Hash tables are shared between copies and not cloned. Only the board is copied deeply.
	 */
	public long[][][] hashes;
	private int[][] board;
	public long[] phashes;
	public long[] chashes;
	
	// Who gets a move
	public int mover;
	// How many players
	public int numPlayers;
	// Who moved last
	protected int lastPlayer;

	// Avail moves
	public final List<ActionInstance> actions = new ArrayList<>();

	// Move count
	public int histCount;

	protected String name;

	protected int maxMovesInPlayout;
	protected int maxMoves;
	public int consecutivePasses;
	protected long seed;
	protected int winner;
	protected boolean debug;

	public long hash;

	private Object config;

	public VariableBoardGame()
	{
		// For factory. Not how you should create these for use
	}

	/**
	 * Copy constructor for search. The action cache is cleared because actions belong to the
	 * source state.
	 */
	public VariableBoardGame(VariableBoardGame target)
	{
		this.histCount=target.histCount;
		this.mover=target.mover;
		this.numPlayers=target.numPlayers;
		this.lastPlayer=target.lastPlayer;
		this.name=target.name;
		this.maxMovesInPlayout=target.maxMovesInPlayout;
		this.maxMoves=target.maxMoves;

		this.consecutivePasses=target.consecutivePasses;
		this.seed=target.seed;
		this.winner=target.winner;
		this.debug=target.debug;
		this.hash=target.hash;
		this.lastHashDelta = target.lastHashDelta;
		this.board = new int[target.board.length][];
		for(int r=0; r<board.length; r++) board[r] = target.board[r].clone();
		
		this.hashes=target.hashes;
		this.phashes=target.phashes;
        this.chashes=target.chashes;

        this.config=target.config;
		
		this.actions.clear();
		this.actionHashes = null;
	}

	/**
	 * Used where we can't globalise.
	 * @return Seed
	 */
	public static long getOrCreateSeed(Object json, long currentSeed)
	{
		// Incoming seed -1 means 'from json'. And then we might still get
		// -1 if user did not specify in detail section.
		long seed = currentSeed;
		// Both 0 and -1 mean "not given": the JSON value is tried first, then a fresh seed is
		// made.
		if (seed==0 || seed==-1) seed = JSONUtilities.findLong(json, "randomSeed", -1);
		if (seed==0 || seed==-1)
		{
			// Create our own seed
			seed = FastRandom.seed();
		}
		return seed;
	}

	@Override
    public void init(Object resolver, Object json)
	{
		this.config = json;

		final Map<String, Object> defaults = mglDefaults();

		name = (String)JSONUtilities.objectFromPath(json, "detail.name", defaults);

		// Incoming seed -1 means 'from json'. And then we might still get
		// -1 if user did not specify in detail section.
		seed = getOrCreateSeed(json, seed);

		numPlayers = JSONUtilities.findInt(json, "numPlayers", defaults);
		mover = (int)JSONUtilities.findLong(json, "startPlayer", defaults);

		debug = JSONUtilities.findBoolean(json, "debug", defaults);
		this.maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit", -1);
		this.maxMoves = JSONUtilities.findInt(json, "gameMoveLimit", -1);

		// Default is 2D, 3x3.
		board = new int[3][3];

		initHashes();
	}

	/**
	 * The board is indexed as [y][x], row first.
	 */
	public final int getCell(int x, int y)
	{
		return board[y][x];
	}

	public final int rows()
	{
		return board.length;
	}

	public final int cols()
	{
		return board[0].length;
	}

	public final int size()
	{
		return cols()*rows();
	}

	/**
	 * A cell id is row-major: x + y*cols. For example, on 4 cols, (1,2) gives 9.
	 */
	public final int toCellId(int x, int y)
	{
		return x+(y*cols());
	}

	// Can add rows/cols as needed
	public void setCell(int x, int y, int value)
	{
		// The value is written before the board grows, so it lands at the old (x,y).
		board[y][x]=value;

		// Writing to an edge column adds an empty column on that side. A write at x==0 shifts
		// every column, and so every cell id, right by one.
		if (x==0)
		{
			for(int r=0; r<rows(); r++)
			{
				int[] newC = new int[board[r].length+1];
				System.arraycopy(board[r], 0, newC, 1, board[r].length);
				board[r] = newC;
			}
		} else
		if (x==(cols()-1))
		{
			for(int r=0; r<rows(); r++)
			{
				board[r] = Arrays.copyOf(board[r], board[r].length+1);
			}
		}

		// Writing to an edge row adds an empty row. A write at y==0 shifts all rows, and so ids,
		// by one row.
		if (y==0)
		{
			int[][] newB = new int[board.length+1][];
			System.arraycopy(board, 0, newB, 1, board.length);
			newB[0] = new int[board[0].length];
			board = newB;
		} else if (y==(rows()-1))
		{
			board = Arrays.copyOf(board, board.length+1);
			board[board.length-1] = new int[board[0].length];
		}
	}

	@Override
	public String describeMe()
	{
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type", "game"),
				JSONUtilities.stringKV("name", getClass().getCanonicalName()));
	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		// Do not share these between sub classes
		final Map<String, Object> defaults = new HashMap<>();

		defaults.put("detail.name", getClass().getSimpleName());
		defaults.put("type.movement", "turnBased");
		defaults.put("debug", Boolean.FALSE);
		defaults.put("type.realtime", Boolean.FALSE);
		defaults.put("type.timeStep", 0);
		// Default start player is 1.
		defaults.put("startPlayer", 1);

		defaults.put("numPlayers", 2);
		defaults.put("playoutMoveLimit", -1);
		defaults.put("search.gameMoveLimit",-1);
		return defaults;
	}

	@Override
	public int numAgents()
	{
		return numPlayers;
	}

	@Override
	public String name()
	{
		return name;
	}

	@Override
	public int getOwner()
	{
		return mover;
	}

	@Override
	public String getPlayerName(int playerId)
	{
		return AgentColour.forIndex(playerId).displayName;
	}

	@Override
	public final String getOwnerName()
	{
		return getPlayerName(mover);
	}

	@Override
	public int historyCount()
	{
		return histCount;
	}

	@Override
	public int numActions()
	{
		generateActions();
		return actions.size();
	}

	@Override
	public String actionDescription(int n)
	{
		generateActions();
		return actions.get(n).notation(this);
	}
	
	@Override
	public void applyNthAction(int n)
	{
		try {
			generateActions();
			ActionInstance ai = actions.get(n);
			long oldHash = hash;
			applyAction(ai);
			// An action that leaves the hash unchanged still has its own relative hash folded in,
			// so that different moves give different hashes when the action provides one.
			if (oldHash==hash)
			{
				long temp = ai.relativeHash(null);
				if (temp!=-1) hash^=temp;
			}
			histCount++;
			// Records the XOR change made by this move for lastHashDelta().
			lastHashDelta=oldHash^hash;
			
			// Should be empty, but in case logic to refill fails and it doesn't
			actions.clear();
			actionHashes=null;
		} catch(Exception e)
		{
			System.out.println(stateDebug());
			e.printStackTrace();
			// A failing move ends the game, because -4 counts as a terminal, drawn state.
			winner = -4;
		}
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		try {
			long oldHash = hash;
			applyAction(action);
			if (oldHash==hash)
			{
				long temp = action.relativeHash(null);
				if (temp!=-1) hash^=temp;
			}
			histCount++;
			lastHashDelta=oldHash^hash;
			
			// Should be empty, but in case logic to refill fails and it doesn't
			actions.clear();
			actionHashes=null;
		} catch(Exception e)
		{
			System.out.println(stateDebug());
			e.printStackTrace();
			winner = -4;
		}
	}

	public abstract void applyAction(ActionInstance action);

	@Override
	public void evaluate()
	{
		randomPlayout();
	}

	@Override
	public void reify()
	{
	}

	@Override
	public long getSeed()
	{
		return seed;
	}

	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
	{
		return new VariableBoardDrawer(this, width, height, flags);
	}

	@Override
	public Controller getController(int width, int height)
	{
		return new VariableBoardController(this, width, height);
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = new ArrayList<>();
		return skins;
	}

	@Override
	public Topology topology()
	{
		return new VariableBoardTopology(this);
	}

	protected int randomPlayout()
	{
		// Record just in case of any wacky 0.X step logic.
		int instigator = mover;
		
		// Avoid repeated hasing when generated moves
		int numActions = numActions();

		int stepCounter = 0;

		try
		{
			while (!isTerminal())
			{
				// A negative limit means there is no playout cap.
				if (maxMovesInPlayout >= 0 && stepCounter++ >= maxMovesInPlayout) break;
				
				if (numActions==0)
				{
					// A non-terminal state with no moves is treated as an error and reported, not
					// looped on.
					throw new UnsupportedOperationException("No moves available, but game not in terminal state."+stateDebug());					
				}

				int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
				applyNthAction(moveIndex);
					
				if (isTerminal()) break;
				
				// Update for next step.
				numActions = numActions();
			}
		}
		catch (Throwable t)
		{
			System.out.println(stateDebug());
			t.printStackTrace();
		}
		
		// Scores from the view of the player who started the playout, not whoever moved last.
		return mcScore(instigator);
	}

	public String stateDebug()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("\nMoves {");
		try
		{
			int n = numActions();
			for(int i=0; i<n; i++) sb.append(this.actionDescription(i)).append(",");
		}
		catch (Throwable t)
		{
			sb.append("error - not available");
		}
		sb.append("}");

		return sb.toString();
	}

	// Like this as often need slightly different logic.
	// Typically just increment and rollover, but some games might
	// need to make a copy and advance that before updating this player value.
	public void advancePlayer()
	{
		lastPlayer = mover;
		mover = peekNextPlayer();
	}

	public int peekNextPlayer()
	{
		// Players are numbered 1 to numPlayers and wrap back to 1.
		return mover==numPlayers ? 1 : mover+1;
	}

	@Override
	public boolean isTerminal()
	{
		if (winner!=0) return true;
		// Going past the game move limit sets winner to -4, so it stays terminal after that.
		if (maxMoves>0 && histCount>maxMoves)
		{
			winner = -4;
			return true;
		}
		return false;
	}

	@Override
	public int mcScore(int player)
	{
		// Descendant needs to implement if trying to use
		// MCTS. Not needed if just use method search or
		// hand build moves.
		if (winner<=0) return 0;
		// Need to implement scoring if using this for MCTS
		return (winner==player) ? +1 : -1;
	}

	@Override 
	public String stateDescription()
	{
		if (isTerminal())
			if (winner==0) throw new UnsupportedOperationException("Use negative winner to show draw");
			else if (winner<0) return STATE_DESCRIPTIONS[-winner];
			else return getPlayerName(winner)+" won";
		else
			return getPlayerName(mover)+" to move"; 
	}
	
	@Override
	public abstract List<ActionInstance> generateActions();

	protected long[] actionHashes = null;
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		final List<DrawableItem> results = new ArrayList<>();

		return results;
		// Default NOOP
	}

	@Override
	public long hash()
	{
		return hash;
	}

	@Override
	public long relativeActionHash(int index)
	{
		// See if we can get the hash directly
		long h = generateActions().get(index).relativeHash(this); 
		
		// -1 means the action cannot give its own hash. The hash is then found by applying the
		// action to a copy and cached.
		if (h!=-1) return h;
		else
		{
			if (actionHashes==null) actionHashes = new long[numActions()];
			
			// A 0 entry is treated as not computed, so a true delta of 0 is worked out again each
			// time.
			if (actionHashes[index]==0)
			{
				VariableBoardGame g = (VariableBoardGame) deepCopy();
				g.applyNthAction(index);
				actionHashes[index] = hash^g.hash();
			}
			
			return actionHashes[index];
		}
	}
	
	long lastHashDelta;

	public void initHashes()
	{
		// Defaults if you want to ignore the turn and pass arguments
		this.initHashes(numPlayers+1,  numPlayers+1);
	}

	public void initHashes(int pieceDim, int playerDim)
	{
		// The generator is seeded per class, so hashes are stable for a game type.
		Random r = HashGenerator.classRng(this.getClass());

		hashes = HashGenerator.hashArray3D(r, pieceDim, MAX_COLS, MAX_ROWS);
		phashes = HashGenerator.hashArray1D(r, playerDim);
        // Two extra entries cover -1 and -2 values.
        chashes = HashGenerator.hashArray1D(r, playerDim+2); // With extra for -1 and -2
	}

	@Override
    public boolean isHeuristic()
	{
		return this instanceof Heuristic;
	}
	
	@Override
	public Object config()
	{
		return this.config;
	}

	@Override
	public String getInitialStateDescription()
	{
		return "";
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	}

	@Override
	public double[] randomActionWeights()
	{
		return FastMaths.flatDistribution(numActions());
	}

	@Override
	public TurnType getTurnType()
	{
		return TurnType.CHOICE;
	}

	@Override
	public String getTurnTypeDescription()
	{
		return TurnType.CHOICE.toString();
	}

	@Override
	public boolean shouldResign(int player)
	{
		return false;
	}
	

	@Override
	public void prepareForSearch()
	{
	}

	@Override
	public long lastHashDelta()
	{
		return lastHashDelta;
	}

	@Override
	public Object query(String property)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean supportsZobristHashing()
	{
		return DomainUtils.isHashSafe(this);
	}
}
