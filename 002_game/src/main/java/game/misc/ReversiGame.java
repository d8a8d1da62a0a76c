/*
 * Plays Reversi on an 8x8 board held as two 64-bit bitboards, white in wbits and black in bbits,
 * where cell id is row*8+col, so A1 is bit 0 and H8 is bit 63. generateActions runs every
 * Directions scan over the bitboards, stores each direction's legal targets in ldirs, and turns
 * their union into one placement per cell, or a forced pass when there are none. applyAction uses
 * those same ldirs entries to choose which directions to flip, so moves must be generated from the
 * current position before one is applied. Player 1 is white and moves first; player 2 is black.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

public class ReversiGame extends BaseGame
{
  private static final long A1 =          1L;          private static final long B1 =          2L;          private static final long C1 =          4L;          private static final long D1 =          8L;          private static final long E1 =         16L;          private static final long F1 =         32L;          private static final long G1 =         64L;          private static final long H1 =        128L;
  private static final long A2 =        256L;                                                                                                                                        private static final long H2 =      32768L;
  private static final long A3 =      65536L;                                                                                                                                        private static final long H3 =    8388608L;
  private static final long A4 =   16777216L;                                     private static final long D4 =  134217728L;          private static final long E4 =  268435456L;                                     private static final long H4 = 2147483648L;
  private static final long A5 =  4294967296L;                                     private static final long D5 = 34359738368L;          private static final long E5 = 68719476736L;                                     private static final long H5 = 549755813888L;
  private static final long A6 = 1099511627776L;                                                                                                                               private static final long H6 = 140737488355328L;
  private static final long A7 = 281474976710656L;                                                                                                                             private static final long H7 = 36028797018963968L;
  private static final long A8 = 72057594037927936L;   private static final long B8 = 144115188075855872L;   private static final long C8 = 288230376151711744L;   private static final long D8 = 576460752303423488L;   private static final long E8 = 1152921504606846976L;   private static final long F8 = 2305843009213693952L;   private static final long G8 = 4611686018427387904L;   private static final long H8 = -9223372036854775808L;
  /**
   * TOP is row 8, BOTTOM row 1, LEFT column A and RIGHT column H; TOP and RIGHT are negative
   * because they include bit 63 (H8).
   */
  private static final long TOP =  -72057594037927936L;
  private static final long BOTTOM =            255L;
  private static final long LEFT =    72340172838076673L;
  private static final long RIGHT =   -9187201950435737472L;
  /**
   * Positive shifts move towards H8, so SUP + SRIGHT = 9 takes A1 (bit 0) to B2 (bit 9).
   */
  private static final int SUP = 8;   // bit shift for one step in each direction
  private static final int SDOWN = -8;
  private static final int SLEFT = -1;
  private static final int SRIGHT = 1;
  private static final int ROWS = 8;
  private static final int COLS = 8;
  /**
   * Each constant pairs a signed step with edgeMask, the cells that can step that way, and
   * oppMask, the cells that can step the opposite way. index equals declaration order and picks
   * the constant's slot in ldirs. A negative step is kept as absShift with shiftUp false, so it
   * uses an unsigned right shift.
   */
  enum Directions
  {
    // masks keep only the cells that can take a step without leaving the board
    NW(0, ~(LEFT  | TOP),    ~(RIGHT | BOTTOM), SUP + SLEFT),
    N (1,         ~TOP,                ~BOTTOM, SUP),
    NE(2, ~(RIGHT | TOP),     ~(LEFT | BOTTOM), SUP + SRIGHT),
    E (3, ~RIGHT,                     ~LEFT,  SRIGHT),
    SE(4, ~(RIGHT | BOTTOM),   ~(LEFT | TOP),    SDOWN + SRIGHT),
    S (5,        ~BOTTOM,                ~TOP, SDOWN),
    SW(6,  ~(LEFT | BOTTOM),   ~(RIGHT | TOP),   SDOWN + SLEFT),
    W (7,  ~LEFT,                     ~RIGHT, SLEFT);
    
    
    public final int index;
    public final int absShift;
    public final boolean shiftUp;
    public final long edgeMask;
    public final long oppMask;
    
    Directions(int index, long edgeMask, long oppMask, int shift)
    {
      this.index = index;
      this.edgeMask = edgeMask;
      this.oppMask = oppMask;
      this.absShift = shift > 0 ? shift : -shift;
      this.shiftUp = shift > 0;
    }
    
    /**
     * Starts from the friends that can step, keeps the neighbours that are enemies, and pushes
     * that frontier through consecutive enemies; an empty cell reached just after one or more
     * enemies is a target. Masking with edgeMask before every shift stops a run wrapping from
     * column H into column A. Example, white to move at the diagonal start: for E, D5 steps to E5
     * (black), then E5 steps to F5, which is empty, so F5 is legal.
     */
    private long legal1Dpos(long friends, long enemies, long empty)
    {
      long legal = 0, tmp;
      long potentialMoves = ((friends & edgeMask) << absShift) & enemies;
      while (potentialMoves != 0)
      {
        tmp = (potentialMoves & edgeMask) << absShift;
        legal |= tmp & empty;
        potentialMoves = tmp & enemies;
      }
      return legal;
    }
    /**
     * Uses >>> rather than >> so a set bit 63 is not copied into the high bits as a sign.
     */
    private long legal1Dneg(long friends, long enemies, long empty)
    {
      long legal = 0, tmp;
      long potentialMoves = ((friends & edgeMask) >>> absShift) & enemies;
      while (potentialMoves != 0)
      {
        tmp = (potentialMoves & edgeMask) >>> absShift;
        legal |= tmp & empty;
        potentialMoves = tmp & enemies;
      }
      return legal;
    }
    
    /**
     * Returns targets for this direction only; friends, enemies and empty are expected to be
     * disjoint.
     */
    public long legal(long friends, long enemies, long empty)
    {
      return shiftUp ? legal1Dpos(friends, enemies, empty) : legal1Dneg(friends, enemies, empty);
    }
    
    /**
     * Walks away from the placed cell, turning each black cell white until the black run ends. It
     * does not look for the closing white stone, because a set ldirs bit for this direction
     * already proves the run ends at one. bbits is left stale here and rebuilt by applyAction.
     */
    private void flipPosW(ReversiGame game, long cellFlag)
    {
      long potentialMoves = ((cellFlag & oppMask) << absShift) & game.bbits;
      while (potentialMoves != 0)
      {
        // turn on white
        game.wbits |= potentialMoves;
        potentialMoves = ((potentialMoves & oppMask) << absShift) & game.bbits;
      }
    }
    /**
     * Clears white bits instead; reading game.wbits after each clear is still correct, because
     * only cells already walked over have been cleared.
     */
    private void flipPosB(ReversiGame game, long cellFlag)
    {
      long potentialMoves = ((cellFlag & oppMask) << absShift) & game.wbits;
      while (potentialMoves != 0)
      {
        // turn off white
        game.wbits &= ~potentialMoves;
        potentialMoves = ((potentialMoves & oppMask) << absShift) & game.wbits;
      }
    }
    
    /**
     * Right-shift counterpart of flipPosW, for walking back along an up-step direction.
     */
    private void flipNegW(ReversiGame game, long cellFlag)
    {
      long potentialMoves = ((cellFlag & oppMask) >>> absShift) & game.bbits;
      while (potentialMoves != 0)
      {
        // turn on white
        game.wbits |= potentialMoves;
        potentialMoves = ((potentialMoves & oppMask) >>> absShift) & game.bbits;
      }
    }
    /**
     * Right-shift counterpart of flipPosB.
     */
    private void flipNegB(ReversiGame game, long cellFlag)
    {
      long potentialMoves = ((cellFlag & oppMask) >>> absShift) & game.wbits;
      while (potentialMoves != 0)
      {
        // turn off white
        game.wbits &= ~potentialMoves;
        potentialMoves = ((potentialMoves & oppMask) >>> absShift) & game.wbits;
      }
    }
    
    /**
     * Targets were found by stepping from friends towards the target, so flips walk back the other
     * way. Up-step directions use the right-shift walkers and down-step directions use the
     * left-shift walkers, both masked with oppMask.
     */
    void flipW(ReversiGame game, long cellFlag)
    {
      if (shiftUp)
        flipNegW(game, cellFlag);
      else
        flipPosW(game, cellFlag);
    }
    void flipB(ReversiGame game, long cellFlag)
    {
      if (shiftUp)
        flipNegB(game, cellFlag);
      else
        flipPosB(game, cellFlag);
    }
    /**
     * Mover 1 (white) gains white bits and mover 2 loses them; either way only wbits changes.
     */
    public void flip(ReversiGame game, long cellFlag)
    {
      if (game.mover() == 1)
        flipW(game, cellFlag);
      else
        flipB(game, cellFlag);
    }
  }
  /**
   * Placement move built by generateActions; it only passes the cell id to Add.
   */
  private static final class RAdd extends Add
  {
    public RAdd(int cell)
    {
      super(cell);
    }
  }
  /**
   * flagForCell[i] is 1L << i; for example, cell 27 (row 3, column 3, D4) maps to 134217728, the
   * same value as D4.
   */
  private static final long[] flagForCell = new long[64];
  static
  {
    // 0th of cell is A1
    int row, col, cellid;
    for (row=0;row< 8;row++)
    {
      for (col=0;col< 8;col++)
      {
        cellid = row*8 + col;
        flagForCell[cellid] = 1L << cellid;
      }
    }
  }
  /**
   * wbits and bbits never share a set bit; a set bit is a stone on that cell.
   */
  long wbits;
  long bbits;
  /**
   * ldirs[d.index] holds d's targets for the side to move, as of the last time generateActions
   * built a list.
   */
  long[] ldirs = new long[Directions.values().length];
  public ReversiGame()
  {
  }
  public void init(Object resolver, Object json) throws FactoryException
  {
    super.init(resolver, json);
    // Any start value other than "Orthogonal", including the "Diagonal" default, gives the crossed
    // centre; "Orthogonal" puts both white stones on row 4 and both black stones on row 5.
    String start = JSONUtilities.findString(json, "start", "Diagonal");
    if (start.equals(ORTHOGONAL))
    {
      wbits = D4 | E4;
      bbits = D5 | E5;
    }
    else
    {
      wbits = E4 | D5;
      bbits = D4 | E5;
    }
    mover = 1;
  }
  /**
   * Copies the bitboards and ldirs but empties the cached action list and actionHashes, so the
   * copy's next generateActions call rebuilds both the list and ldirs.
   */
  public ReversiGame(ReversiGame target)
  {
    super(target);
    this.wbits = target.wbits;
    this.bbits = target.bbits;
    System.arraycopy(target.ldirs, 0, ldirs, 0, target.ldirs.length);
    this.actions.clear();
    actionHashes = null;
  }
  public Map<String, Object> mglDefaults()
  {
    return super.mglDefaults();
  }
  int mover()
  {
    return mover;
  }
  /**
   * Returns 1 for white, 2 for black and 0 for empty, testing white first.
   */
  public int getCellAt(int cellId)
  {
    long flag = flagForCell[cellId];
    if ((wbits & flag) != 0)
      return 1;
    if ((bbits & flag) != 0)
      return 2;
    return 0;
  }
  public boolean isTerminal()
  {
    // if both players have passed or the board is filled, we're done
    if (consecutivePasses > 1 || ~(wbits | bbits) == 0)
      return true;
    return false;
  }
  /**
   * Works out the winner from disc counts the first time it is needed and caches it in winner,
   * using -1 for a tie. It then returns +1 to the winner, -1 to the loser, and 0 for a draw or an
   * unfinished game. Example: 33 white to 31 black sets winner to 1, so mcScore(1) is 1 and
   * mcScore(2) is -1.
   */
  public int mcScore(int player)
  {
    if (!isTerminal())
      return 0;  // not over!!!
    
    if (winner == 0)
    {
      int countW = BitTwiddling.countBits(wbits);
      int countB = BitTwiddling.countBits(bbits);
      if (countW > countB)
        winner = 1;
      else if (countB > countW)
        winner = 2;
      else
        winner = -1;
    }
    if (winner < 0)
      return 0;  // draw
    return (player == winner) ? 1 : -1;
  }

  public String stateDescription()
  {
    int countW = BitTwiddling.countBits(wbits);
    int countB = BitTwiddling.countBits(bbits);
    
    // The finished form lists white first, for example "33 vs 31 White won"; the in-play form
    // lists the mover's count first, for example "Black (31-33) to move".
    if (isTerminal())
    {
      StringBuilder sb = new StringBuilder();
      sb.append(countW).append(" vs ").append(countB);
      if (countB == countW)
        sb.append(" draw");
      else if (countB > countW)
        sb.append(" Black won");
      else
        sb.append(" White won");
      return sb.toString();
    }
    
    if (mover == 1)
      return new StringBuilder("White (").append(countW).append("-").append(countB).append(") to move").toString();
    else
      return new StringBuilder("Black (").append(countB).append("-").append(countW).append(") to move").toString();
  }
  public List<ActionInstance> generateActions()
  {
    // The cached list is returned as long as it is non-empty, and ldirs is refreshed only when the
    // list is rebuilt, so the two always describe the same position.
    if (actions.size() > 0)
      return actions;
    long friends, enemies, combined, empty, legal;
    friends = (mover == 1) ? wbits : bbits;
    enemies = (mover == 1) ? bbits : wbits;
    combined = wbits | bbits;
    empty = ~combined;
    legal = 0;
    for (Directions d : Directions.values())
    {
      // A cell legal in several directions appears once in the move list, but its bit is set in
      // each matching ldirs slot, so applyAction flips along every one.
      ldirs[d.index] = d.legal(friends, enemies, empty);
      legal |= ldirs[d.index];
    }
    ActionInstance ai;
    // Moves are added in ascending cell order, from A1 to H8.
    for (int i=0;i<64;i++)
    {
      if ((legal & flagForCell[i]) != 0)
      {
        ai = new RAdd(i);
        actions.add(ai);
      }
    }
    if (actions.size() == 0)
      actions.add(new ForcedPass());
    return actions;
  }
  /**
   * A placement resets consecutivePasses and a pass increments it. The flip walkers change only
   * wbits, so bbits is rebuilt as combined ^ wbits. combined was taken before any flip and before
   * the new stone was added, so the result is every occupied cell that is not white. Example:
   * white plays F5 at the diagonal start, E flips E5 to white, E5 drops out of bbits, and F5 is
   * then set in wbits.
   */
  public void applyAction(ActionInstance rawAi)
  {
    if (!rawAi.isPass())
    {
      consecutivePasses = 0;
      
      Add add = (Add)rawAi;
      int cell = add.cell();
      long cellFlag = flagForCell[cell];
      long combined = wbits | bbits;
      for (Directions d : Directions.values())
        if ((cellFlag & ldirs[d.index]) != 0)
          d.flip(this, cellFlag);
      bbits = combined ^ wbits;
      
      // finally, make the move
      if (mover == 1)
        wbits |= cellFlag;
      else
        bbits |= cellFlag;
    }
    else
      consecutivePasses++;
    // 3 ^ mover swaps 1 and 2.
    mover = 3 ^ mover;
  }
  public int numActions()
  {
    // Builds the list first if it is empty, so counting also refreshes ldirs.
    generateActions();
    return actions.size();
  }
  public ReversiGame deepCopy()
  {
    return new ReversiGame(this);
  }

  public List<Skin> skins()
  {
      List<Skin> skins = super.skins();
      skins.add(new GoStoneSkin());
      return skins;
  }
    
  public List<DrawableItem> drawables(Object resolver)
  {
    List<DrawableItem> results = super.drawables(resolver);
    int owner;
    
    for (int cell : topology.liveCells())
    {
      owner = getCellAt(cell);
      if (owner == 0)
        continue;
      
      // The key is the skin's simple class name, "#", and the owner, for example "GoStoneSkin#2"
      // for a black stone.
      results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
    }
    return results;
  }
  
  public int[] getOwnedPieceCounts()
  {
      // Indexed by player number; slot 0 stays zero because empty cells are skipped.
      int[] count = new int[numPlayers+1];
      
      for (int cell : topology.liveCells())
      {
        int owner = getCellAt(cell);
        if (owner == 0)
          continue;
        count[owner]++;
      }
      return count;
  }
  public long hash()
  {
    // XORs hashes of the white and black bitboards, taken with different third arguments, with the
    // mover's entry in phashes.
    return HashGenerator.bitboardHash(hashes, wbits, 0) ^ HashGenerator.bitboardHash(hashes, bbits, 8) ^ phashes[mover];
  }
  public void initHashes()
  {
    initHashes(16, 256, numPlayers+1);
  }
  private static final String ORTHOGONAL = "Orthogonal";
  private static final String DIAGONAL = "Diagonal";
  /**
   * Hands the turn over without placing a stone, leaving consecutivePasses unchanged. It clears
   * the cached actions so the next generateActions call recomputes ldirs for the new mover.
   */
  @Override
  public void nullMove()
  {
      mover ^= 3;
      histCount++;
      actions.clear();
      actionHashes = null;
  }

}
