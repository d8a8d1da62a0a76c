/*
 * Adapts a game implemented by an ExternalGame class, loaded from a folder at runtime, to the
 * MinimaxGame interface. init reads the JSON config (name, seed, topology, board and piece skins,
 * player names, move limits) and then instantiates the extension class, passing it the whole
 * config as a string. Moves travel as indices and text descriptions. generateActions parses the
 * descriptions into standard action objects against the topology and caches them until the next
 * move or null move. Hashes come from the external game. Copies deep-copy the external game but
 * share the topology, skins, names and config by reference.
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
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

public class ExternalGameManager implements MinimaxGame 
    {
    private ExternalGame externalGame;
    private boolean debug;
    /**
     * A negative value means evaluate plays until a terminal state with no move limit.
     */
    private int maxMovesInPlayout;
    private int maxMoves;
    /**
     * Counts moves and null moves applied since construction; copies carry the count over.
     */
    private int histCount=0;
    private String[] playerNames;    
    private String name;
    private Topology topology;    
    private long seed;
    /**
     * The XOR of the full hash before and after the most recent applyNthAction.
     */
    private long lastHashDelta;    
    private BoardSkin skin;
    private Map<String,PieceSkin> pieceSkins;
    /**
     * Parsed actions for the current position, cleared by applyNthAction and nullMove so they are
     * rebuilt for the new position.
     */
    private final List<ActionInstance> actions = new ArrayList<>();
    /**
     * The raw JSON passed to init, returned by config() and shared with copies.
     */
    private Object config;

    
    
    public ExternalGameManager()
        {
        
        }
    
    /**
     * Only the external game is deep-copied; the other fields are shared references, so any change
     * to them is seen by both copies.
     */
    public ExternalGameManager(ExternalGameManager that)
        {
        this.externalGame = that.externalGame.deepCopy();
        this.histCount = that.histCount;
        this.lastHashDelta = that.lastHashDelta;
        this.playerNames = that.playerNames;
        this.name = that.name;
        this.topology = that.topology;
        this.skin = that.skin;
        this.pieceSkins = that.pieceSkins;
        this.maxMovesInPlayout=that.maxMovesInPlayout;
        this.maxMoves=that.maxMoves;
        this.seed=that.seed;
        this.config=that.config;
        this.debug=that.debug;        
        }
    
    @Override
    public ExternalGameManager deepCopy() 
        {
        return new ExternalGameManager(this);
        }

    /**
     * Any Throwable is printed and shown in a dialog, and the method then returns normally. Fields
     * assigned after the failing step therefore keep their earlier values, which for a fresh
     * instance includes a null externalGame.
     */
    @Override
    public void init(Object resolver, Object json)
    {
        try {
            config = json;
            // These defaults serve as a fallback for the path and list lookups below.
            Map<String, Object> defaults = this.mglDefaults();
            name = (String) JSONUtilities.objectFromPath(json, "detail.name", defaults);
            debug = JSONUtilities.findBoolean(json, "debug", false);

            if (this.debug) {
                System.out.println("Loaded " + JSONUtilities.objectToString(json));
            }

            // The current seed is passed in so that a seed already set is kept across repeated
            // init calls.
            seed = getOrCreateSeed(json, seed);

            Object topMap = JSONUtilities.searchValueForKey(json, "topology");
            // The topology is built only once, whereas the board skin below is rebuilt on every
            // init.
            if (null == topology) {
                topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareAll");
            }

            Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
            // Since this is the board skin, we know we need to fall-back to the default
            // if it isn't given.
            skin = (BoardSkin) GenericFactory.instance(this, skinMap, "skin.RectangleBoard");
            // The number of players is the length of the agent list. Unnamed agents become "Player
            // 1", "Player 2" and so on, matching the 1-based player numbers used by getPlayerName.
            List<Object> agents = JSONUtilities.findList(json, "agent", defaults);
            playerNames = new String[agents.size()];
            for (int i = 0; i < this.playerNames.length; i++) {
                playerNames[i] = JSONUtilities.findString(agents.get(i), "name", "Player " + (i + 1));
            }

            // pieceMap maps the class key used in drawable strings to a skin class name, with
            // GoStoneSkin as the fallback class.
            Object pieces = JSONUtilities.searchValueForKey(json, "pieceMap");
            if (null != pieces) {
                @SuppressWarnings("unchecked")
                Map<String, String> pMap = (Map<String, String>) pieces;

                pieceSkins = new HashMap<>();
                for (Map.Entry<String, String> entry : pMap.entrySet()) {
                    Map<String, Object> pieceDetails = new HashMap<>();
                    pieceDetails.put("class", entry.getValue());
                    PieceSkin newSkin = (PieceSkin) GenericFactory.instance(this, pieceDetails, "piece.skin.GoStoneSkin");
                    pieceSkins.put(entry.getKey(), newSkin);
                }
            }

            // When a limit is absent, -1 is used, which evaluate treats as no limit.
            maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit", -1);
            maxMoves = JSONUtilities.findInt(json, "gameMoveLimit", -1);

            // Load in the external class
            String extLocation = JSONUtilities.findString(json, "extensionFolder", "");
            String extClass = JSONUtilities.findString(json, "extensionClass", "");

            File fixed  = FileUtils.fixFileName(extLocation);
            URL url = fixed.toURI().toURL();
            URL[] urls = new URL[] { url };
            // The extension folder is the only URL, and this class's loader is the parent, so the
            // loaded class can resolve the ExternalGame type.
            URLClassLoader cl = new URLClassLoader(urls, getClass().getClassLoader());
            Class<?> cls = cl.loadClass(extClass);
            // The extension class needs a public no-argument constructor.
            externalGame = (ExternalGame) cls.getConstructor().newInstance();
            externalGame.init(JSONUtilities.objectToString(json));
        } catch (Throwable t) {
            String extLocation = JSONUtilities.findString(json, "extensionFolder", "[unknown extensionFolder]");
            String extClass = JSONUtilities.findString(json, "extensionClass", "[unknown extensionClass]");
            t.printStackTrace();
            JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
                    "Error loading " + extClass + " from " + extLocation + ": " + t.getMessage());
        }

    }
    
    /**
     * Resolves the seed, treating both 0 and -1 as unset. A set current seed is kept; otherwise
     * the JSON "randomSeed" is used. If that is also unset, a fresh seed is drawn and written back
     * into the JSON so the config records it. For example, a current seed of 0 and a JSON value of
     * 42 give 42.
     */
    private static long getOrCreateSeed(Object json, long currentSeed)
        {
        long seed = currentSeed;
        if (0L==seed || -1L == seed)
            {
            seed = JSONUtilities.findLong(json, "randomSeed", -1L);
            }

        if (0==seed || -1 == seed)
            {
            seed = FastRandom.seed();
            // When setParameter reports failure, the JSON object is written to directly as a map.
            if (!JSONUtilities.setParameter(json, "randomSeed", seed))
                {
                @SuppressWarnings("unchecked")
                Map<String, Object> objectAsMap = (Map<String, Object>) json;
                objectAsMap.put("randomSeed",seed);
                }
            }
        return seed;
        }
    
    @Override
    public String name() 
        {
        return name;
        }

    @Override
    public int numAgents() 
        {
        return playerNames.length;
        }

    @Override
    public String getPlayerName(int player) 
        {
        // Player numbers start at 1, so player 1 maps to playerNames[0].
        return playerNames[player-1];
        }
    
    @Override
    public String getOwnerName() 
        {
        return getPlayerName(this.getOwner());
        }

    @Override
    public long getSeed() 
        {
        return seed;
        }

    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) 
        {
        return new GameDrawer(this,width,height,flags);
        }

    @Override
    public Controller getController(int width, int height) 
        {
        return new GameController(this,width, height);
        }

    @Override
    public long hash() 
        {
        // An index of -1 asks the external game for the full hash of the current position.
        return this.externalGame.hash(-1);
        }
    
    @Override
    public long relativeActionHash(int index)
        {
        // The external game returns -1 from hash(index) when it has no per-move hash.
        long hash = externalGame.hash(index);
        if (hash != -1) 
            {
            // The per-move value is combined with the current full hash by XOR.
            return externalGame.hash(-1) ^ hash;
            }
        else 
            {
            // The agent said it didn't support relative game hashes. We
            // will have to work around.
            ExternalGame copy = this.externalGame.deepCopy();
            copy.applyNthMove(index);
            return copy.hash(-1);
            }
        }
    
    @Override
    public String describeMe() 
        {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "game"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
        }

    @Override
    public Map<String, Object> mglDefaults() 
        {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("debug", Boolean.FALSE);
        defaults.put("playoutMoveLimit", 1000);
        defaults.put("gameMoveLimit", 1000);
        return defaults;
        }

    @Override
    public List<Skin> skins() 
        {
        List<Skin> result = new ArrayList<>();
        result.add(skin);
        if (null != pieceSkins)
            {
            result.addAll(pieceSkins.values());
            }
        return result;
        }

    @Override
    public List<DrawableItem> drawables(Object resolver) 
        {
        List<DrawableItem> results = new ArrayList<>();
        // Board skin items are tied to no cell, so they use cell -1.
        for (String item : this.skin.displayKeys(null))
            {
            results.add(new DrawableItem(-1, item));
            }
        
        // Without a pieceMap there are no piece skins to draw the pieces with.
        if (null == pieceSkins) return results;
        for (String item : this.externalGame.drawables())
            {
            if (debug)
                {
                System.out.println("drawables: parsing "+item);
                }
            // Each external drawable is a string of the form classKey#playerName#cellName, for
            // example "stone#Black#c3".
            String[] parts = item.split("#");
            String classKey = parts[0];
            String playerName = parts[1];
            String cellName = parts[2];
            Cell ccell = topology.descriptionToCell(cellName);
            if (null==ccell)
                {
                // A drawable whose cell name the topology does not know is reported and skipped.
                System.out.println("Can't find '"+cellName+"' in board topology!");
                }
            else
                {
                int cell=ccell.cellId;
                Skin ps = pieceSkins.get(classKey);
                // The drawable key joins the skin's simple class name and the player name, for
                // example "GoStoneSkin#Black".
                String key = ps.getClass().getSimpleName()+"#"+playerName;
                if (debug)
                    {
                    System.out.println("drawables: drawing "+key+" at "+cell+"("+this.topology.cellToDescription(cell)+")");
                    }
                DrawableItem di =new DrawableItem(cell,key);
                results.add(di);  
                }
            }
        return results;
        }

    @Override
    public int[] getOwnedPieceCounts() 
        {
        // The array has one slot per player plus slot 0, so it can be indexed by the 1-based
        // player number.
        int[] count = new int[this.numAgents()+1];
        Map<String, Integer> playerIds = new HashMap<>();        
        for (int who=1;who<=this.numAgents();who++)
            {
            // If two players share a name, the later player number overwrites the earlier one in
            // this map.
            playerIds.put(getPlayerName(who),who);
            }
        for (String item : this.externalGame.drawables())
            {
            String[] parts = item.split("#");
            String playerName = parts[1];
            Integer playerId = playerIds.get(playerName);
            // Pieces whose player name matches no player are not counted.
            if (null!=playerId)
                {
                count[playerId]++;
                }
            }
        
        return count;
        }

    @Override
    public List<? extends ActionInstance> generateActions() 
        {
        // The cache is used only when it is non-empty, so a position with no moves is re-parsed on
        // every call.
        if (!this.actions.isEmpty())
            {
            return actions;
            }
        int N = this.externalGame.numMoves();
        for (int index=0;index<N;index++)
            {
            long relativeHash = this.relativeActionHash(index);
            String info = this.externalGame.actionDescription(index);
            // Only the text before the first ';' is parsed.
            String description = info.split(";")[0];
            // Remove any additional data
            if (description.equalsIgnoreCase("Pass")) 
                {
                this.actions.add(new Pass(relativeHash));
                } 
            else if (description.equalsIgnoreCase("Swap")) 
                {
                this.actions.add(new SwapSides(relativeHash, -1));
                } 
            else if (description.contains("->")) 
                {

                String[] locations = description.split("->");
                int fromCell = getCellForDescription(locations[0]);
                // Scans players from the last number down and stops at the first case-insensitive
                // name match; no match leaves 0. For example, with names [Black, White],
                // "c3->black" gives owner 1.
                int owner = this.playerNames.length;
                while (locations.length >= 2 && owner > 0 && !this.playerNames[owner - 1].equalsIgnoreCase(locations[1])) 
                    {
                    --owner;
                    }

                this.actions.add(new ChangeOwner(relativeHash, fromCell, owner));
                } 
            else if (description.contains("-")) 
                {
                String[] locations = description.split("-");
                int fromCell = getCellForDescription(locations[0]);
                // A description such as "a1-" splits into a single part, because split drops
                // trailing empty strings, so toCell becomes -1.
                int toCell = (locations.length < 2) ? -1 : getCellForDescription(locations[1]);
                this.actions.add(new Translate(relativeHash, fromCell, toCell));
                } 
            else 
                {
                // "xc3" is a capture at c3; if that cell is unknown, the string goes on to the
                // checks below.
                if (description.startsWith("x")) 
                    {
                    int fromCell = getCellForDescription(description.substring(1));
                    if (fromCell != -1)
                        {
                        this.actions.add(new Capture(relativeHash, fromCell));
                        continue;
                        }
                    }
                if (description.contains("x"))
                    {
                    // This assumes both cell names have the same length with the 'x' between them.
                    // For example, "a1xb2" has length 5, so cellLength is 2, fromCell is "a1" and
                    // toCell is the substring from index 3, "b2".
                    int cellLength = description.length() / 2;
                    int fromCell = getCellForDescription(description.substring(0, cellLength));
                    int toCell = getCellForDescription(description.substring(cellLength + 1));
                    if (fromCell != -1 && toCell != -1)
                        {
                        this.actions.add(new ReplacementCapture(relativeHash, fromCell, toCell));
                        continue;
                        }
                    } 
                // Any other text is treated as a placement; an unknown cell yields -1.
                int fromCell = getCellForDescription(description);
                this.actions.add(new Add(relativeHash, fromCell));
            }
        }
        return this.actions;
    }
		
	
    /**
     * Returns -1 for a null, empty or unrecognised description.
     */
    private int getCellForDescription(String s) 
        {
        if (null==s || 0==s.length())
            {
            return -1;
            }
        Cell cell = this.topology.descriptionToCell(s);
        if (null==cell)
            {
            return -1;
            }
        return cell.cellId; 
        }


    @Override
    public Topology topology() 
        {
        return topology;
        }

    @Override
    public int getOwner() 
        {
        return externalGame.getOwner();
        }

    @Override
    public boolean isTerminal() 
        {
        return externalGame.isTerminal();
        }

    @Override
    public int mcScore(int player) 
        {
        return externalGame.mcScore(player);
        }

    @Override
    public int historyCount() 
        {
        return histCount;
        }

    @Override
    public void reify() 
        {
        // do nothing        
        }

    @Override
    public void applyNthAction(int n) 
        {
        ++this.histCount;
        actions.clear();
        // The old hash is read before the move so that lastHashDelta can hold the XOR change it
        // causes.
        long oldHash = this.externalGame.hash(-1);

        this.externalGame.applyNthMove(n);
        this.lastHashDelta = oldHash ^ this.externalGame.hash(-1);
        }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) 
        {
        if (n>=0)
            {
            applyNthAction(n);
            }
        else
            {
            // A negative index means the move is applied by its notation rather than by its
            // position in the move list.
            DomainUtils.applyAction(this, action.notation(this));
            }
        }

    @Override
    public int numActions() 
        {
        return externalGame.numMoves();
        }

    @Override
    public String stateDescription() 
        {
        return this.externalGame.stateDescription();
        }

    /**
     * Plays uniformly random moves until the position is terminal or the playout limit is reached.
     * For example, with a limit of 3, the counter passes the check at 0, 1 and 2 and stops at 3,
     * so at most 3 moves are played. A non-terminal position with no moves throws, and that
     * exception, like any other here, is printed and ends the playout.
     */
    @Override
    public void evaluate() 
        {
        int numActions =numActions();
        int stepCounter=0;
        try 
            {
            while ( !this.isTerminal() 
                    && ( maxMovesInPlayout < 0 || (stepCounter++) < maxMovesInPlayout) )
                {
                if ( numActions == 0 )
                    { throw new UnsupportedOperationException("No moves available, but game not in terminal state."); }
    
                int moveIndex = ThreadLocalRandom.current().nextInt(numActions);               
                this.applyNthAction(moveIndex);
    
                if (isTerminal())
                {
                    return;
                }
    
                // The move count is refreshed after each move because the next random index must
                // lie within the new position's move list.
                numActions = this.numActions();
            }
            
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            }
        }

    @Override
    public String actionDescription(int n) 
        {
        return externalGame.actionDescription(n);
        }

    @Override
    public int[] calcHeuristics() 
        {
        if (this.isHeuristic())
            {                    
            return externalGame.calcHeuristics();
            }
        // Returns null when the external game is not heuristic.
        return null;
        }

    @Override
    public void nullMove() 
        {
        // A null move advances the history and clears the action cache but leaves lastHashDelta as
        // it was.
        this.externalGame.nullMove();
        ++this.histCount;
        actions.clear();
        }

    @Override
    public boolean isStable() 
        {
        if (this.isHeuristic())
            {                    
            return externalGame.isStable();
            }
        // Non-heuristic games always report a stable position.
        return true;
        }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) 
        {
        // The search arguments are ignored. The external order is used when the game is heuristic
        // and supplies one; otherwise a random permutation of the move indices is returned.
        if (this.isHeuristic())
            {                    
            int[] order = externalGame.recommendedMoveOrder();
            if (null!=order)
                {
                return order;
                }
            }
        return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        }

    @Override
    public boolean isHeuristic() 
        {
        return externalGame.isHeuristic();
        }

    @Override
    public Object config() 
        {
        return config;
        }

    @Override
    public String getInitialStateDescription() 
        {
        return "";
        }


    @Override
    public double[] randomActionWeights() 
        {
        // Every move gets an equal weight.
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
        // This game never asks a player to resign.
        return false;
        }

    @Override
    public void prepareForSearch() 
        {
        // Do nothing        
        }

    @Override
    public long lastHashDelta() 
        {
        return lastHashDelta;
        }
   
    @Override
    public Object query(String property) 
        {
        // No property query is supported; every call throws.
        throw new UnsupportedOperationException();
        }
    
    @Override
    public boolean supportsZobristHashing()
        {
        // Support is judged from the first move only: a non-zero relative hash for index 0 counts
        // as support.
        if (relativeActionHash(0) != 0L)
            {
            return true;
            }
        return false;
        }

    /**
     * This game does not support unknown states.
     */
    @Override
    public boolean isFogOfWar()
        {
        return false;
        }


    }
