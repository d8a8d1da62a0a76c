package game;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import search.Heuristic;

/**
 * Base functionality for many games, convenient starting point for new games.
 */
public abstract class BaseGame implements Game {

	/**
	 * Zobrist keys, indexed [owner][cell] with owners 0..numPlayers. phashes holds one key per
	 * player slot, and chashes holds two more than phashes. They are filled by initHashes and
	 * never changed after that, so copies share the same arrays.
	 */
	public long[][] hashes;
	public long[] phashes,chashes;
	public int mover;
	public int numPlayers;
	protected int lastPlayer;
	public final List<ActionInstance> actions = new ArrayList<>();
	protected int maxMovesInPlayout;
	protected int maxMoves;
	public int consecutivePasses;
	protected long seed;
	protected Topology topology;
	protected int winner;
	protected BoardSkin skin;
	protected List<PieceSkin> pieceSkins;
	protected boolean debug;
	public long hash;
	private Object config;
	protected long[] actionHashes = null;
	protected long lastHashDelta;
	protected int histCount;


	public BaseGame()
	{

	}

	/**
	 * Copies the game state, but the action list starts empty rather than being copied, so the
	 * copy regenerates its moves on demand. Topology, skins and config are shared by reference,
	 * not cloned.
	 */
	public BaseGame(BaseGame target)
	{
		histCount=target.histCount;
		mover = target.mover;
		numPlayers=target.numPlayers;
		lastPlayer=target.lastPlayer;
		resetActions();
		maxMovesInPlayout=target.maxMovesInPlayout;
		maxMoves=target.maxMoves;
		consecutivePasses=target.consecutivePasses;
		seed=target.seed;
		winner=target.winner;
		debug=target.isDebug();
		hash=target.hash;
		lastHashDelta=target.lastHashDelta;
		topology=target.topology;
		skin=target.skin;
		pieceSkins=target.pieceSkins;

		//these are all read only so we can share them across all instances
		hashes=target.hashes;
		phashes=target.phashes;
		chashes=target.chashes;
		config=target.config;
	}

