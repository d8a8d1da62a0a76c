/*
 * Runs a Shibumi-style stacking game as a framework Game, storing each colour's balls as a 30-bit
 * bitboard. init reads the JSON config into players, turn tables, move generators, goal and tie
 * rule. generateActions fills a cached action list from the configured generators. Each move
 * method applies an action, asks the goal for a winner, bumps histCount, recomputes mover from the
 * turn tables and clears the cache. deepCopy clones only the board array: turn tables, generators,
 * topology and skin stay shared, and the copy's action list starts empty.
 */
package game.Shibumi;

import aiai.core.action.ActionInstance;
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

public class ShibumiGames implements Game{

	protected int numPlayers;
	public final List<ShibumiAction> actions = new ArrayList<>();
	protected String name;
	/**
	 * Count of moves applied, passes included; it is the index handed to playerForMove, so it
	 * fixes whose turn it is.
	 */
	public int histCount = 0;
	/**
	 * Player to act; init, each move method and nullMove recompute it as playerForMove(histCount).
	 */
	public int mover;
	protected int lastPlayer;
	protected int maxMovesInPlayout = -1, maxMoves = -1;
	protected int consecutivePasses = 0;
	protected long seed;
	/**
	 * Player ids for the opening turns, each used once in order before repeatMoves takes over.
	 */
	byte[] firstMoves = new byte[0];
	byte []repeatMoves;
	BoardSkin boardImage;
	/**
	 * Generators run in array order, each appending its actions to the same list.
	 */
	ShibumiGenerators[] actionType;
	ShibumiGoals goal;
	TieResolution tieResolution;
	protected Topology topology;
	
	/**
	 * 0 while play goes on, a positive player id for a win, -1 for a draw under the DRAW tie rule,
	 * and -4 when applying a move threw.
	 */
	protected int winner = 0;
	
	protected BoardSkin skin;
	protected boolean debug = false;
	
	
	/**
	 * Indexed by colour, with one bit per cell as given by Constants.BITS.
	 */
	protected int[] board;
	
	
	public ShibumiGames()
	{
		super();
	}
	
	public ShibumiGames(final ShibumiGames sg)
	{
		// Cloned so moves on the copy leave the source's balls alone; the turn-table arrays below
		// are shared by reference.
		board = sg.board.clone();
		firstMoves = sg.firstMoves;
		repeatMoves = sg.repeatMoves;
		boardImage = sg.boardImage;
		histCount = sg.histCount;
		lastHashDelta = sg.lastHashDelta;
		mover = sg.mover;
		numPlayers = sg.numPlayers;
		lastPlayer = sg.lastPlayer;
		name = sg.name;
		// The copy's action list is empty, so its first generateActions call rebuilds it from the
		// copied board.
		actions.clear();
		maxMovesInPlayout = sg.maxMovesInPlayout;
		maxMoves = sg.maxMoves;
		consecutivePasses = sg.consecutivePasses;
		seed = sg.seed;
		winner = sg.winner;
		topology = sg.topology;
		skin = sg.skin;
		debug = sg.debug;
		actionType = sg.actionType;
		goal = sg.goal;
		tieResolution = sg.tieResolution;
		config = sg.config;
	}
	
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		config = json;
		final Map<String,Object> defaults = mglDefaults();
		name = (String) JSONUtilities.objectFromPath(json, "detail.name", defaults);
		Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		// A topology already present is kept; otherwise the factory builds one, falling back to
		// SquareAll.
		if (topology==null)
			topology = (Topology) GenericFactory.instance(this,topMap,"topology.SquareAll");
		Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		skin = (BoardSkin) GenericFactory.instance(this,skinMap,"skin.RectangleBoard");
		// Without randomSeed, the seed is derived from the current clock and nanoTime.
		seed = JSONUtilities.findLong(json, "randomSeed",System.currentTimeMillis()<<(int)(32+System.nanoTime()));
		numPlayers = JSONUtilities.findInt(json, "numPlayers",defaults);
		// This value does not last: advancePlayer at the end of init replaces it with
		// playerForMove(0).
		mover = (int) JSONUtilities.findLong(json, "startPlayer",defaults);
		debug = JSONUtilities.findBoolean(json, "debug",defaults);
		// A negative limit means playouts run until the game ends.
		maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit",-1);
		maxMoves = JSONUtilities.findInt(json, "gameMoveLimit",-1);
		System.out.println("maxMovesInPlayout="+maxMovesInPlayout+", maxMoves="+maxMoves);
			// one bitboard per colour, index 0 unused
			board = new int[4];
			Object first = JSONUtilities.searchValueForKey(json, "firstTurns");
			if (first!=null)
			{
				// JSON numbers arrive as Long; byteValue narrows each one to a player id.
				List<Long> ft = (List<Long>)first;
				firstMoves = new byte[ft.size()];
				for(int i=0;i<ft.size();i++)
					firstMoves[i] = ft.get(i).byteValue();
			}

