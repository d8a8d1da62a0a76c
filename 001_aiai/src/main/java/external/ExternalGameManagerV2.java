/*
 * Adapts a game implementation loaded at runtime from an external class folder to the MinimaxGame
 * interface used by search and display code. init reads the JSON config, builds the topology,
 * board skin, player names and piece skins, then loads the named class through a URLClassLoader
 * and hands it the same config. After that, state queries, move application and hashing are
 * forwarded to that object. generateActions parses each move's text into a typed action and caches
 * the list until applyNthAction or nullMove clears it. Copies deep-copy the external game but
 * share config, topology, skins and player names.
 */
package external;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.Capture;
import aiai.core.action.standard.ChangeOwner;
import aiai.core.action.standard.Pass;
import aiai.core.action.standard.ReplacementCapture;
import aiai.core.action.standard.SwapSides;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FastMaths;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import game.GameController;
import game.GameDrawer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

public class ExternalGameManagerV2 implements MinimaxGame {
	
	private ExternalGameV2 externalGame;
	private boolean debug;
	private int maxMovesInPlayout;
	private int maxMoves;
	/**
	 * Counts moves made through applyNthAction and nullMove; historyCount returns it.
	 */
	private int histCount = 0;
	private String[] playerNames;
	private String name;
	private Topology topology;
	private long seed;		// Seed from which game session was created.
	private BoardSkin skin; 	
	private Map<String,PieceSkin> pieceSkins;	
	/**
	 * Cache filled by generateActions; an empty list means it has not been built for the current
	 * state.
	 */
	private final List<ActionInstance> actions = new ArrayList<ActionInstance>();
	private Object config;
	/**
	 * XOR of the state hash before and after the last applyNthAction; nullMove leaves it
	 * unchanged.
	 */
	private long lastHashDelta;
	
	public ExternalGameManagerV2() {
		// Nothing to do here
	}
	
	/**
	 * Only the external game is deep-copied; the arrays, maps and config are shared by reference.
	 * The action cache starts empty in the copy, so the copy rebuilds it on first use.
	 */
	public ExternalGameManagerV2(ExternalGameManagerV2 that) {
		this.externalGame = that.externalGame.deepCopy();
		this.histCount = that.histCount;
		this.lastHashDelta = that.lastHashDelta;
		this.playerNames = that.playerNames;
		this.name = that.name;
		this.topology = that.topology;
		this.skin = that.skin;
		this.pieceSkins = that.pieceSkins;
		this.maxMovesInPlayout = that.maxMovesInPlayout;
		this.maxMoves = that.maxMoves;
		this.seed = that.seed;
		this.config = that.config;
		this.debug = that.debug;
	}

	@Override
	public ExternalGameManagerV2 deepCopy() {
		return new ExternalGameManagerV2(this);
	}
	
