/*
 * Plays Gess on a 20x20 board as a MinimaxGame, keeping each player's stones in a bitboard and a
 * Zobrist hash that is updated on every stone change and turn swap. init reads the topology, skin,
 * move limits, starting stones and heuristic weights from JSON. generateActions builds and caches
 * Glide moves of 3x3 footprints, and applyActionOrIndex applies one, records the hash delta and
 * clears that cache. findKings locates rings of eight stones around a centre cell, and both the
 * win test and calcHeuristics use it. deepCopy supports random playouts and the action-hash
 * fallback.
 */
package game.gess;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import game.GameController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * The game of Gess, played on a fixed 20x20 board.
 */
public final class Gess2 implements MinimaxGame {

  //=============================================================
  private static final int NUM_PLAYERS = 2;
  private static final int SIZE = 20;

  /**
   * Every bitboard is built from this one 20x20 context, so shifts and flips on any of them work
   * on the same grid.
   */
  private static final Context2D CTXT = new Context2D(SIZE, SIZE);
  /**
   * CENTRE holds each cell not on the outermost row or column. A footprint centred there lies
   * wholly on the board, and applyAction drops lifted stones that would land outside it.
   */
  private final static IBitBoard2D CENTRE = CTXT.createBitBoard2D();
  /**
   * FOOTPRINTS[c] is the 3x3 block centred on cell c, clipped at the board's edges; for example, a
   * corner cell's footprint has only four cells.
   */
  private final static IBitBoard2D[] FOOTPRINTS = new IBitBoard2D[SIZE * SIZE];
  /**
   * SIDES marks the three outermost columns on each side and is read only for the sidePty penalty.
   */
  private final static IBitBoard2D SIDES = CTXT.createBitBoard2D();
  /**
   * Adds (col,row) to the footprint of cell and silently skips coordinates off the board, which is
   * what clips edge footprints.
   */
  private static void setPCell(int cell, int col, int row) {
    if (row < 0 || row >= SIZE || col < 0 || col >= SIZE)
      return;
    FOOTPRINTS[cell].set(row * SIZE + col);
  }
  static {
    // Cell ids here are row*SIZE+col; for example, row 1, column 2 is cell 22.
    for (int row = 0; row < SIZE; ++row) {
      for (int col = 0; col < SIZE; ++col) {
        int cell = row * SIZE + col;
        FOOTPRINTS[cell] = CTXT.createBitBoard2D();
        if (row != 0 && col != 0 && row != SIZE-1 && col != SIZE-1)
          CENTRE.set(cell);
        if (col <= 2 || col >= SIZE-3)
          SIDES.set(cell);
        for (int dc : new int[]{-1, 0, 1}) {
          for (int dr : new int[]{-1, 0, 1}) {
            setPCell(cell, col+dc, row+dr);
          }
        }
        // Freezing each footprint after its nine setPCell calls keeps the shared static table from
        // being changed through a caller's reference.
        FOOTPRINTS[cell] = FOOTPRINTS[cell].immutableCopy();
      }
    }
  }
  /**
   * Holds one row per player index 0 to 2; set, clear and init XOR the entry for a stone's owner
   * and cell.
   */
  final private static long[][] hashes;
  /**
   * Indexed by the player to move rather than by a cell; advancePlayer XORs the entries for 1 and
   * 2 in and out.
   */
  final private static long[] phashes;
  static {
    Random rng = HashGenerator.classRng(Gess2.class);
    hashes = HashGenerator.hashArray2D(rng, NUM_PLAYERS+1, SIZE*SIZE);
    phashes = HashGenerator.hashArray1D(rng, SIZE*SIZE);
  }
  
