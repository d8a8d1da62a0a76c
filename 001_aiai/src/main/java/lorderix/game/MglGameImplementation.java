package lorderix.game;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionGenerator;
import lorderix.action.ActionInstanceImpl;
import lorderix.agent.Agent;
import lorderix.agent.AgentStates;
import lorderix.domain.GenericTask;
import lorderix.world.board.MglBoard;
import lorderix.world.piece.Piece;

/**
 * Game state driven by MGL configuration; the rules are pluggable tasks built by the factory, and
 * agent and piece lists keep a null at index 0 so player numbers start at 1.
 */
public class MglGameImplementation implements MglGame
{

    //**************************************************************************
    //{{{ Constants
    //**************************************************************************
    /**
     * Game Movement Styles
     */
    public static enum MovementStyles
    {
        TURN_BASED, // Players alternate turns.
        SIMULTANEOUS, // Players move at the same time.
        ANY_TIME // Moves can be taken at any time.
    }
    //}}}

    //**************************************************************************
    //{{{ Variables
    //**************************************************************************
    /**
     * Game Moves
     */
    public final List<ActionInstance> actions = new ArrayList<ActionInstance>();

    /**
     * Pieces.
     */
    private final List<Piece> staticPieces = new ArrayList<Piece>();

    /**
     * End conditions.
     */
    public GenericTask _endRules[];

    /**
     * Evaluator;
     */
    public GenericTask evaluateRule = null;

    /**
     * Playout.
     */
    public GenericTask playoutRule = null;

    /**
     * Prepare. Readies suggested actions.
     */
    public GenericTask prepareRule = null;

    /**
     * Counts the possible moves from the current stage of the game.
     */
    public GenericTask enumerateRule = null;

    /**
     * Applier.
     */
    public GenericTask applyRule = null;

    /**
     * Describer
     */
    public GenericTask describeRule = null;

    /**
     * Generator. Generates moves for the current state.
     */
    public GenericTask generateRule = null;

    /**
     * Agent selector
     */
    public GenericTask nextAgentRule = null;

    /**
     * The game board.
     */
    public MglBoard board;

    /**
     * Name of the game.
     */
    public String name = "mglGame";

    /**
     * For any random playouts, we can define the maximum number of moves to play out before the search stops
     */
    public int maxMovesInPlayout = -1;

    /**
     * For any game, we can define the maximum number of moves before the game is stopped
     */
    public int maxMoves = -1;

    /**
     * Count of the number of moves made. History moves.
     */
    public int histCount = 0;

    /**
     * Used to manage the end of game.
     */
    private int consecutivePasses = 0;
    /**
     * Counts passes forced by having no legal action; any real action resets it to zero, and
     * checkWin ends the game once it reaches the player count.
     */
    private int involuntaryPasses = 0;

    /**
     * Current mover in MglGame.
     */
    public int mover;
    /**
     * Number of players in MglGame.
     */
    public int numPlayers;
    /**
     * Active players in MglGame.
     */
    public int activePlayers;

    /**
     * For checking next agent
     */
    public int lastPlayer;

    /**
     * Players in MglGame
     */
    public final List<Agent> agents = new ArrayList<Agent>();
    /**
     * General values
     */
    protected final Map<String,Object> map = new HashMap<>();

    //*************************************************************************
    //{{{ Hash computation data structures
    //*************************************************************************
    /**
     * Game play summary (history): the hash of each position reached, in move order.
     */
    public long[] hashes;

    /**
     * hash used to uniquely refer to the current model of the state
     */
    public long hash;

    /**
     * the difference to the last hash made
     */
    private long lastHashDelta;

    /**
     * seed value used to initialise game
     */
    protected long seed;

    /**
     * Raw configuration passed to init, kept so copies and callers can read it back.
     */
    private Object  config;

    //}}}
    //}}}

    //**************************************************************************
    //{{{ Constructors
    //**************************************************************************
    /**
     * Default constructor; configure with init.
     */
    public MglGameImplementation ()
      {
      }

    //}}}

    //*************************************************************************
    //{{{ Configuration
    //*************************************************************************