	@Override
	public void init(Object resolver, Object json) {
		try {
			this.config = json;
			Map<String,Object> defaults = mglDefaults();
			name = (String)(JSONUtilities.objectFromPath(json, "detail.name", defaults));
			debug = JSONUtilities.findBoolean(json, "debug", false);
			if (debug) System.out.println("Loaded "+JSONUtilities.objectToString(json));
			seed = getOrCreateSeed(json,seed);			
	
			Object topMap = JSONUtilities.searchValueForKey(json, "topology");
			// The topology is built only when none is set yet, so a second init keeps the existing
			// one.
			if (topology==null) topology = (Topology)(GenericFactory.instance(this,topMap,"topology.SquareAll"));
			
			Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
			skin = (BoardSkin) (GenericFactory.instance(this,skinMap,"skin.RectangleBoard"));
			
			List<Object> agents = JSONUtilities.findList(json,"agent", defaults);
			playerNames = new String[agents.size()];
			// Names default to "Player 1", "Player 2" and so on, matching the 1-based numbering
			// used by getPlayerName.
			for (int i=0; i<playerNames.length; i++) playerNames[i] = JSONUtilities.findString(agents.get(i), "name", "Player "+(i+1));
			
			Object pieces = JSONUtilities.searchValueForKey(json, "pieceMap");
			if (pieces!=null) {
				@SuppressWarnings("unchecked")
				Map<String,String> pMap = (Map<String, String>) pieces;
				pieceSkins = new HashMap<>();
				for (Entry<String,String> entry : pMap.entrySet()) {
					Map<String,Object> pieceDetails = new HashMap<String,Object>();
					pieceDetails.put("class", entry.getValue());
					// Each pieceMap entry maps a piece key to a skin class name; drawables later
					// looks skins up by that key.
					PieceSkin newSkin = (PieceSkin) (GenericFactory.instance(this,pieceDetails,"piece.skin.GoStoneSkin"));
					pieceSkins.put(entry.getKey(),newSkin);
				}
			}
			
			// A value of -1 makes the playout loop in evaluate run until the game is terminal.
			maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit", -1);
			maxMoves = JSONUtilities.findInt(json, "gameMoveLimit", -1);

			String extLocation = JSONUtilities.findString(json, "extensionFolder", "");
			String extClass = JSONUtilities.findString(json, "extensionClass", "");

			File fixed = FileUtils.fixFileName(extLocation);
			URL url = fixed.toURI().toURL();
			URL[] urls = new URL[] { url } ;
			// Parenting to this class's loader lets the extension class resolve the aiai types it
			// implements.
			URLClassLoader cl = new URLClassLoader(urls, this.getClass().getClassLoader());
			Class<?> cls = cl.loadClass(extClass);

			externalGame = (ExternalGameV2) cls.getConstructor().newInstance();
			// The external game receives the same map, including any randomSeed that
			// getOrCreateSeed just wrote into it.
			externalGame.init((Map<String,Object>) json);
		} catch (Throwable t) {
			String extLocation = JSONUtilities.findString(json, "extensionFolder", "[unknown extensionFolder]");
			String extClass = JSONUtilities.findString(json, "extensionClass", "[unknown extensionClass]");
			t.printStackTrace();
			JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Error loading "+extClass+" from "+extLocation+": "+t.getMessage());
		}
	}

	/**
	 * Treats 0 and -1 as unset. Falls back to randomSeed in the config, and failing that draws a
	 * fresh seed and writes it back into the config. For example, currentSeed 0 with no randomSeed
	 * gives -1, so a new seed is drawn and stored.
	 */
	private static long getOrCreateSeed(Object json, long currentSeed) {
		long seed = currentSeed;
		if (seed==0 || seed==-1) seed = JSONUtilities.findLong(json,"randomSeed",-1);
		if (seed==0 || seed == -1) { 
			seed = FastRandom.seed();
			if (!JSONUtilities.setParameter(json,"randomSeed", seed)) ((Map<String,Object>)json).put("randomSeed", seed);
		}
		return seed;
	}
	
	@Override
	public String name() {
		return name;
	}

	@Override
	public int numAgents() {
		return playerNames.length;
	}
	
	/**
	 * Players are numbered from 1, so player 2 reads playerNames[1].
	 */
	@Override
	public String getPlayerName(int player) {
		return playerNames[player-1];
	}
	
	@Override
	public String getOwnerName() {
		return getPlayerName(this.getOwner());
	}

	@Override
	public long getSeed() {
		return seed;
	}

	@Override
	public Drawer	getDrawer(int width,int height, EnumSet<DisplayFlag> flags)
	{
		return new GameDrawer(this,width,height, flags);
	}

	@Override
	public Controller getController(int width,int height)
	{
		return new GameController(this,width,height);
	}
	
	@Override
	public long hash() {
		// Index -1 asks for the hash of the current state rather than of a move.
		return externalGame.hash(-1);
	}
	
	/**
	 * The external game may hash a move directly; -1 means it cannot. The fallback applies the
	 * move to a copy and XORs the current and resulting state hashes, which gives the same kind of
	 * delta that applyNthAction records.
	 */
	@Override
	public long relativeActionHash(int index) {
		long hash = externalGame.hash(index);
		if (hash!=-1) return hash;
		ExternalGameV2 copy = externalGame.deepCopy();
		copy.applyNthMove(index);
		return externalGame.hash(-1) ^ copy.hash(-1);
	}

	@Override
	public String describeMe()
	{
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type","game"),JSONUtilities.stringKV("name",getClass().getCanonicalName()));
	}
	