			Object repeat = JSONUtilities.searchValueForKey(json, "repeatingTurns");
			if (repeat!=null)
			{
				List<Long> ft = (List<Long>)repeat;
				repeatMoves = new byte[ft.size()];
				for(int i=0;i<ft.size();i++)
					repeatMoves[i] = ft.get(i).byteValue();
			}
			else // default
			{
				// With 2 players and no repeatingTurns this gives {1,2}, so turns alternate
				// 1,2,1,2…
				repeatMoves = new byte[numPlayers];
				for(int p=0;p<numPlayers;p++)
					repeatMoves[p] = (byte) (p+1);
			}
			{
				Object actionTypeJson = JSONUtilities.searchValueForKey(json, "actionType");
				// Accepts one generator name or a list of them; valueOf throws
				// IllegalArgumentException for an unknown name.
				if (actionTypeJson instanceof String)
				{
					System.out.println("ActionType: "+(String)actionTypeJson);
					actionType = new ShibumiGenerators[] { ShibumiGenerators.valueOf((String) actionTypeJson) };
				}
				else if (actionTypeJson instanceof List)
				{
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>)actionTypeJson;
					actionType = new ShibumiGenerators[list.size()];
					for(int i=0;i<list.size();i++)
					{
						actionType[i] = ShibumiGenerators.valueOf(list.get(i));
						System.out.println("ActionType: "+list.get(i));
					}
				}
				else
				{
					System.out.println("ActionType: "+actionTypeJson+"("+actionTypeJson.getClass().getSimpleName()+")");
				}
			}
			
		
		// Defaults are FLAT_LINE and MOVER_WINS when the config omits goal or tieResolution.
		goal = ShibumiGoals.valueOf(JSONUtilities.findString(json, "goal", "FLAT_LINE"));
		tieResolution = TieResolution.valueOf(JSONUtilities.findString(json, "tieResolution", "MOVER_WINS"));
		advancePlayer();
	}
	
	@Override
	public List<ShibumiAction> generateActions()
	{
		// Cached until a move clears it, so repeated calls at the same position return the same
		// list object.
		if (actions.size()>0)
			return actions;
		for(ShibumiGenerators act : actionType)
			act.generate(actions,this);
		return actions;
	}
	
	private void advancePlayer()
	{
		mover = playerForMove(histCount);
	}

	
	/**
	 * With firstMoves {1} and repeatMoves {2,1}: n=0 gives 1, n=1 gives repeat[0]=2, n=2 gives
	 * repeat[1]=1, and n=3 gives 2.
	 */
	public int playerForMove(int n)
	{
		if (n<firstMoves.length)
			return firstMoves[n];
		else
			return repeatMoves[(n-firstMoves.length) % repeatMoves.length];
	}
	
	@Override
	public ShibumiGames deepCopy() {
		return new ShibumiGames(this);
	}
	
	@Override
	public String describeMe() {
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type","game"),
				JSONUtilities.stringKV("name",this.getClass().getCanonicalName())
				);
	}
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults = new HashMap<>();
		defaults.put("detail.name",this.getClass().getSimpleName());
		defaults.put("type.movement","turnBased");
		defaults.put("debug",false);
		defaults.put("startPlayer", 1);
		defaults.put("numPlayers",2);
		defaults.put("playoutMoveLimit", -1);
		defaults.put("search.gameMoveLimit", -1);
		return defaults;
	}
	
	@Override
	public int numAgents() {
		return numPlayers;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int getOwner() {
		return mover;
	}
	
	@Override
	public String getPlayerName(int playerId)
	{
		return AgentColour.forIndex(playerId).displayName;
	}

	@Override
	public String getOwnerName() {
		return getPlayerName(mover);
	}

	@Override
	public int historyCount() {
		return histCount;
	}

	@Override
	public int numActions() {
		generateActions();
		return actions.size();
	}

	@Override
	public String actionDescription(int n) {
		generateActions();
		return actions.get(n).notation(this);
	}
	
	private long lastHashDelta;

	@Override
	public void applyNthAction(int n) 
	{
		// Ensures index n refers to the list for the current position.
		generateActions();
		final ShibumiAction ai = actions.get(n);
		try
		{
			long oldhash = hash();
			ai.apply(this);
			// XOR of the hashes before and after the move, returned by lastHashDelta for
			// incremental hashing.
			lastHashDelta = oldhash ^ hash();
			winner = goal.checkGoal(this);
		} catch (Exception e) 
		{
			e.printStackTrace();
			// A failing move ends the game with code -4, which mcScore scores as 0.
			winner = -4;
		}
		// histCount must rise before advancePlayer, and the cache must be cleared, or the next
		// player and the action list would describe the old position.
		histCount++;
		advancePlayer();
		actions.clear();
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) 
	{
		// The given action is applied directly; n is not used.
		try
		{
		((ShibumiAction)action).apply(this);
		winner = goal.checkGoal(this);
		} catch (Exception e) 
		{
			e.printStackTrace();
			winner = -4;
		}
		histCount++;
		advancePlayer();
		actions.clear();
	}

	@Override
	public void evaluate() 
	{
		randomPlayout();
	}
	
	@Override
	public void reify() {
	}

	@Override
	public long getSeed() {
		return seed;
	}

	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new GameDrawer(this,width,height,flags);
	}
	
	@Override
	public Controller getController(
			int width, int height) {
		return new GameController(this,width,height);
	}

	@Override
	public Topology topology() {
		return topology;
	}
	
	private int randomPlayout() {
		// Remember who moved first so the final score is reported from that player's side.
		int instigator = mover;
		int numActions = numActions();
		int stepCounter = 0;
		try
		{
			// stepCounter only advances while a limit is set, so with a limit of 5 at most 5 moves
			// are played.
			while(!isTerminal() && (maxMovesInPlayout<0 || stepCounter++<maxMovesInPlayout))
			{
				int moveIndex = (numActions==0)? -1 : ThreadLocalRandom.current().nextInt(numActions);
				applyNthAction(moveIndex);
				if (isTerminal())
					break;

				numActions = numActions();
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		//finish after maxMovesInPlayout
		return mcScore(instigator);
	}
	
	@Override
	public boolean isTerminal() {
		if(winner != 0)
			return true;
		else 
			return false;	
	}

	@Override
	public int mcScore(int player) {
		// Draws (-1), errors (-4) and unfinished games score 0; otherwise 1 if player won and -1
		// if not.
		if (winner<=0)
			return 0;
		else
			return winner==player? 1 : -1;
	}
	
	@Override
	public String stateDescription() {
		if (isTerminal())
		{
			if (winner<=0)
				return STATE_DESCRIPTIONS[-winner];
			else
			{
				String pname = AgentColour.forIndex(winner).displayName;
				return pname + " won";
			}
		}
		else
		{
			String pname = getOwnerName();
			return pname+" to move";
		}
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = new ArrayList<>();
		skins.add(skin);
		skins.add(new ShibumiBallSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = new ArrayList<>();
		
			// Skin background items carry cell -1; one ball item per occupied cell and colour
			// follows.
			final String[] keys = skin.displayKeys(null);
			for(final String key : keys)
				results.add(new DrawableItem(-1, key));
			for(int cell=0;cell<Constants.CELL_COUNT;cell++)
				for(int who=1;who<board.length;who++)
					if ((board[who] & Constants.BITS[cell])!=0)
						results.add(new DrawableItem(cell,ShibumiBallSkin.key(who)));
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() 
	{
		int[] count = new int[numPlayers+1];
		for(int cell=0;cell<Constants.CELL_COUNT;cell++)
			for(int who=1;who<Math.min(board.length,count.length);who++)
				if ((board[who] & Constants.BITS[cell])!=0)
					count[who]++;		
		return count;
	}

	@Override
	public long hash() {
		// Mover ends up shifted by 60 bits. Bits 30–59 hold board[1] ORed with the red board, and
		// bits 0–29 hold board[2] ORed with the red board.
		long hash = mover;
		hash <<= 30;
		hash |= board[1];
		hash |= board[Constants.RED];
		hash <<= 30;
		hash |= board[2];
		hash |= board[Constants.RED];
		return hash;
	}

	@Override
	public long relativeActionHash(int index) {
		return this.generateActions().get(index).relativeHash(this);
	}
	
	@Override
	public boolean isHeuristic() {
		return false;
	}
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		// No move ordering: search gets a fresh random permutation of the action indices.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(),numActions());
	}
	
	private Object config;
	@Override
	public Object config() {
		return config;
	}

	@Override
	public String getInitialStateDescription() {
		return "";
	}
	
	@Override
	public double[] randomActionWeights() {
		return FastMaths.flatDistribution(numActions());
	}
	
	@Override
	public TurnType getTurnType() {
		return TurnType.CHOICE;
	}

	@Override
	public String getTurnTypeDescription() {
		return TurnType.CHOICE.toString();
	}
	
	@Override
	public boolean shouldResign(int player) {
		return false;
	}
	
	@Override
	public void prepareForSearch() {
	}
	
	@Override
	public long lastHashDelta() {
		return lastHashDelta;
	}

	@Override
	public Object query(String property) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean supportsZobristHashing() {
		return DomainUtils.isHashSafe(this);
	}
	
	/**
	 * A pass: the turn moves on without touching the board. histCount is incremented before
	 * advancePlayer, so mover is computed from the new count.
	 */
	@Override
	public void nullMove() {
		histCount++;
		advancePlayer();
		actions.clear();
	}

	@Override
	public boolean isFogOfWar() {
		return false;
	}	
}