    /**
     * Initialise anew from a factory. Usually from an Mgl string or file.
     */
    @Override
    public void init(Object base, Object json) throws FactoryException
    {

        // The configuration is stored first so it is available to factory-built objects created
        // during the rest of init.
        config = json;

    Map<String, Object>  defaults = mglDefaults();

    /* first need a name */

        this.name = (String)JSONUtilities.objectFromPath(json, "detail.name", defaults);

    /* set up the RNG seed */

        this.seed = JSONUtilities.findLong(json, "randomSeed", -1);
        // No seed in the configuration gives a time-based seed, so runs are not repeatable unless
        // randomSeed is set.
        if (this.seed == -1) this.seed = System.currentTimeMillis() << (32L + System.nanoTime());

    /* instantiate agents, set the player count */

        setAgents(JSONUtilities.objectFromPath(json,"agent"));

        // Index 0 of agents is always null, so the player count is one less than the list size.
        this.numPlayers = this.agents.size() - 1;
        this.activePlayers = this.numPlayers;

 /* set parameters */

        this.mover = (int)JSONUtilities.findLong(json, "startPlayer", defaults);
        this.maxMovesInPlayout = JSONUtilities.findInt(json,"playoutMoveLimit",-1);
        this.maxMoves = JSONUtilities.findInt(json,"gameMoveLimit",-1);

    /* set the board. */

        Object boardDef = JSONUtilities.objectFromPath(json, "world.board");
        // The board must exist before pieces, since piece placement looks up cells in its
        // topology.
        this.board = (MglBoard)GenericFactory.instance(this, boardDef, "world.board.IntArray");

        setRule(json, "rule.start", "start.Default");

    /* instantiate the pieces. */

        setPieces(this.staticPieces, null, JSONUtilities.objectFromPath(json,"world.piece"));

    /* set up the rules. */

        setEndRules(JSONUtilities.objectFromPath(json,"rule.end"));

        this.evaluateRule = setRule(json, "rule.evaluate", "evaluate.Default");
        // Passing null as json means the playout and prepare rules always come from their default
        // classes, ignoring the configuration.
        this.playoutRule = setRule(null, "rule.evaluate", "evaluate.Default");
        this.prepareRule = setRule(null, "rule.preparee", "prepare.Default");

        this.applyRule = setRule(json, "rule.apply", "apply.Default");
        this.enumerateRule = setRule(json, "rule.enumerate", "enumerate.Default");
        this.describeRule = setRule(json, "rule.describe", "describe.Default");

        this.generateRule = setRule(json, "rule.generate", "generate.Default");
        // The default selector depends on numPlayers, so setAgents must run before this line.
        this.nextAgentRule = setRule(json, "rule.nextAgent", (this.numPlayers==2)?("nextAgent.Alternating2P"):("nextAgent.NextActive"));

    /* Hash history: one entry per move, sized by the move limit or else the cell count. */

        hashes = new long[ (maxMoves > 0) ? (maxMoves) : (board.topology().cellCount()) ];

    /* Hashing takes account of the mover, so needs to be set now */

        initHash();

    /* and should be all set to play. */

    }

    /**
     * Provide a set of default values of various keys (in MGL object forms).
     */
    @Override
    public Map<String, Object>  mglDefaults()
    {
    Map<String, Object>  results = new HashMap<String,Object>();

        results.put("detail.name", "Unidentified MGL Game");
        results.put("startPlayer",1);
        results.put("world.board", "world.board.ChessBoard");
        results.put("world.piece", "Stone");

        results.put("rule.start", "start.Default");

        results.put("rule.end", "end.NoMoves");

        results.put("rule.evaluate", "evaluate.Default");

        results.put("rule.apply", "apply.Default");
        results.put("rule.enumerate", "enumerate.Default");
        results.put("rule.describe", "describe.Default");

        results.put("rule.generate", "generate.Default");

        // Computed from numPlayers at call time; before agents are set numPlayers is 0, so this
        // gives "NextActive".
        results.put("rule.nextAgent", (this.numPlayers==2)?("Alternating2P"):("NextActive"));

        results.put("rule.score", "Default");

        return(results);

    }