	@Override
	public Map<String, Object> mglDefaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("debug",Boolean.FALSE);
		defaults.put("playoutMoveLimit",1000);
		defaults.put("gameMoveLimit",1000);
		return defaults;
	}

	@Override
	public List<Skin> skins() {
		List<Skin> result = new ArrayList<Skin>();
		result.add(skin);
		if (pieceSkins!=null) result.addAll(pieceSkins.values());
		return result;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = new ArrayList<DrawableItem>();
		
		// Add the basic board shape
		for (String itemName : skin.displayKeys(null)) {
			results.add(new DrawableItem(-1,itemName));
		}
		
		// Draw the pieces; without a pieceMap there are no piece skins to draw them with.
		if (pieceSkins==null) return results;
		// Each item has the form "class#player#cell". The draw key joins the skin's simple class
		// name with the player name.
		for (String item : externalGame.drawables()) {
			if (debug) System.out.println("drawables: parsing "+item);
			String[] parts = item.split("#");
			String classKey = parts[0];
			String playerName = parts[1];
			String cellName = parts[2];
			Cell ccell = topology.descriptionToCell(cellName);
			if (ccell==null) {
				System.out.println("Can't find '" + cellName + "' in board topology!");
			} else {
                int cell = ccell.cellId;
                PieceSkin ps = pieceSkins.get(classKey);
                String key = ps.getClass().getSimpleName() + "#" + playerName;        // Skin class name

                if (debug)
                    System.out.println("drawables: drawing " + key + " at " + cell + "(" + topology.cellToDescription(cell) + ")");
                DrawableItem di = new DrawableItem(cell, key);
                results.add(di);            // for drawing
            }
		}
		
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 stays unused because players are 1-based; items whose player name matches no
		// player are not counted.
		int[] count = new int[this.numAgents()+1];
		Map<String,Integer> playerIds = new HashMap<String,Integer>();
		for (int who = 1; who <= numAgents(); who++) playerIds.put(getPlayerName(who),who);
		for (String item : externalGame.drawables()) {
			String[] parts = item.split("#");
			String playerName = parts[1];
			Integer playerId = playerIds.get(playerName);
			if (playerId!=null) count[playerId]++;
		}
		return count;
	}
	
	@Override
	public List<? extends ActionInstance> generateActions()
	{
		// Returned as-is until a move clears the cache.
		if (!this.actions.isEmpty()) return this.actions;		// we cached them but we haven't applied them, no change
		
		int N = externalGame.numMoves();
		for (int index=0; index<N; index++) {
			long relativeHash = this.relativeActionHash(index);
			String description = externalGame.actionDescription(index);
			// Only consider description up to first semicolon, others can be ignored
			description = description.split(";")[0];
			// Order matters: Pass and Swap are checked first, and "->" is tested before "-"
			// because every "->" also contains "-".
			if (description.equalsIgnoreCase("Pass")) this.actions.add(new Pass(relativeHash));
			else if (description.equalsIgnoreCase("Swap")) this.actions.add(new SwapSides(relativeHash,-1));
			
			else if (description.contains("->")) {
				// Change the cell owner
				String[] locations = description.split("->");
				int fromCell = getCellForDescription(locations[0]); 	
				// Scans backwards for the player named after the arrow. For "a1->Black" with
				// players [White, Black], owner ends at 2; with no match or no target it ends at
				// 0.
				int owner = playerNames.length;
				while (locations.length>=2 && owner>0 && !playerNames[owner-1].equalsIgnoreCase(locations[1])) owner--;
				this.actions.add(new ChangeOwner(relativeHash,fromCell,owner));
			}
			
			else if (description.contains("-")) {
				// Translate op
				String[] locations = description.split("-");
				int fromCell = getCellForDescription(locations[0]); 	
				// toCell is -1 when nothing follows the dash.
				int toCell = locations.length<2 ?  -1 : getCellForDescription(locations[1]);
				this.actions.add(new Translate(relativeHash,fromCell,toCell));
			}
			
			else {
				// A leading x followed by a known cell is a plain capture; otherwise parsing
				// continues below.
				if (description.startsWith("x")) {
					int fromCell = getCellForDescription(description.substring(1));
					if (fromCell!=-1) {
						this.actions.add(new Capture(relativeHash, fromCell));
						continue;
					}
				}
				
				if (description.contains("x")) {
					// Assumes both cells have equal length with the x between them. For "a1xb2",
					// length 5 gives cellLength 2, so from is "a1" and to is "b2".
					int cellLength = description.length()/2;
					int fromCell = getCellForDescription(description.substring(0, cellLength));
					int toCell = getCellForDescription(description.substring(cellLength+1));
					if (fromCell!=-1 && toCell!=-1) {
						this.actions.add(new ReplacementCapture(relativeHash, fromCell, toCell));
						continue;
					}
				}
				
				// It's an add operation
				this.actions.add(new Add(relativeHash,getCellForDescription(description)));
			}
		}
		
		return this.actions;
	}

	/** @return the cell id to which <b>description</b> may belong, or -1
	 *  	if it can't be found. */
	private int getCellForDescription(String s) {
		if (s==null || s.length()==0) return -1;
		Cell cell = topology.descriptionToCell(s);
		if (cell==null) {
			return -1;
		}		
		return cell.cellId;
	}

	@Override
	public Topology topology() {
		return topology;
	}

	@Override
	public int getOwner()
	{
		return (int) externalGame.getOwner();
	}

	@Override
	public boolean isTerminal() {
		return externalGame.isTerminal();
	}

	@Override
	public int mcScore(int player) {
		return (int) externalGame.mcScore(player);
	}

	@Override
	public int historyCount() {
		return histCount;
	}

	@Override
	public void reify() {
	}

	@Override
	public void applyNthAction(int n) {
		this.histCount++;
		// The external hash must be read before the move so the delta covers exactly this move.
		this.actions.clear();		// some caching in place, ensure we have a full update when needed.
		long oldHash = externalGame.hash(-1);
		externalGame.applyNthMove(n);
		this.lastHashDelta = oldHash ^ externalGame.hash(-1);
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		// A negative index means the action is applied by its notation instead of by position.
		if (n>=0) this.applyNthAction(n);
		else DomainUtils.applyAction(this, action.notation(this));
	}

	@Override
	public int numActions() {
		return externalGame.numMoves();
	}

	@Override
	public String stateDescription() {
		return externalGame.stateDescription();
	}

	@Override
	public void evaluate() {
		// Random playout with uniformly chosen moves. The step counter is checked before each
		// move, so a limit of 3 allows at most 3 moves. Exceptions are printed, not propagated,
		// leaving the state wherever the playout stopped.
		int numActions = this.numActions();
		int stepCounter = 0;
		try {
			while (!this.isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout))
			{
				if (numActions==0) throw new UnsupportedOperationException("No moves available, but game not in terminal state.");
				int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
				this.applyNthAction(moveIndex);
				if (this.isTerminal()) return;
				numActions = this.numActions();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public String actionDescription(int n) {
		return externalGame.actionDescription(n);
	}

	@Override
	public int[] calcHeuristics() {
		if (isHeuristic()) return externalGame.calcHeuristics();	  
		return null;
	}

	@Override
	public void nullMove() {
		externalGame.nullMove();
		this.histCount++;
		this.actions.clear();		// some caching in place, ensure we have a full update when needed.
	}

	@Override
	public boolean isStable() {
		if (isHeuristic()) return externalGame.isStable();
		return true;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		if (isHeuristic()) {
			int[] order = externalGame.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
			if (order!=null) return order;
		}
		// Without a heuristic order, or when the external game returns null, a random permutation
		// of all move indices is used.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), this.numActions());
	}

	@Override
	public boolean isHeuristic() {
		return externalGame.isHeuristic();
	}

	@Override
	public Object config() {
		return this.config;
	}

	@Override
	public String getInitialStateDescription() {
		return "";
	}

	@Override
	public double[] randomActionWeights() {
		// Every action gets the same weight.
		return FastMaths.flatDistribution(this.numActions());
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
	public void prepareForSearch()
	{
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
		// Probes the first move; a zero relative hash is taken to mean the external game does not
		// support this hashing.
		if (this.relativeActionHash(0)==0) return false;
		return true;
	}

	@Override
	public boolean isFogOfWar() {
		return false;
	}

}