  /**
   * Player to move, 1 or 2, so mover^3 gives the opponent.
   */
  private int mover;
  /**
   * Cached moves for the current position; an empty list means they have not been generated yet,
   * and applying a move or nullMove clears it.
   */
  final private List<ActionInstance> actions = new ArrayList<>();
  private int maxMovesInPlayout;
  private int maxMoves;
  private Topology topology;
  /**
   * Holds 0 while play continues, a player number once that player wins, and -4 for a draw by move
   * limit.
   */
  private int winner;
  private BoardSkin skin;
  private boolean debug;
  private long hash;
  private Object config;
  /**
   * Lazily filled hash deltas by action index, where 0 marks an entry not yet computed.
   */
  private long[] actionHashes;
  private long lastHashDelta;
  private int histCount;

  /**
   * Indexed by player number; slot 0 is left null.
   */
  private IBitBoard2D[] board;
  
  @Override final public Gess2 deepCopy() {
    return new Gess2(this);
  }

  public Gess2() { }
  /**
   * The action list and the topology, skin and config references are shared with the source, while
   * both stone boards go through deepCopy and the hash cache array is cloned.
   */
  public Gess2(Gess2 that) {
    this.histCount = that.histCount;
    this.mover = that.mover;
    this.actions.addAll(that.actions);
    this.actionHashes = that.actionHashes == null
      ? null : that.actionHashes.clone();
    this.maxMovesInPlayout = that.maxMovesInPlayout;
    this.maxMoves = that.maxMoves;
    this.winner = that.winner;
    this.debug = that.debug;
    this.hash = that.hash;
    this.lastHashDelta = that.lastHashDelta;
    this.topology = that.topology;
    this.skin = that.skin;
    this.config = that.config;
    this.board = new IBitBoard2D[that.board.length];
    this.board[1] = that.board[1].deepCopy();
    this.board[2] = that.board[2].deepCopy();
    this.totalPieceWt = that.totalPieceWt;
    this.extraKingWt = that.extraKingWt;
    this.attackWt = that.attackWt;
    this.groupWt = that.groupWt;
    this.sidePty = that.sidePty;
  }

  /**
   * Falls back to mglDefaults only for startPlayer and debug. An already-set topology is kept, and
   * a grid other than 20x20 throws UnsupportedOperationException before any stone is placed.
   */
  @Override final public void init(Object resolver, Object json)
    throws FactoryException {

    this.config = json;
    Map<String,Object> defaults = mglDefaults();
    Object topMap = JSONUtilities.searchValueForKey(json, "topology");
    
    if (topology == null)
      topology = (Topology)GenericFactory.instance(this, topMap, "topology.SquareAll");

    Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
    skin = (BoardSkin)GenericFactory.instance(this, skinMap,
      "skin.RectangleBoard");
    
    mover = (int)JSONUtilities.findLong(json, "startPlayer", defaults);
    debug = JSONUtilities.findBoolean(json, "debug", defaults);
    // A value of -1 means no limit, but the tests differ: evaluate treats any negative playout
    // limit as unlimited, while isTerminal ignores any game limit of 0 or less.
    maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit", -1);
    maxMoves = JSONUtilities.findInt(json, "gameMoveLimit", -1);
    lastHashDelta = 0;
    
    if (topology.dimensions()[0] != SIZE || topology.dimensions()[1] != SIZE)
      throw new UnsupportedOperationException("Gess is played in a fixed size "+SIZE+"x"+SIZE+" grid");
    board = new IBitBoard2D[NUM_PLAYERS+1];
    board[1] = CTXT.createBitBoard2D();
    board[2] = CTXT.createBitBoard2D();
    
    // Each entry names an owner under who and cell descriptions under where, and each stone placed
    // is also XORed into the hash.
    Object start = JSONUtilities.searchValueForKey(json, "start");
    if (start != null && start instanceof List) {
      @SuppressWarnings("unchecked")
      List<Map<String,Object>> locations = (List<Map<String,Object>>)start;
      for (Map<String,Object> definition : locations) {
        int owner = JSONUtilities.findInt(definition, "who",  -1);
        String[] locs = JSONUtilities.findList(definition, "where", null).
            toArray(new String[0]);
        for (String loc : locs) {
          Cell cell = topology.descriptionToCell(loc);
          int cellId = cell.cellId;
          board[owner].set(cellId);
          hash ^= hashes[owner][cellId];
        }
      }
    }
    
    // Override hyperparam if provided.
    totalPieceWt = JSONUtilities.findInt(json, "totalPieceWt", 10);
    extraKingWt = JSONUtilities.findInt(json, "extraKingWt", 100);
    attackWt = JSONUtilities.findInt(json, "attackWt", 30);
    groupWt = JSONUtilities.findInt(json, "groupWt", 1);
    sidePty = JSONUtilities.findInt(json, "sidePty", 0);
  }