    /**
     * Copy constructor
     */
    public MglGameImplementation(MglGameImplementation other)
    {

        this.numPlayers     = other.numPlayers;
        this.seed = other.seed;
        this.hash = other.hash;
        this.lastHashDelta = other.lastHashDelta;
        // The history is copied so moves on the copy do not change this game's record.
        this.hashes = Arrays.copyOf(other.hashes, other.hashes.length);
        this.board = (MglBoard)other.board.deepCopy();
        this.mover = other.mover;
        this.name = other.name;
        this.maxMovesInPlayout = other.maxMovesInPlayout;
        this.maxMoves = other.maxMoves;
        this.consecutivePasses = other.consecutivePasses;
        this.involuntaryPasses = other.involuntaryPasses;
        this.histCount = other.histCount;
        this.activePlayers = other.activePlayers;

        // Agents, pieces and rules are deep-copied when Stateful and otherwise shared between both
        // games.
        this.agents.clear();
        for (Agent a : other.agents)
        {
          this.agents.add(makeCopy(a));
        }

        for (Piece p : other.staticPieces)
        {
          this.staticPieces.add(makeCopy(p));
        }

        // End rules are shared, not copied, so they must not keep per-game state.
        this._endRules = other._endRules;
        this.evaluateRule = makeCopy(other.evaluateRule);
        this.playoutRule = makeCopy(other.playoutRule);
        this.prepareRule = makeCopy(other.prepareRule);

        this.applyRule = makeCopy(other.applyRule);
        this.enumerateRule = makeCopy(other.enumerateRule);
        this.describeRule = makeCopy(other.describeRule);

        this.generateRule = makeCopy(other.generateRule);
        this.nextAgentRule = makeCopy(other.nextAgentRule);

        this.map.clear();
        this.map.putAll(other.map);

        // The configuration object is shared by reference with the original.
        this.config = other.config;

    }

    /**
     * Copies Stateful objects deeply; other objects are returned as the same instance, and null
     * stays null.
     */
    private static <T> T makeCopy(T o)
    {
    if (o == null) return(null);
    if (o instanceof Stateful) return((T)((Stateful)o).deepCopy());
        return(o);
    }


    //}}}

    //*************************************************************************
    //{{{ prepare (utility)
    //*************************************************************************
    /**
     * Returns game name
     */
    public String getName()
    {

        return(this.name);
    }

    private void setPieces(final List<Piece> store, final String keyPath, final Object start) throws FactoryException
    {
        store.clear();
        // Index 0 is a null placeholder so piece uids match their store positions from 1.
        store.add(null);
        if (start == null) return;
        if (start instanceof List)
          {
          List <Object> list = (List<Object>)start;
          for(Object o : list) addPiece(store,keyPath,o);
          return;
          }
        addPiece(store,keyPath,start);
    }

    private void addPiece(List<Piece> store, String keyPath, Object json) throws FactoryException
    {
    // "where" may be absent (cell -1), one cell description, or a list of them placing one piece
    // per cell.
    Object cells = JSONUtilities.searchValueForKey(json,"where");
    if (cells == null)
        newPiece(json, keyPath, store, -1);
    else if (cells instanceof String)
        newPiece(json, keyPath, store, board.topology().descriptionToCell((String)cells).cellId);
    else if (cells instanceof List)
     {
     List<Object> cellList = (List<Object>)cells;
     for (Object cell : cellList)
        newPiece(json, keyPath, store, board.topology().descriptionToCell((String)cell).cellId);
     return;
     }
    }


    private void newPiece(final Object json, final String keyPath, final List<Piece> store, final int cellId) throws FactoryException
    {
    // A piece definition without "class" is not stored as a piece; it just puts a stone of owner
    // "who" on the board.
    Object test = JSONUtilities.objectFromPath(json,"class");
    if (test == null)
        {
        // default, add a stone to the board.
        int who = (int)JSONUtilities.findLong(json,"who", mglDefaults());
        board.add(cellId,who,true);
        return;
        }

    /* first piece is the master. */

    Piece p = (Piece)GenericFactory.instance(this,json, keyPath, "Stone");


    p.setCell(board,cellId);
    // The uid is the store index the piece will occupy.
    p.setUid(store.size());

        // An owner below 1 means unowned: one copy is stored per agent, each with its own owner
        // and uid.
        if (p.owner() < 1)
        {
        /* for each possible board owner, clone the piece and add it to the store */
        for ( Agent a : agents) { if (a == null) continue; p.setOwner(a.colour.boardIndex); p.setUid(store.size()); p.setBoardProperties(this); store.add(makeCopy(p)); }
        }
    else
        {
        /* owned piece: add the master (with board properties set) */
        p.setBoardProperties(this);
        store.add(p);
        }
    }

