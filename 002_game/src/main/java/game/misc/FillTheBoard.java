/*
 * Two players take turns putting a stone on any empty cell until histCount reaches the cell count.
 * No result is ever scored, so a finished game always reads as a draw. State is just board, mover
 * and the list of cells played. generateActions lists empty cells in cell order, and
 * applyNthAction walks the board to the n-th empty cell, so both methods agree on what each index
 * means. Hashing is not provided: hash and relativeActionHash return -1, and config turns hashed
 * search off. evaluate plays uniformly random moves until the board is full.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.GameController;
import game.GameDrawer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class FillTheBoard implements Game 
{
	
	/** Playing surface. */
	protected int[] board;
	
	/** Who has to 'move'. */
	private int mover;
	
	/** The board. */
	private Topology topology;
	/**
	 * Board graphics; drawables uses its display keys for the background.
	 */
	private BoardSkin boardSkin;

		
	//--------------------------------------------------------------------------
	
	
	private int[] movesMade;
	/**
	 * Number of steps taken so far, null moves included; it also indexes the next free slot of
	 * movesMade.
	 */
	private int histCount;
	
	
	//--------------------------------------------------------------------------
	
	
	/**
	 * Returns a (deep) copy of this game.
	 * 
	 * @param that Game to copy, cannot be null.
	 */
	public FillTheBoard(FillTheBoard that)
	{	
		// Board and move list are cloned so the copy can play on alone, while topology and
		// boardSkin are shared.
		board = that.board.clone();
		mover = that.mover;
		histCount = that.histCount;
		movesMade = that.movesMade.clone();
		topology = that.topology;
		boardSkin = that.boardSkin;
	}
	
	//--------------------------------------------------------------------------
	
	
	
	public FillTheBoard()
	{
	}

	
	/**
	 * Sets the game up.
	 * 
	 * @param resolver Object used to resolve created components.
	 * @param json Values that will apply differently to different games.
	 * @throws FactoryException If the topology or skin cannot be created.
	 */
	@Override
	public void init(Object resolver, Object json) throws FactoryException 
	{
		// Topology is only created if not already set.
		Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		// An existing topology is kept, so calling init again leaves the board shape alone.
		if(topology == null) 
			topology = (Topology)GenericFactory.instance(this, topMap, "topology.SquareAll");
		
		Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		// The JSON "skin" entry is passed to the factory along with the name
		// "skin.RectangleBoard".
		boardSkin = (BoardSkin)GenericFactory.instance(this, skinMap, "skin.RectangleBoard");
		
		board = new int[topology.cellCount()];
		mover = 1;
		
		// One slot per cell, since a game cannot place more stones than there are cells.
		movesMade = new int[topology.cellCount()];
	}
	
	
	//--------------------------------------------------------------------------
	
	
	/**
	 * Default values of the launcher parameters.
	 * 
	 * @return Default configuration of the game parameters.
	 */
	@Override
	public Map<String, Object> mglDefaults() 
	{
		Map<String, Object> defaults = new HashMap<>();
		
		defaults.put("detail.name", getClass().getSimpleName());
		defaults.put("type.movement", "turnBased");
		defaults.put("debug", false);
		defaults.put("type.realtime", false);
		defaults.put("type.timeStep", 0);
		defaults.put("startPlayer", 1);
		defaults.put("numPlayers", 2);
		defaults.put("playoutMoveLimit", -1);
		defaults.put("search.gameMoveLimit", -1);
		defaults.put("size", 11);				// Default game size for Hex.
		// This second put under the same key replaces the class name, so the reported name is
		// "Hex".
		defaults.put("detail.name", "Hex");
		return defaults;
	}

	
	//--------------------------------------------------------------------------
	

	@Override
	public boolean isTerminal() 
	{	
		// Ends once histCount equals the cell count; because null moves also add to histCount,
		// they bring the end closer without filling a cell.
		if (histCount == board.length)
			return true;
		return false;
	}
	
	//--------------------------------------------------------------------------
	

	@Override
	public List<ActionInstance> generateActions() 
	{
		// A new list on each call, holding one Add per empty cell in ascending cell order.
		List<ActionInstance> actions = new ArrayList<>();
		
		for(int i = 0; i < board.length; i++)
		{
			if(board[i] == 0)
				actions.add(new Add(i));
		}
		
		return actions;
	}

	
	//--------------------------------------------------------------------------
	

	@Override
	public void applyNthAction(int n) 
	{
		// The n-th action is the n-th empty cell in cell order, as generateActions lists them.
		int cell = -1;
		// For board [1,0,2,0,0] and n = 1, pass one stops at cell 1 and pass two skips the
		// occupied cell 2 to reach cell 3. An n at or past the empty count runs off the end of the
		// array.
		for (int k = 0; k <= n; k++)
			do cell++; while (board[cell] != 0);
		board[cell] = mover;
		// Records the move in order of play and steps the history.
		movesMade[histCount++] = cell;
		// XOR with 3 toggles the mover between 1 and 2.
		mover ^= 3;
	}
	

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		// The action object is ignored; only the index decides the move.
		this.applyNthAction(n);
	}
	
	
	@Override
	public String stateDescription() 
	{
		if(isTerminal())
			return "Draw";

		return getOwnerName() + " to move";
	}

	
	//--------------------------------------------------------------------------
	
	
	@Override
	public int numActions() 
	{ 
		// Equals the number of empty cells only while every history step placed a stone.
		return board.length - histCount;
	}
	
	
	//--------------------------------------------------------------------------
	

	/**
	 * @return A deep copy of this game.
	 */
	@Override
	public FillTheBoard deepCopy() 
	{
		return new FillTheBoard(this);
	}

	
	//--------------------------------------------------------------------------
	
	
	@Override
	public List<Skin> skins() 
	{
		List<Skin> skins = new ArrayList<>();
		skins.add(boardSkin);
		skins.add(new GoStoneSkin());
		return skins;
	}

	
	//--------------------------------------------------------------------------
	
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = new ArrayList<>();
		
		// Board graphics
		for(String displayKey : boardSkin.displayKeys(null))
		{
			// Cell -1 ties these items to the whole board rather than to a cell.
			results.add(new DrawableItem(-1, displayKey));
		}
		
		// Moves made
		for(int cell = 0; cell < board.length; cell++)
		{
			if(board[cell] != 0)
				results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
		}	
		
		return results;
	}

	
	//--------------------------------------------------------------------------
	
	
	/**
	 * @return The number of cells owned by each player.
	 */
	@Override
	public int[] getOwnedPieceCounts() 
	{
		// Indexed by player; slot 0 stays zero because empty cells are skipped.
		int[] counts = new int[3];
		for(final int val : board) 
		{
			if(val > 0) 
				counts[val]++;
		}
		return counts;
	}

	
	@Override
	public int numAgents() 
	{
		return 2;
	}
	
	@Override
	public String name() {
		return "Fill the Board";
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
	public int mcScore(int player)
	{
		// Every player scores 0, so playouts carry no preference between outcomes.
		return 0;
	}

	@Override
	public int historyCount()
	{
		return histCount;
	}

	@Override
	public void reify()
	{
	}
	
	
	@Override
	public void evaluate()
	{
		while(!this.isTerminal())
		{
			int numActions = numActions();
			// The move is picked uniformly from 0 to numActions - 1 and passed on as an action index.
			int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
			applyNthAction(moveIndex);
		}
	}
	
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// Search gets the moves in random order, with no ordering heuristic.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	}


	@Override
	public String actionDescription(int n)
	{
		// The whole action list is rebuilt just to describe one index.
		return generateActions().get(n).notation(this);
	}
	
	@Override
	public long getSeed()
	{
		return -1;
	}

	@Override
	public String getInitialStateDescription()
	{
		return "";
	}
	
	
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
	{
		return new GameDrawer(this, width, height, flags);
	}
	

	@Override
	public Controller getController(int width, int height)
	{
		return new GameController(this, width, height);
	}


	@Override
	public long hash()
	{
		// -1 stands in place of a real hash, in line with useGuctHashing being false in config.
		return -1;
	}


	@Override
	public long relativeActionHash(int index)
	{
		return -1;
	}


	@Override
	public boolean isHeuristic()
	{
		return false;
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
	public double[] randomActionWeights()
	{
		return FastMaths.flatDistribution(numActions());
	}


	@Override
	public Object config()
	{
		HashMap<String, Object> conf = new HashMap<>();
		// Hashed node lookup is turned off because this game supplies no real hash.
		conf.put("useGuctHashing", false);
		conf.put("nodeSelectionMethod", "UCB");
		return conf;
	}


	@Override
	public String describeMe()
	{
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type", "game"),
				JSONUtilities.stringKV("name", getClass().getCanonicalName())
				);
	}


	@Override
	public Topology topology()
	{
		return this.topology;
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
		return 0;
	}


	@Override
	public Object query(String property)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void nullMove()
	{
		// Passing flips the mover and adds to histCount, but it leaves board and movesMade as they
		// were.
		mover = mover ^ 3;
		++histCount;
	}


	@Override
	public boolean supportsZobristHashing()
	{
		// Whether Zobrist hashing is allowed is left to DomainUtils to decide for this game.
		return DomainUtils.isHashSafe(this);
	}

	
	@Override
	public boolean isFogOfWar()
	{
		return false;
	}
}