	/**
	 * createSeedIfNecessary
	 * @param json
	 */
	public static long getOrCreateSeed(Object json,long currentSeed)
	{
		// Both 0 and -1 mean "no seed". The order of preference is the current seed, then the JSON
		// "randomSeed", then a fresh FastRandom seed. For example, current 0 and JSON 42 give 42;
		// current 0 and no JSON value give a new seed.
		long seed=currentSeed;
		if (seed==0 || seed==-1)
			seed=JSONUtilities.findLong(json, "randomSeed", -1);
		if (seed==0 || seed==-1)
			seed=FastRandom.seed();
		return seed;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {

		config = json;
		Map<String, Object> defaults=mglDefaults();
		seed = getOrCreateSeed(json, seed);
		
		Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		// Only built when not already set, so a subclass can install its own topology before
		// calling init.
		if (topology==null)
			this.topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareAll");

		Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		this.skin = (BoardSkin) GenericFactory.instance(this, skinMap, "skin.RectangleBoard");

		Object pieces = JSONUtilities.objectFromPath(json, "world.piece");
		if (pieces!=null)
		{
			pieceSkins=new ArrayList<>();
			if (pieces instanceof List)
			{
				@SuppressWarnings("unchecked")
				List<Object> temp=((List<Object>) pieces);
				for(Object o : temp)
				{
					System.out.println("-- adding piece");	
					pieceSkins.add( (PieceSkin) GenericFactory.instance(this, o, "piece.skin.GoStoneSkin" ));
				}
			}
			else
			{
				System.out.println("-- adding piece");	
				pieceSkins.add( (PieceSkin) GenericFactory.instance(this, pieces, "piece.skin.GoStoneSkin" ));
			}

		}
		
		// Missing values fall back to mglDefaults: two players, and player 1 moves first.
		this.numPlayers = JSONUtilities.findInt(json,"numPlayers",defaults);
		this.mover = (int) JSONUtilities.findLong(json,"startPlayer",defaults);
		this.debug = JSONUtilities.findBoolean(json,"debug",defaults);
		// A value of -1 means no limit, for both the playout and the game move limit.
		maxMovesInPlayout=JSONUtilities.findInt(json, "playoutMoveLimit", -1);
		maxMoves=JSONUtilities.findInt(json, "gameMoveLimit",-1);

		// This must come after numPlayers and topology are set, because the array sizes depend on
		// both.
		initHashes();

		lastHashDelta=0;
	}

	/**
	 *
	 * this looks at the start section and delegates the setting of pieces to the game
	 *
	 * @param json
	 */
	@SuppressWarnings("unchecked")
	protected void processMglStartSection(Object json) {
		Object o = JSONUtilities.searchValueForKey(json, "start");
		if (o!=null && o  instanceof List)
		{
			List<Map<String,Object>> locations = (List<Map<String,Object>>) o;
			for(Map<String,Object> defn : locations)
			{
				// Each start entry gives an owner ("who") and the cell names ("where") to hand to
				// setPiecesForOwner.
				setPiecesForOwner(JSONUtilities.findInt(defn, "who", -1), JSONUtilities.findList(defn,"where",null).toArray(new String[]{}));
			}
			return;
		}
}

	/**
	 * set the initial pieces for an player.
	 * @param who
	 * @param posns
	 */
	protected void setPiecesForOwner(int who,String ...posns)
	{

	}

	@Deprecated
	public long nextHash(int owner,int from,int to,boolean isNextPlayer)
	{
		// Piece keys are xored out of the from cell and into the to cell. A negative cell is
		// skipped, so a placement can pass from = -1. With isNextPlayer, the current mover's key
		// is swapped for the next player's key.
		long result = 0;
		if (from>=0)
			result ^= hashes[owner][from];
		if (to>=0)
			result ^= hashes[owner][to];
		if (isNextPlayer)
			result ^= phashes[mover]^phashes[peekNextPlayer()];
		return result;
	}

	@Override
	public String describeMe() {
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "game"),JSONUtilities.stringKV("name", this.getClass()
				.getCanonicalName()));
	}

	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults=new HashMap<>();
		defaults.put("detail.name", getClass().getSimpleName());
		defaults.put("type.movement","turnBased");
		defaults.put("debug", false);
		defaults.put("type.realtime", false);
		defaults.put("type.timeStep", 0);

		defaults.put("startPlayer", 1);
		defaults.put("numPlayers", 2);
		defaults.put("playoutMoveLimit", -1);
		defaults.put("search.gameMoveLimit", -1);
		return defaults;
	}

	@Override
	public int numAgents() {
		return numPlayers;
	}

	protected String defaultName() {
		String name=(String) JSONUtilities.objectFromPath(config, "detail.name",null);
		if (name==null) name=getClass().getSimpleName();
		return name;
	}

	/**
	 * What's this game called
	 */
	@Override
	public String name() {
		return defaultName();
	}

	/**
	 * Get the player currently making a move
	 */
	@Override
	public int getOwner() {
		return mover;
	}

	/**
	 * get the name of a player
	 */
	@Override
	public String getPlayerName(int who) {
		return AgentColour.forIndex(who).displayName;
	}

	/**
	 * Get the name of the current player
	 */
	@Override
	public final String getOwnerName() {
		return getPlayerName(mover);
	}

	//////////////////////////////////////////
	//
	// Game functionality
	//
	//////////////////////////////////////////

	/**
	 * return the number of possible actions from this position
	 */
	@Override
	public int numActions() {
		generateActions();
		return actions.size();
	}

	/**
	 * Give a string describing the N'th action.
	 */
	@Override
	public String actionDescription(int n) {
		generateActions();
		return actions.get(n).notation(this);
	}

	/**
	 * apply the N'th action.
	 */
	@Override
	public void applyNthAction(int n) {

		generateActions();
		ActionInstance ai = actions.get(n);
		applyActionOrIndex(n,ai);

	}

	/**
	 * apply the N'th action.
	 */
	@Override
	public void applyActionOrIndex(int n,ActionInstance action) {
		try {
			// If applyAction left the hash unchanged, the action's own relative hash is mixed in
			// so that the new state still hashes differently. A value of -1 means the action
			// supplies none. Any exception is logged and sets winner to -4, which isTerminal
			// reports as over.
			long oldHash=hash;

			applyAction(action);

			/**
			 * we need to make sure the hash has changed
			 */
			if (oldHash==hash)
			{
				long temp = action.relativeHash(null);
				if (temp!=-1)
					hash ^= temp;
			}

			histCount++;
			// The xor of the old and new hash, so lastHashDelta ^ oldHash gives the new hash.
			lastHashDelta=oldHash^hash;
			// The cached moves and actionHashes belong to the previous position and must be
			// rebuilt.
			resetActions();
		} catch(Exception e){
			System.out.println(stateDebug());
			e.printStackTrace();
			winner=-4;
		}
	}

	protected void resetActions()
	{
		actions.clear();
		actionHashes=null;
	}

	protected abstract void applyAction(ActionInstance ai);

	/**
	 * Called after de-serialization to convert pos back to non-blind version
	 */
	@Override
	public void reify() {
	}

	/**
	 * @return the random seed this was started with
	 */
	@Override
	public long getSeed() {
		return seed;
	}

	/**
	 *
	 * @return a drawer for this game
	 */
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new GameDrawer(this,width,height,flags);
	}

	/**
	 *
	 * @return a controller for this game
	 */
	@Override
	public Controller getController(int width, int height) {
		return new GameController(this,width,height);
	}

	/**
	 * @return all the skins that can be associated with this game
	 */
	@Override
	public List<Skin> skins() {
		List<Skin> skins=new ArrayList<>();
		skins.add(skin);
		if (pieceSkins!=null) skins.addAll(pieceSkins);
		return skins;
	}

	/**
	 * @return the topology for this game
	 */
	@Override
	public Topology topology() {
		return topology;
	}

	/**
	 * for game evaluation.  play random moves until the game ends or the playout move limit is reached
	 */
	@Override
	public void evaluate() {

		int stepCounter = 0;
		try {
			// A negative maxMovesInPlayout means play until terminal. Otherwise the counter caps
			// the moves; for example, a limit of 3 plays at most 3 moves. A non-terminal position
			// with no moves throws, and the error is printed rather than passed on.
			while (!isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout)) {
				int numActions = numActions();
				if (numActions == 0) {
					throw new UnsupportedOperationException("No moves available, but game not in terminal state."
							+ stateDebug()+"\n"+toString());
				}
				int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
				applyNthAction(moveIndex);
			}
		} catch(Throwable e){
			System.out.println(stateDebug());
			e.printStackTrace();
		}
	}

	/**
	 * Debug text listing the available moves, the number of moves played and the hash
	 */
	public String stateDebug() {
		StringBuilder sb=new StringBuilder();
		sb.append("\nAvailable Moves {");
		try {
			int n=numActions();
			for(int i=0;i<n;i++)
			{
				sb.append(	actionDescription(i)).append(",");
			}
		}
		catch(Throwable e)
		{
			sb.append("error - not available");
		}
		sb.append("}");
		sb.append("\nHistory: "+histCount+" moves");
		sb.append("\nHash: "+hash);
		
		
		return sb.toString();
	}

	/**
	 * update mover and & player information
	 */
	protected void advancePlayer()
	{
		lastPlayer=mover;
		mover=peekNextPlayer();
	}

	/**
	 * look at who the next player would be
	 * @return
	 */
	protected int peekNextPlayer()
	{
		// Players are numbered 1..numPlayers and wrap around. With 3 players, 3 is followed by 1.
		return (mover==numPlayers)?1:mover+1;
	}

	/**
	 * All done?
	 */
	@Override
	public boolean isTerminal() {
		// winner 0 means the game is still running, a positive value is the winning player, and a
		// negative value is another outcome indexing STATE_DESCRIPTIONS. Hitting gameMoveLimit
		// records -4.
		if (winner!=0) return true;
		if (maxMoves>0 && histCount>=maxMoves)
		{
			winner=-4;
			return true;
		}
		return false;
	}

	/**
	 * Score for the given player: 1 if they won, -1 if another player won, 0 otherwise
	 */
	@Override
	public int mcScore(int who) {
		// Draws and other non-positive outcomes score 0 for everyone.
		if (winner<=0)
			return 0;

		return (winner==who)?1:-1;
	}

	/**
	 * get a human readable description of the situation
	 */
	@Override
	public String stateDescription() {
		if (isTerminal())
		{
			// Reached only if an overriding isTerminal ends the game without setting winner. Every
			// end must be recorded as a non-zero winner.
			if (winner==0)
				throw new UnsupportedOperationException("Use negative winner to show draw");
			else if (winner<=0)
				return STATE_DESCRIPTIONS[-winner];
			else
			{
				String pname = getPlayerName(winner);
				return pname+" won";
			}
		}
		else
		{
			String pname = getOwnerName();
			return pname + " to move";
		}
	}

	/**
	 * Find the legal moves available from the current state. 
	 * should use a cache of a few values
	 */
	@Override
	public abstract List<ActionInstance> generateActions();

	/**
	 * @return a list object showing what to draw, and in which order
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver) {

		List<DrawableItem> results=new ArrayList<>();

		String[] keys = skin.displayKeys(null);
		for(String key : keys)
		{
			results.add(new DrawableItem(-1, key));
		}

		return results;
	}

	protected void drawText(List<DrawableItem> result,Drawer drawer,String text,int cell, Color colour)
	{
		String key=text+"#"+colour.getRGB();
		if (!drawer.containsKey(key)) {
			// Text images are cached per text and colour, sized to a third of a cell, and offset
			// so that the image is centred on the cell.
			BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, drawer.cellSize()/3,drawer.cellSize()/3);
			drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
		}

		result.add(new DrawableItem(cell, key));
	}
	
	
	/**
	 * return a large(ish) integer to represent a hash for this game state
	 */
	@Override
	public long hash() {
		return hash;
	}

	/**
	 * the hash for the next state after the specified action.
	 */
	@Override
	public long relativeActionHash(int index)
	{
		// The action's own delta is used when it has one. Otherwise the delta is computed once by
		// playing the move on a deep copy, then cached by index. The cache is reallocated when
		// missing or too short. A stored 0 counts as "not computed", so a true delta of 0 is
		// recomputed each time.
		long h = generateActions().get(index).relativeHash(this);
		if (h!=-1)
			return h;
		else
		{
			if (actionHashes==null || index>=actionHashes.length){
				actionHashes=new long[numActions()];
			}
			
			if (actionHashes[index]==0)
			{
				BaseGame g = (BaseGame) this.deepCopy();
				g.applyNthAction(index);
				actionHashes[index]=hash^g.hash();
			}
			return actionHashes[index];
		}
		
	}

	/**
	 * gets called with the class name as object, which enables us to ensure the rng is the
	 * same for the same class
	 * <p>
	 * could pull the rnd from the topology instead 
	 *
	 */
	protected void initHashes()
	{
		// The +1 makes room for index 0 alongside players 1..numPlayers. For example, 2 players on
		// 64 cells give hashes 3x64, phashes 3 and chashes 5.
		initHashes(numPlayers+1, topology.cellCount(), numPlayers+1);
	}

	/**
	 * gets called with the class name as object, which enables us to ensure the rng is the
	 * same for the same class
	 * <p>
	 * could pull the rnd from the topology instead 
	 *
	 */
	protected void initHashes(int pieceDim,int boardDim,int playerDim)
	{
		// The generator is seeded from the class, so every instance of the same game class gets
		// identical keys and their hashes can be compared.
		Random r=HashGenerator.classRng(getClass());
		hashes=HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes=HashGenerator.hashArray1D(r, playerDim);
		chashes=HashGenerator.hashArray1D(r, playerDim+2);	
	}

	/**
	 * If true, use this as heuristic instead of a playout
	 */
	@Override
	public boolean isHeuristic() {
		// True whenever the concrete game class implements Heuristic.
		return this instanceof Heuristic;
	}

	/**
	 * get the config that created this object
	 */
	@Override
	public Object config() {
		return config;
	}

	/**
	 * @return debug description of initial state
	 */
	@Override
	public String getInitialStateDescription() {
		return "";
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth,int numVisits)
	{
		// A fresh random order on every call, covering every action index once.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	}

	/**
	 *
	 * @return a random vector of action weights length == numActions()
	 */
	@Override
	public double[] randomActionWeights() {
		return FastMaths.flatDistribution(numActions());
	}

	/**
	 * @return the turn type used for this game
	 */
	@Override
	public TurnType getTurnType() {
		return TurnType.CHOICE;
	}

	/**
	 * @return the turn type used for this game
	 */
	@Override
	public String getTurnTypeDescription() {
		return TurnType.CHOICE.toString();
	}

	/**
	 * @return is this player in a position where they won't [or will] win
	 */
	@Override
	public boolean shouldResign(int player)
	{
		return false;
	}

	/**
	 * do any preparation for a search, e.g. creating a mapping between array elements and [say]
	 * cells that allows for search optimisation for that particular position 
	 */
	@Override
	public void prepareForSearch()
	{

	}

	/**
	 * @return xor delta of the last move
	 */
	@Override
	public long lastHashDelta() {
		return lastHashDelta;
	}


	/**
	 * use reflection to get and return useful info from the specified field name
	 * @param property
	 * @return
	 */
	@Override
	public Object query(String property) {
		try {
			switch (property)
			{
			case "OwnedPieceCounts":
				// Reads an int[] field named "board" by reflection. If the property is unknown, or
				// the field is absent or unreadable, the call ends in
				// UnsupportedOperationException.
				Field bfield=ReflectionHelper.getNamedField(getClass(), "board");
				if (bfield!=null)
				{
					bfield.setAccessible(true);
					int[] board = ((int[])bfield.get(this));
					return countPieces(board);
				}
			}

		}catch (Exception e)
		{
			System.out.println(getClass()+" does not contain a board array");
			e.printStackTrace();
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * @return number of moves so far
	 */
	@Override
	public final int historyCount()
	{
		return histCount;
	}

	/**
	 * default can't make any move
	 */
	protected final void defaultNullMove()
	{
		// A pass: the mover's key is swapped out and the next player's key swapped in, and it
		// counts as one move in the history.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		histCount++;
		resetActions();
	}

	/**
	 * @param board
	 * @return
	 */
	protected int[] countPieces(int[] board)
	{
		// Zero and negative cells are ignored. Values above numPlayers are counted under index 0.
		// For example, 2 players and {0,1,2,2,5} give {1,1,2}.
		int[] counts=new int[numPlayers+1];
		for(int val : board)
		{
			if (val>0)
				counts[val<=numPlayers?val:0]++;
		}
		return counts;
	}
	
	
	/**
	 * @return true if we know for a fact that no two states/positions, both of which are non-terminal
	 * can share the same zobrist hash. 
	 */
	@Override
	public boolean supportsZobristHashing()
	{
		return DomainUtils.isHashSafe(this);
	}

	public boolean isDebug() {
		return debug;
	}
	
	/**
	 * support fog of war by allowing injection into non terminal nodes of boards of info
	 * theis allows for variations in cards, coins etc.
	 */
	@Override
	public boolean isFogOfWar()
	{
		return false;
	}
}