    private void setAgents(Object agentJson)
    {
        agents.clear();
        // Index 0 is a null placeholder so agent indexes match player numbers starting at 1.
        agents.add(null);
        if (agentJson == null) return;
        if (agentJson instanceof List)
          {
          List <Object> list = (List<Object>)agentJson;
          for(Object o : list) addAgent(o);
          return;
          }
        addAgent(agentJson);
    }

    private void setEndRules(final Object rule) throws FactoryException
    {
    List<GenericTask>  ends = new ArrayList<GenericTask>();
        if (rule instanceof Map<?,?>)
            ends.add((GenericTask)GenericFactory.instance(this,rule,null));
        else if (rule instanceof List<?>)
            {
            List <Object> rules = (List<Object>)rule;
            for(Object o : rules) ends.add((GenericTask)GenericFactory.instance(this,o,null));
            }
        // With no map or list of end rules, a single NoMoves rule is used so checkWin always has
        // at least one rule.
        if (ends.size() == 0) ends.add((GenericTask)GenericFactory.instance(this, rule, "rule.end.NoMoves"));
        _endRules = ends.toArray(new GenericTask[0]);

    }


  private GenericTask setRule(final Object json, final String path, final String defaultClass) throws FactoryException
  {
  Object defn = JSONUtilities.objectFromPath(json,path);
  // A missing definition with a null default gives a null rule; otherwise the factory builds from
  // the definition or the default class.
  if (defn == null)
     if (defaultClass == null)
      return(null);
  return((GenericTask)GenericFactory.instance(this, defn, path, defaultClass));
  }


    private void addAgent(final Object json)
    {
    final Agent a = new Agent();

        a.init(this,json);
        // The index equals the agent's position in the list, so the first agent is 1.
        a.setIndex(agents.size());
        agents.add(a);

    }
    //}}}

    //**************************************************************************
    //{{{ ControlledGame interface.
    //**************************************************************************

    @Override
    public List<ActionInstance> generateActions() {
      
        // Actions are cached until incActions clears them, so repeated calls do not regenerate.
        if (actions.size() == 0)
            {
            this.actions.addAll((List<ActionInstance>)(this.generateRule.act(this)));
            }
        // When no action is generated, a single involuntary pass is offered so the mover always
        // has something to play.
        if (actions.size() == 0) actions.add(ActionInstanceImpl.INVOLUNTARY_PASS_ACTION);
        return(this.actions);

      }

    @Override
    public String actionDescription(int n)
    {

      return((String)this.describeRule.act(this, n));

    }