  @Override public String describeMe() {
    return JSONUtilities.stringObject(
      JSONUtilities.stringKV("type", "game"),
      JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
  }

  @Override public Map<String,Object> mglDefaults() {
    Map<String,Object> defaults = new HashMap<>();
    defaults.put("detail.name", this.getClass().getSimpleName());
    defaults.put("type.movement", "turnBased");
    defaults.put("debug", false);
    defaults.put("type.realtime", false);
    defaults.put("type.timeStep", 0);
    defaults.put("startPlayer", 1);
    defaults.put("numPlayers", 2);
    defaults.put("playoutMoveLimit", -1);
    defaults.put("search.gameMoveLimit", -1);
    return defaults;
  }

  @Override final public int numAgents() { return NUM_PLAYERS; }

  @Override final public String name() {
    return JSONUtilities.findString(config, "name", "Gess");
  }

  @Override final public int getOwner() { return mover; }

  @Override final public String getPlayerName(int who) {
    return (who == 1) ? "White" : "Black";
  }

  @Override final public String getOwnerName() {
    return getPlayerName(mover);
  }

  @Override final public int numActions() {
    generateActions();
    return actions.size();
  }

  @Override final public String actionDescription(int n) {
    generateActions();
    return actions.get(n).notation(this);
  }

  /**
   * n indexes the same cached list that numActions counted.
   */
  @Override final public void applyNthAction(int n) {
    generateActions();
    ActionInstance ai = actions.get(n);
    applyActionOrIndex(n, ai);
  }

  /**
   * Saves the hash before the move so that lastHashDelta ends up as the XOR of the old and new
   * hashes, then drops the cached moves because they belong to the old position.
   */
  @Override public void applyActionOrIndex(int n, ActionInstance action) {
    long oldHash = hash;
    applyAction(action);
    ++histCount;
    lastHashDelta = oldHash ^ hash;
    resetActions();
  }

  final private void resetActions() {
    actions.clear();
    actionHashes = null;
  }

  @Override final public void reify() { }

  @Override final public long getSeed() { return -1; }
 
  /**
   * Picks uniformly among the current moves until a win, a move-limit draw or maxMovesInPlayout
   * moves. For example, a limit of 2 applies at most two moves, and a limit of 0 applies none.
   */
  @Override final public void evaluate() {
    int numActions = numActions();
    int stepCounter = 0;
    while (!isTerminal() && (maxMovesInPlayout < 0 ||
                             stepCounter++ < maxMovesInPlayout)) {
      int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
      applyNthAction(moveIndex);
      if (isTerminal())
        break;
      numActions = numActions();
    }
  }

  @Override final public boolean isTerminal() {
    if (winner != 0)
      return true;
    // Records -4 in winner, so later calls return true at once and mcScore treats the game as
    // having no winner.
    if (maxMoves > 0 && histCount >= maxMoves) {
      winner = -4; // draw by move limit
      return true;
    }
    return false;
  }

  /**
   * Draws (winner -4) and unfinished games score 0; otherwise the winner gets +1 and the other
   * player -1.
   */
  @Override final public int mcScore(int player) {
    if (winner <= 0)
      return 0;
    return (winner == player) ? 1 : -1;
  }

  @Override final public long hash() {
    return hash;
  }

  @Override final public long lastHashDelta() {
    return lastHashDelta;
  }

  @Override final public boolean supportsZobristHashing() {
    return true;
  }

  /**
   * Uses the action's own relativeHash unless it returns -1; otherwise it applies the move to a
   * copy and caches the XOR of the two hashes. A missing or too-short array is replaced, which
   * discards earlier entries, and a true delta of 0 is recomputed on each call.
   */
  @Override final public long relativeActionHash(int index) {
    long h = generateActions().get(index).relativeHash(this);
    if (h != -1) return h;
    if (actionHashes == null || index >= actionHashes.length)
      actionHashes = new long[numActions()];
    if (actionHashes[index] == 0) {
      Gess2 g = this.deepCopy();
      g.applyNthAction(index);
      actionHashes[index] = hash ^ g.hash();
    }
    return actionHashes[index];
  }

  @Override final public Object config() {
    return config;
  }

  @Override final public String getInitialStateDescription() {
    return "";
  }

  @Override final public double[] randomActionWeights() {
    throw new UnsupportedOperationException("No randomness here!");
  }

  @Override final public TurnType getTurnType() {
    return TurnType.CHOICE;
  }

  @Override final public String getTurnTypeDescription() {
    return TurnType.CHOICE.toString();
  }

  @Override final public boolean shouldResign(int player) {
    return false;
  }

  @Override final public void prepareForSearch() { }

  @Override final public Object query(String property) {
    switch (property) {
      case "OwnedPieceCounts": return getOwnedPieceCounts();
    }
    throw new UnsupportedOperationException();
  }

  @Override final public int historyCount() {
    return histCount;
  }

//----------------------------------------

  @Override final public List<ActionInstance> generateActions() {
    // A position with no moves leaves the list empty, so it is regenerated on every call.
    if (actions.size() > 0)
      return actions;

    // all holds every stone of both players and serves as the set of blockers.
    IBitBoard2D all = board[1].deepCopy();
    all.or(board[2]);
    // Flipping the cells on or next to enemy stones leaves the centres whose 3x3 footprint holds
    // no enemy stone, so a piece containing an enemy stone is never moved.
    IBitBoard2D safeToMove =
      board[mover^3].allAdjacentInclusive(CTXT);
    safeToMove.flip(CTXT);
      
    // For each direction, shifting the mover's stones by topology.opp(dirn) yields centres with
    // one of the mover's stones beside them on the dirn side. safeToMove and CENTRE then keep only
    // those pieces that are free of enemy stones and lie wholly on the board.
    for (int dirn = 0; dirn < 8; ++dirn) {
      IBitBoard2D candidates =
        board[mover].deepCopy();
      shift(candidates, topology.opp(dirn));
      candidates.and(safeToMove);
      candidates.and(CENTRE);

      for (int centreCell = candidates.nextSetBit(0);
           centreCell >= 0;
           centreCell = candidates.nextSetBit(centreCell+1)) {
        
        // An occupied centre allows unlimited distance, otherwise at most 3.
        int maxDistance = board[mover].get(centreCell) ? SIZE : 3;
        // Removing the source footprint from the blockers keeps the moving piece's own stones from
        // stopping its glide.
        IBitBoard2D clearStart = all.deepCopy();
        clearStart.andNot(FOOTPRINTS[centreCell]);
        int[] ray = topology.radials()[centreCell][dirn];
        // Each step adds a plain Glide until the destination footprint overlaps a blocker. That
        // step is added as a capture, flagged by whether it hits enemy or own stones, and the
        // direction ends there; for example, an empty centre whose second destination overlaps a
        // blocker yields one plain move and then one capture.
        for (int dist = 0; dist < maxDistance && dist < ray.length-1; ++dist) {
          int to = ray[dist];
          boolean isCapture = FOOTPRINTS[to].intersects(clearStart);
          if (isCapture) {
            actions.add(new Glide(centreCell, to, FOOTPRINTS[to].intersects(board[mover^3]),
              FOOTPRINTS[to].intersects(board[mover])));
            break;
          }
          else
            actions.add(new Glide(centreCell, to, false, false));
        }
      }
    }
    
    return actions;
  }

  /**
   * Maps direction indices to one-cell shifts, going clockwise from 0 for north-west to 7 for
   * west; any other value leaves the board unchanged.
   */
  private final static void shift(IBitBoard2D bboard, int dirn) {
    switch (dirn) {
    case 0: bboard.shiftNorthWest(CTXT); break;
    case 1: bboard.shiftNorth(CTXT); break;
    case 2: bboard.shiftNorthEast(CTXT); break;
    case 3: bboard.shiftEast(CTXT); break;
    case 4: bboard.shiftSouthEast(CTXT); break;
    case 5: bboard.shiftSouth(CTXT); break;
    case 6: bboard.shiftSouthWest(CTXT); break;
    case 7: bboard.shiftWest(CTXT); break;
    }
  }

  /**
   * Lifting the source stones first leaves source cells outside the destination empty. Wiping the
   * destination next means set never meets an occupied cell, and checkWin runs before
   * advancePlayer so that mover is still the player who moved.
   */
  final private void applyAction(ActionInstance rawAi) {
    Glide ai = (Glide)rawAi;
    int from = ai.getFrom(), to = ai.getTo();
    
    // Lift the mover's stones from the 3x3 footprint at the source,
    // remembering which positions were occupied (index 8 is the centre).
    boolean[] pieces = new boolean[9];
    pieces[8] = board[mover].get(from);
    clear(mover, from);
    for (int d = 0; d < 8; ++d) {
      // Adjacency entries below 0 are skipped, so those positions in pieces stay false.
      int cell = topology.adjacencies()[from][d];
      if (cell >= 0) {
        pieces[d] = board[mover].get(cell);
        clear(mover, cell);
      }
    }
      
    // Wipe the cells in the destination footprint, regardless of ownership.
    for (int who = 1; who <= 2; ++who) {
      clear(who, to);
      for (int cell : topology.neighbours()[to])
        clear(who, cell);
    }

    // Place the lifted stones; those landing on the outer edge are lost.
    if (pieces[8])
      set(to);
    // The stone in adjacency slot d of from goes to slot d of to, which keeps the piece's shape,
    // unless that target cell is on the edge.
    for (int d = 0; d < 8; ++d)
      if (pieces[d]) {
        int cell = topology.adjacencies()[to][d];
        if (CENTRE.get(cell))
          set(cell);
      }
    
    checkWin(ai.isEnemyCapture);
    advancePlayer();
  }

  /**
   * Always XORs the key, so it must only be called on a cell empty for the mover; applyAction
   * ensures this by wiping the destination footprint first.
   */
  final private void set(int to) {
    board[mover].set(to);
    hash ^= hashes[mover][to];
  }

  /**
   * Toggles the hash only when a stone is actually removed, so clearing an empty cell leaves the
   * hash unchanged.
   */
  final private void clear(int who, int to) {
    if (board[who].get(to)) {
      board[who].clear(to);
      hash ^= hashes[who][to];
    }
  }

  /**
   * Swaps 1 and 2, XORing the old player's key out and the new player's key in.
   */
  final private void advancePlayer() {
    hash ^= phashes[mover];
    mover ^= 3;
    hash ^= phashes[mover];
  }
  
  /** 
   * The mover loses if they have no king left; otherwise, after a
   * capture, the opponent loses if they have no king left.
   */
  final private void checkWin(boolean isCapture) {
    // The mover is checked first because its own move can break or capture its own ring. The
    // opponent is checked only when the move hit enemy stones, and only if the mover still has a
    // king.
    IBitBoard2D test1 = findKings(mover);
    if (test1.cardinality() == 0)
      winner = mover^3;
    if (winner == 0 && isCapture) {
      IBitBoard2D test2 = findKings(mover^3);
      if (test2.cardinality() == 0)
        winner = mover;
    }
  }

  /**
   * Returns the centres of rings: cells without a stone of who whose eight neighbours all hold
   * who's stones. The flip marks such cells, and each shift-and-AND carries the mark around the
   * neighbours, dropping it wherever one is missing, before the final shiftWest returns it to the
   * centre. For example, eight stones around an empty cell give one bit there, and removing any
   * one of them gives none.
   */
  final private IBitBoard2D findKings(int who) {
    IBitBoard2D test = board[who].deepCopy();
    test.flip(CTXT);

    test.shiftNorthWest(CTXT);
    test.and(board[who]);
    test.shiftSouthEast(CTXT); test.shiftSouthEast(CTXT);
    test.and(board[who]);
    test.shiftNorthWest(CTXT); test.shiftNorth(CTXT);
    test.and(board[who]);
    test.shiftSouth(CTXT); test.shiftSouth(CTXT);
    test.and(board[who]);
    test.shiftNorth(CTXT); test.shiftNorthEast(CTXT);
    test.and(board[who]);
    test.shiftSouthWest(CTXT); test.shiftSouthWest(CTXT);
    test.and(board[who]);
    test.shiftNorthEast(CTXT); test.shiftWest(CTXT);
    test.and(board[who]);
    test.shiftEast(CTXT); test.shiftEast(CTXT);
    test.and(board[who]);
    test.shiftWest(CTXT);
    return test;
  }

  /**
   * isTerminal never reports an end with winner 0, so that case throws. A negative winner indexes
   * STATE_DESCRIPTIONS; for example, -4 selects entry 4 for the move-limit draw.
   */
  @Override final public String stateDescription() {
    if (isTerminal()) {
      if (winner == 0)
        throw new UnsupportedOperationException
          ("Use negative winner to show draw");
      if (winner > 0) {
        String pname = getPlayerName(winner);
        return pname + " won";
      }
      return STATE_DESCRIPTIONS[-winner];
    }
    String pname = getOwnerName();
    return pname + " to move";
  }

//----------------------------------------

  @Override final public List<DrawableItem> drawables(Object resolver) {
    // Board decorations come first with cell -1, followed by one stone item for each occupied cell
    // of each player.
    List<DrawableItem> results = new ArrayList<>();
    for (String key : skin.displayKeys(null))
      results.add(new DrawableItem(-1, key));
    for (int who = 1; who <= 2; ++who)
      for (int cell = board[who].nextSetBit(0);
           cell >= 0;
           cell = board[who].nextSetBit(cell+1))
        results.add(new DrawableItem(cell, GoStoneSkin.key(who)));
    return results;
  }

//----------------------------------------

  @Override final public List<Skin> skins() {
    List<Skin> skins = new ArrayList<>();
    skins.add(skin);
    skins.add(new GoStoneSkin());
    return skins;
  }

  @Override final public Drawer getDrawer(int width, int height,
                                                EnumSet<DisplayFlag> flags) {
    return new GessDrawer(this, width, height, flags);
  }

//----------------------------------------

  @Override final public Controller getController(int width, int height) {
    return new GameController(this, width, height);
  }

  @Override final public Topology topology() {
    return topology;
  }

  /**
   * Index 0 is a zero placeholder so that counts are indexed by player number.
   */
  @Override final public int[] getOwnedPieceCounts() {
    return new int[] {0, board[1].cardinality(), board[2].cardinality()};
  }

  /**
   * Passes the turn without moving stones; the hash changes through advancePlayer, but
   * lastHashDelta keeps its previous value.
   */
  @Override final public void nullMove() {
    advancePlayer();
    ++histCount;
    resetActions();
  }

  @Override final public boolean isHeuristic() {
    return true;
  }

  @Override public boolean isStable() {
    return true;
  }

  /**
   * Starts from a random permutation, sorts it with insertionWeightSort using action priorities,
   * then drops trailing moves that hit only the mover's own stones. bottom stops at 0, so at least
   * one move remains; for example, five moves whose last two are own-only captures return three.
   */
  @Override final public int[] recommendedMoveOrder(int searchPlayer,
    int maxDepth, int currentDepth, int numVisits) {
    // Do a full randomization.
    int[] order = FastMaths.randomPermutation
      (ThreadLocalRandom.current(), numActions());
    int[] weights = new int[order.length];
    for (int i = 0; i < order.length; ++i)
      weights[i] = actions.get(i).priority();
    FastMaths.insertionWeightSort(weights, order);

    // Drop trailing moves that only capture the mover's own stones.
    int bottom;
    for (bottom = order.length-1; bottom > 0; --bottom) {
      Glide g = (Glide)actions.get(order[bottom]);
      if (!g.isFriendCapture || g.isEnemyCapture)
        break;
    }

    return Arrays.copyOf(order, bottom+1);
  }

  //--------------------------------------------------
  
  private int totalPieceWt = 10;
  private int extraKingWt = 100;
  private int attackWt = 30;
  private int groupWt = 1;
  private int sidePty = 0;

  /**
   * Scores each player separately as stone count times totalPieceWt, plus extraKingWt for holding
   * several rings, minus sidePty per stone in SIDES, plus groupWt per friendly neighbour of each
   * stone with no enemy neighbour. Attacks on a player's rings are credited to the opponent.
   */
  @Override public int[] calcHeuristics() {
    int[] scores = new int[NUM_PLAYERS+1];

    for (int who = 1; who <= NUM_PLAYERS; ++who) {
      scores[who] += board[who].cardinality()*totalPieceWt;
      
      if (attackWt != 0 || extraKingWt != 0) {
        IBitBoard2D test = findKings(who);
        // Adds a flat bonus rather than one per ring, so three rings earn the same as two.
        if (test.cardinality() > 1)
          scores[who] += extraKingWt;
        
        if (attackWt > 0) {
          for (int cell = test.nextSetBit(0); cell >= 0;
               cell = test.nextSetBit(cell+1)) {
            // Walks each radial outward from a ring centre, counting one attack if a footprint
            // overlaps enemy stones before any overlaps own stones. For example, two such rays add
            // 60 to the opponent at the default attackWt of 30.
            for (int[] ray : topology.radials()[cell]) {
              int attacks = 0;
              for (int dist = 1; dist < ray.length; ++dist) {
                if (FOOTPRINTS[ray[dist]].intersects(board[who^3])) {
                  ++attacks;
                  break;
                } else if (FOOTPRINTS[ray[dist]].intersects(board[who]))
                  break;
              }
              scores[who^3] += attacks*attackWt;
            }
          }
        }
      }
      
      if (sidePty > 0) {
        IBitBoard2D test = SIDES.deepCopy();
        test.and(board[who]);
        scores[who] -= sidePty*test.cardinality();
      }
      
      // For example, two adjacent stones with no enemy neighbours each see one friend, adding
      // 2*groupWt in all, while a stone touching any enemy stone adds nothing.
      for (int cell = board[who].nextSetBit(0);
           cell >= 0; cell = board[who].nextSetBit(cell+1)) {
        int fcount = 0, ecount = 0;
        for (int ncell : topology.neighbours()[cell]) {
          if (board[who].get(ncell)) ++fcount;
          if (board[who^3].get(ncell)) ++ecount;
        }
        if (ecount == 0)
          scores[who] += fcount*groupWt;
      }
    }
    
    return scores;
  }

  @Override public boolean isFogOfWar() {
    return false;
  }
}