    @Override
    public  void applyActionOrIndex(int n, ActionInstance submittedAction)
    {
      // Any exception is printed and swallowed, leaving the game possibly part-updated.
      try
      {
        if (submittedAction == ActionInstanceImpl.INVOLUNTARY_PASS_ACTION)
        {
          involuntaryPasses++;
        } else
        {
          involuntaryPasses = 0;
        }
        // The mover is saved because the apply rule may advance to the next agent.
        int save = mover;

        // The hash is updated from the action before it is applied, since the delta is computed
        // against the pre-move state.
        lastHashDelta = submittedAction.relativeHash(this);
        hash ^= lastHashDelta;

        this.applyRule.act(this, n);
        // The resulting hash is recorded on the agent who moved, not the new mover.
        this.agents.get(save).lastHash = hash;

        updateHistory(n);

      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    @Override
    public void applyNthAction(int n)
    {
      generateActions();

      // A negative index means an involuntary pass; otherwise it must index the current generated
      // actions.
      ActionInstance ai = (n<0)?(ActionInstanceImpl.INVOLUNTARY_PASS_ACTION):(actions.get(n));

        if (ai == ActionInstanceImpl.INVOLUNTARY_PASS_ACTION)
        {
          involuntaryPasses++;
        } else
        {
          involuntaryPasses = 0;
        }

        int save = mover;

        lastHashDelta = ai.relativeHash(this);
        hash ^= lastHashDelta;

        this.applyRule.act(this, n);
        this.agents.get(save).lastHash = hash;

        updateHistory(n);

    }

    /**
     * Records the post-move hash at histCount, then advances the count and clears the action
     * cache.
     */
    private void updateHistory(final int n)
    {

        /* lengthen hashes if needed */
        if (histCount >= hashes.length) hashes = Arrays.copyOf(hashes,histCount<<1);
        hashes[histCount] = hash;

        /* move to the next move */
        this.incActions();

    }

    //}}}

    /**
     * Updates current agent and next agent
     */
    @Override
    public int  nextAgent(boolean apply)
    {
      int result = (Integer)nextAgentRule.act(this, mover);

      if (apply)
      {
        lastPlayer = mover;
        mover = result;
      }

      return(result);
    
    }

    /**
     * Checks the end conditions against current possible move and history state
     */
    @Override
    public boolean checkWin()
    {
        for (GenericTask end : _endRules) if ((Boolean)(end.act(this)))  return(true);

        // Exceeding the move limit makes every agent inactive and ends the game; a negative limit
        // disables this.
        if (maxMoves>=0 && histCount>maxMoves)
        {
          Agent.markActive(agents, AgentStates.INACTIVE_TOO_LONG);
          activePlayers = 0; // Game actually finished
          return(true);
        }

        // A full round of forced passes, one per player, ends the game.
        if (involuntaryPasses >= numPlayers)
        {
          //they've passed without actually doing anything in an entire go-round so the game is done
          Agent.markActive(agents, AgentStates.INACTIVE_NO_MOVES);
          activePlayers = 0; // Game actually finished
          return(true);
        }

        return(false);
      
    }
    

    /**
     * Copy this object.
     */
    @Override
    public MglGameImplementation deepCopy()
    {

        return(new MglGameImplementation(this));

    }

    /**
     * Evaluate the current game
     */
    @Override
    public void evaluate()
   {

        evaluateRule.act(this);

  }


  /**
   * Get a randomPlayout score, wrt. current mover
   */
  @Override
  public int  randomPlayout()
   {

   int instigator = this.mover;

   boolean result = (Boolean)playoutRule.act(this);

  return(this.mcValue(instigator,result));


  }

  @Override
  public void reify()
  {
    try {
      prepareRule.act(this);
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A playout that did not reach an end scores 0; otherwise the score comes from the instigator's
   * final state.
   */
  private int mcValue(final int mover, final boolean gameEnd)
  {
  /* may require additional conditioning */

    if (!gameEnd) return(0);

    return(mcScore( mover));

  }

    @Override
    public int getOwner()
    {
        return(mover);
    }

    @Override
    public String getOwnerName()
    {
        return(getPlayerName(mover));
    }

    @Override
    public String getPlayerName(int playerId)
    {
      return AgentColour.forIndex(playerId).displayName;
    }

    @Override
    public int numActions()
    {
      return(((Number)(enumerateRule.act(this))).intValue());

    }

    @Override
    public MglBoard board()
    {
      return(board);
    }

    /**
     * Number of players, NOT teams
     */
    @Override
    public int numAgents()
    {
      return(numPlayers);
    }

    /**
     * @return boolean indicating whether the state is a terminal state
     */
    @Override
    public boolean isTerminal()
    {
      // A game with no moves yet is never judged by the end rules, only by the active-player
      // count.
      return((activePlayers == 0) || ((histCount > 0) && (checkWin())));
    }

    /**
     * Monte Carlo Score, taken from the agent state
     * (useful for when 3 or more players eliminated at different times)
     */

    @Override
    public int mcScore( final int activePlayer)
    {
      // Scoring is meaningful only after the agent has left the ACTIVE state.
      assert(agents.get(activePlayer).state != AgentStates.ACTIVE);
      return(agents.get(activePlayer).state.mcValue);
    }

    /**
     * Provide a meaningful description of the state.
     */
    @Override
    public String stateDescription()
    {
    // Without agents there is nothing to describe.
    if ((agents == null) || (agents.size() < 2)) return("");

    try {
    if (!isTerminal())
      {
      String actionDescription = ActionInstanceImpl.describeActions(this.generateActions());
      return(""+agents.get(mover).colour.displayName+" to "+actionDescription);
      }
    } catch ( Exception e)
    {
      e.printStackTrace();
    }

    StringBuilder sb = new StringBuilder();

    if (agents.get(1).state == AgentStates.INACTIVE_TOO_LONG)
      {
      sb.append("Game abandoned after ").append(histCount).append(" moves.");
      return(sb.toString());
      }

    if (numPlayers == 2)
      {
      if ( (agents.get(1).state == AgentStates.INACTIVE_WIN) &&
          ( agents.get(2).state == AgentStates.INACTIVE_LOSS) )
          {
          sb.append(agents.get(1).colour.displayName).append(" wins.");
          return( sb.toString());
          }

      if ( (agents.get(1).state == AgentStates.INACTIVE_LOSS) &&
            (agents.get(2).state == AgentStates.INACTIVE_WIN) )
          {
          sb.append(agents.get(2).colour.displayName).append(" wins.");
          return( sb.toString());
          }
      }

    boolean allDraw = true;

    // Agents 1 to numPlayers are checked; the null at index 0 is skipped.
    for (int i = 1 ; (i <= numPlayers) && allDraw ; ++i)
     if (agents.get(i).state != AgentStates.INACTIVE_DRAW) allDraw = false;

    boolean allLoss = true;

    for (int i = 1 ; (i <= numPlayers) && allLoss ; ++i)
     if (agents.get(i).state != AgentStates.INACTIVE_LOSS) allLoss = false;

    if (allDraw || allLoss)
        {
        sb.append(String.format("Game drawn."));
        return(sb.toString());
        }

    for (int i = 1 ; i <= numPlayers ; ++i)
      {
      if (i > 1) sb.append(", ");
      sb.append(agents.get(i).colour.displayName).append(agents.get(i).state.description);
      }

    return (sb.toString() );

    }

    /**
     * Provide the context needed for any formatting etc.
     */
    @Override
    public String describeMe()
    {

        return(JSONUtilities.stringObject(JSONUtilities.stringKV("type","game"),
                                                            JSONUtilities.stringKV("name",this.getClass().getCanonicalName())));

    }


    /**
     * @return current agent
     */
    @Override
    public int currentAgent()
    {
        return(mover);
    }

    /**
     * @return number of active Agents
     */
    @Override
    public int numActiveAgents()
    {
      return(activePlayers);
    }

    @Override
    public void setNumActiveAgents( int numActivePlayers)
    {
      activePlayers = numActivePlayers;
    }

  @Override
  public List<Agent> agents()
  {
    return(agents);
  }


  /**
   * Returns the maximum number of moves in a playout
   */
    @Override
  public int maxMoves()
  {
    return(this.maxMovesInPlayout);
  }

    /**
     * Returns the number of consecutive passes
     */
    @Override
  public int consecutivePasses()
  {
    return(consecutivePasses);
  }

  @Override
  public void setConsecutivePasses( int value)
  {
    consecutivePasses = value;
  }

  /**
     * Grab a parameter.
     */
    @Override
    public Object       getProperty(String key)
    {
      return(map.get(key));
    }


    @Override
    public void         setProperty(String key, Object value)
    {
      map.put(key, value);
    }

    /**
     * Get the name of the game
     */
    @Override
    public String       name()
    {
      return(name);
    }

    /**
     * @return historyCount value.
     */
    @Override
    public int          historyCount()
    {
      return(histCount);
    }

    /**
     * Increments the number of actions count.
     */
    @Override
    public void         incActions()
    {
      actions.clear();
      histCount++;
    }

    @Override
    public int          lastAgent()
    {
      return(lastPlayer);
    }

    @Override
    public List<ActionGenerator>    generators(int player)
    {
    // Adds static pieces that generate actions; player -1 collects those of every owner.
    List<ActionGenerator> results = board.generators(player);
    for (Piece p : staticPieces)
     if ( (p instanceof ActionGenerator) && ((player == -1) || (p.owner()==player)))
      results.add((ActionGenerator)p);
    return(results);
    }

    /**
     * Set the hash string to be the current board state
     */
    public void initHash()
    {

        lastHashDelta = 0;

        // The hash combines board state with the mover, so the same board with a different mover
        // hashes differently.
        hash = board.hash();

        /* need to take current agent into account */
        hash ^= Agent.getHash(mover);

    }

    @Override
    public long         hash()
    {
      return(hash);
    }

    @Override
    public long         relativeActionHash(int index)
    {
      try {
      return(generateActions().get(index).relativeHash(this));
      } catch ( Exception e)
      {
        e.printStackTrace();
      // -1 is returned on any failure, which callers cannot tell apart from a real hash of -1.
      return(-1);
      }
    }

    @Override
    public long[] hashHistory()
    {
      // Only the filled part of the history is returned, as a copy.
      return(Arrays.copyOf(hashes,histCount));
    }

    @Override
    public long         getSeed()
    {
        return(seed);
    }

    @Override
    public Drawer getDrawer( int width, int height, EnumSet<DisplayFlag> flags)
    {
      return(new MglGameDrawer(this, width, height, flags));
    }

    @Override
    public Controller getController( int width, int height)
    {
    return(new MglGameController( this, width, height));
    }

  /**
   * Delegate requests in terms of the board.
   */
    @Override
    public Topology     topology()
    {

        return(board.topology());

    }

  /**
   * Collect the skins of the board and pieces.
   */
    @Override
    public List<Skin>   skins()
    {

    List<Skin> skins = new ArrayList<Skin>();

        skins.addAll(board.skins());

        for (Piece p : staticPieces)
            {
            if (p == null) continue;
            skins.addAll(p.skins());
            }

        return(skins);

    }

    @Override
    public List<DrawableItem> drawables(final Object resolver)
    {

    List<DrawableItem>  results = new ArrayList<DrawableItem>();

        results.addAll(board.drawables(this));
        for (Piece p : staticPieces)
            {
            if (p == null) continue;
            results.addAll(p.drawables(this));
            }

        return(results);

    }

  @Override
  public int[]    getOwnedPieceCounts()
  {
  // Owner 0 is not used
  int[] count = new int[numAgents()+1];

  int owner;

    // Counts pieces per owner index; owners beyond the player count are tallied in slot 0.
    for (int cell : board.topology().liveCells())
      {
        owner = board.cellOwner(cell);
        if (owner > 0)
          {
            if (owner >= count.length) owner = 0;
            count[owner]++;
          }
      }

    return(count);

  }

  @Override
  public boolean isHeuristic()
  {
    /** not implemented, use generic evaluation */
    return(false);
  }

  @Override
  public Object   config()
  {
    return(this.config);
  }

  @Override
  public boolean shouldResign(int playerSide)
  {
  /** Not implemented, always returns false */
    return(false);
  }

  @Override
  public double[] randomActionWeights()
  {
  try {
        /** Flat distribution of all actions */
        return(FastMaths.flatDistribution(this.numActions()));
      } catch (Exception e)
      {
        e.printStackTrace();
        return(null);
      }
  }

  @Override
  public void prepareForSearch()
  {
    /**
     * Not implemented
     */
  }


  @Override
  public TurnType getTurnType()
  {
    // FIXME check on this
    return TurnType.CHOICE;
  }

  @Override
  public String getTurnTypeDescription()
  {
    // FIXME check on this
    return TurnType.CHOICE.toString();
  }

  @Override
  public String getInitialStateDescription()
  {
  return("");
  }

  @Override
  public long lastHashDelta()
  {
    return(lastHashDelta);
  }

  @Override
  public int[] recommendedMoveOrder( final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
  {
    /**
     * Randomly permute move order
     */
    try {
    return(FastMaths.randomPermutation(ThreadLocalRandom.current(), this.numActions()));
      } catch (Exception e)
      {
        e.printStackTrace();
        // On failure a single-entry order {0} is returned.
        return(new int[1]);
      }
  }


  @Override
  public Object query(final String query)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void nullMove()
  {
    // A null move passes the turn without an action: the mover advances and history grows, but no
    // hash is recorded.
    nextAgent(true);
    histCount++;
    actions.clear();
  }

  @Override
  public boolean supportsZobristHashing()
  {
    return false;
  }

  @Override
  public boolean isFogOfWar()
  {
    return false;
  }


}
