/*
 * Plays English draughts on long bitboards indexed by a packed numbering of the playable squares.
 * init builds the promotion rows and the legal-square mask. generateActions shifts whole bitboards
 * to find compulsory jumps, or steps when none exist. applyAction moves the bits, crowns pieces
 * and keeps the same mover while further captures remain, and advancePlayer decides wins,
 * move-limit endings and stale-move draws.
 */
package game.Draughts.english;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

public class DraughtsGameBitboard extends BaseGame {
  /** Bitboards: [0] kings, [1] and [2] each player's pieces */
  long[] board;
  /**
   * promotions[p] marks the row where player p's men are crowned: the last row for player 1, row 0
   * for player 2.
   */
  long[] promotions;
  /**
   * Landing bit of a jump that can capture again, or -1; while it is set, only jumps from that bit
   * are generated.
   */
  int lastMove;
  /**
   * Mask of every bit that maps to a playable square; any other bit is padding and never holds a
   * piece.
   */
  long legal;
  /**
   * Half-moves since the last capture or man step; once it passes 20 the game is drawn.
   */
  int counter;

  /**
   * Player 1 moves toward higher bits and player 2 toward lower ones.
   */
  static final int[] SHIFT_MULTIPLIER = new int[3];
  static {
    SHIFT_MULTIPLIER[1] = +1;
    SHIFT_MULTIPLIER[2] = -1;
  }

  public DraughtsGameBitboard() { }

  public void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
    board = new long[numPlayers + 1];
    promotions = new long[numPlayers+1];
    processMglStartSection(json);
    int rows = topology.dimensions()[1];
    int cols = topology.dimensions()[0];
    // With cols+1 bits per pair of rows, an 8 by 8 board needs 8*9/2 = 36 bits; past 64, the 1L
    // shifts would no longer give distinct bits.
    int bitsRequired = rows*(cols+1)/2;
    if (bitsRequired > 64)
      throw new UnsupportedOperationException("Board size "+cols+"x"+rows
                                              +" requires more than 64 bits ("+bitsRequired+"bits)");
    for (int c=0; c<cols; c++) {
      if ((c & 1) == 0) {
        int cell = physicalToLogical(topology.calcCellId(c, 0));
        long flag = (1L << (long)cell);
        promotions[2] |= flag;
      }
      // Row rows-1 holds playable squares in columns sharing its parity; subtraction binds before
      // &.
      if ((c&1) == (rows-1&1)) {
        int cell  = physicalToLogical(topology.calcCellId(c, rows-1));
        long flag = (1L << (long)cell);
        promotions[1] |= flag;
      }
    }
    for (int cell=0; cell<topology.cellCount(); cell++) {
      int lcell = physicalToLogical(cell);
      if (lcell<0) continue;
      long flag = (1L << (long)lcell);
      legal |= flag;
    }
    counter = 0;
    lastMove = -1;
  }
  public void setPiecesForOwner(int owner, String... posns) {
    for (String cellName : posns) {
      int cellId = topology.descriptionToCell(cellName).cellId;
      int lcell = physicalToLogical(cellId);
      board[owner] |= (1L << (long)lcell);
    }
  }

  int physicalToLogical(int boardCell) {
    int[] coords = topology.getCell(boardCell).gridPos;
    int r = coords[1], c = coords[0];
    // Squares whose column and row parity differ are not playable and map to -1.
    if ((c&1) != (r&1)) return -1;
    /** N.B. Integer arithmetic halves on 0,2,4 etc, so add 1 */
    int padding = (r+1)/2;
    // If cell ids run row by row, an 8-column board packs row 0 into bits 0-3, row 1 into 5-8 and
    // row 2 into 9-12. That leaves one padding bit per row pair, so a diagonal shift off an edge
    // lands on an illegal bit instead of wrapping.
    return (boardCell/2) + padding;
  }

  int logicalToPhysical(int logicalCell) {
    int cols = topology.dimensions()[0];
    // This inverts physicalToLogical: the position within a cols+1 bit row pair picks the even row
    // for the first cols/2 bits and the odd row after the padding bit. With 8 columns, bit 10 is
    // pair 1, position 1, giving column 2 of row 2.
    int rowPair = logicalCell/(cols+1);
    int rowPairPos = logicalCell % (cols+1);
    int row = 0;
    int col = 0;
    if (rowPairPos < (cols/2)) {
      row = rowPair*2;
      col = 2*rowPairPos;
    } else {
      row = rowPair*2+1;
      col = 2*(rowPairPos - (cols/2) - 1)+1;
    }
    return topology.calcCellId(col, row);
  }

  @SuppressWarnings("unchecked")
  public DraughtsGameBitboard(DraughtsGameBitboard target) {
    super(target);
    board = Arrays.copyOf(target.board, target.board.length);
    // The promotion masks are shared with the source rather than copied; only init writes them.
    promotions = target.promotions;
    lastMove = target.lastMove;
    legal = target.legal;
    counter = target.counter;
  }

  @Override
  public boolean isTerminal() {
    if (winner != 0) return true;
    generateActions();
    // A side with no move left loses.
    if (actions.size() == 0) winner = mover^3;
    return super.isTerminal();
  }

  public List<ActionInstance> generateActions() {
    if (actions.size() > 0) return actions;
    if (lastMove>=0) {
      // During a multi-jump only the piece that just landed may move, and only by jumping.
      addJumps(1L << (long) lastMove);
    } else {
      addJumps(board[mover]);
      // Captures are compulsory, so steps are tried only when no jump exists.
      if (actions.size() == 0) addSteps(board[mover]);
    }
    return actions;
  }

  private void addSteps(long friends) {
    int cols = topology.dimensions()[0];
    /** Diagonal shifts in the bitboard layout, signed by mover direction */
    int shift = ((cols+1)>>1);
    // With 8 columns the diagonal shifts are 4 and 5 bits; men use the forward pair, and kings
    // also use the reversed pair.
    int L = shift*SHIFT_MULTIPLIER[mover];
    int R = (shift+1)*SHIFT_MULTIPLIER[mover];
    long kings = board[0];
    addSteps(friends, L, -L);
    addSteps(friends, R, -R);
    addSteps(kings&friends, -L, L);
    addSteps(kings&friends, -R, R);
  }

  private void addJumps(long friends) {
    int cols = topology.dimensions()[0];
    /** Diagonal shifts in the bitboard layout, signed by mover direction */
    int shift = ((cols+1)>>1);
    int L = shift*SHIFT_MULTIPLIER[mover];
    int R = (shift+1)*SHIFT_MULTIPLIER[mover];
    long kings = board[0];
    addJumps(friends, L, -L);
    addJumps(friends, R, -R);
    addJumps(kings&friends, -L, L);
    addJumps(kings&friends, -R, R);
  }

  final static long SHIFT(long value, long shift) {
    if (shift >= 0) return value << (int) shift;
    else return value >>> (int) -shift;
  }
  private void addSteps(long friends, int shift, int rshift) {
    long occupied = (board[1]|board[2]);
    long empty = legal & ~occupied;
    // Shifting the empties back by the move's shift lines each target square up with its source,
    // so friends & nextEmpty marks the pieces that can step.
    long nextEmpty = SHIFT(empty, rshift);
    long steps = friends & nextEmpty;
    generateSteps(steps, shift);
  }
  private void addJumps(long friends, int shift, int rshift) {
    long occupied = (board[1]|board[2]);
    long empty = legal & ~occupied;
    long enemies = board[mover^3];
    long nextEnemy = SHIFT(enemies, rshift);
    long jumps = friends & nextEnemy;
    // A jump needs an enemy one shift away and an empty square two shifts away, so the empties are
    // shifted back twice.
    long emptyNeighbours = legal & SHIFT(empty, rshift);
    emptyNeighbours = SHIFT(emptyNeighbours, rshift);
    jumps &= emptyNeighbours;
    generateJumps(jumps, shift);
  }

  private boolean generateJumps(long moves, int shift) {
    if (moves == 0) return false;
    BitSet bs = BitSet.valueOf(new long[] { moves });
    for (int i=bs.nextSetBit(0);
         i >= 0;
         i=bs.nextSetBit(i+1)) {
      actions.add(new JumpAction(i, shift));
      if (i == Integer.MAX_VALUE) break;
    }
    return true;
  }

  private boolean generateSteps(long moves, int shift) {
    if (moves == 0) return false;
    BitSet bs = BitSet.valueOf(new long[] { moves });
    for (int i=bs.nextSetBit(0);
         i >= 0;
         i=bs.nextSetBit(i+1)) {
      actions.add(new StepAction(i, shift));
      if (i == Integer.MAX_VALUE) break;
    }
    return true;
  }

  @Override
  public void applyAction(ActionInstance ai) {
    {
      lastMove = -1;
      if (ai.isPass()) {
        advancePlayer();
        return;
      }
      int shift = ((DraughtsAbstractAction)ai).step();
      int start = ((DraughtsAbstractAction)ai).cell();
      boolean isJump = ai instanceof JumpAction;
      long startFlag = (1L << (long) start);
      // King status is taken before the start bit is cleared, so a moving king stays a king.
      long kingState = (board[0] & startFlag);
      board[mover] &= ~startFlag;
      board[0] &= ~startFlag;
      int step = start+shift;
      long stepFlag = (1L << (long) step);
      if (isJump) {
        // The captured piece loses both its colour bit and any king bit.
        board[mover^3] &= ~stepFlag;
        board[0] &= ~stepFlag;
        int land = step+shift;
        long landFlag = (1L << (long) land);
        board[mover] |= landFlag;
        // A piece is crowned on reaching its promotion row, and a king keeps its crown.
        if ((landFlag & promotions[mover]) != 0 || kingState != 0) {
          board[0] |= landFlag;
        }
        counter = 0;
        // Further captures are tested from the landing square with the pre-move king status,
        // against the enemies left after this capture. If any exist, the mover keeps the turn and
        // lastMove restricts the next move.
        boolean canCapture = canCapture(landFlag, board[mover^3], kingState);
        if (canCapture) {
          lastMove = land;
        } else {
          advancePlayer();
        }
      } else {
        board[mover] |= stepFlag;
        if ((stepFlag & promotions[mover]) != 0 || kingState != 0) {
          board[0] |= stepFlag;
        }
        // Only capture-free king steps leave the counter to build toward the draw.
        if (kingState == 0) counter = 0;
        advancePlayer();
      }
    }
  }
  @Override
  public void advancePlayer() {
    // mover ^ 3 swaps 1 and 2.
    mover ^= 3;
    counter++;
    // Results are checked in order: a side with no pieces loses, then the move limit gives -4,
    // then more than 20 stale half-moves gives a draw (-1).
    if (board[1] == 0) {
      winner = 2;
    } else if (board[2] == 0) {
      winner = 1;
    } else if (maxMoves >= 0 && histCount >= maxMoves) {
      winner = -4;
    } else if (counter > 20) {
      winner = -1;
    }
  }
  @Override
  public void nullMove() {
    // Passes the turn like a move and clears the cached actions, so they are regenerated for the
    // new mover.
    advancePlayer();
    histCount++;
    actions.clear();
    actionHashes = null;
  }

  private boolean canCapture(long landFlag, long enemies, long kingState) {
    int L = (((topology.dimensions()[0]+1)>>1));
    int R = (L+1);
    int[] KING_S = new int[] { L, -L, R, -R };
    int[] WHITE_S = new int[] { -L, -R };
    int[] BLACK_S = new int[] { L, R };
    // These shifts move the enemy set, so they are the negation of the move direction: -L and -R
    // find enemies ahead of player 1, whose men move toward higher bits.
    int[] SHIFTS = kingState != 0? KING_S : mover==1? WHITE_S : BLACK_S;
    long occupied = (board[1]|board[2]);
    long empty = legal & ~occupied;
    for (int shift: SHIFTS) {
      long nextEnemy = SHIFT(enemies, shift);
      long jumps = landFlag & nextEnemy;
      long emptyNeighbours = legal & SHIFT(empty, shift);
      emptyNeighbours = SHIFT(emptyNeighbours, shift);
      jumps &= emptyNeighbours;
      if (jumps != 0) return true;
    }
    return false;
  }

  public DraughtsGameBitboard deepCopy() {
    return new DraughtsGameBitboard(this);
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new DraughtsManSkin());
    return skins;
  }
  public String stateDescription() {
    if (isTerminal()) return super.stateDescription();
    return super.stateDescription()+"\nStale move counter:"+counter;
  }
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    for (int cell : topology.liveCells()) {
      int[] coords = topology.getCell(cell).gridPos;
      // Only squares whose coordinate parities match can hold a piece.
      if ((coords[0]&1) != (coords[1]&1)) continue;
      int cellId = physicalToLogical(cell);
      long flag = (1L << (long) cellId);
      boolean isKing = (0 != (board[0] & flag));
      if ((flag & board[1]) != 0) {
        results.add(new DrawableItem(cell,
                                     DraughtsManSkin.key(1, isKing)));
      } else
      if ((flag & board[2]) != 0) {
        results.add(new DrawableItem(cell,
                                     DraughtsManSkin.key(2, isKing)));
      }
    }
    return results;
  }
  public int[] getOwnedPieceCounts() {
    int[] count = new int[numPlayers+1];
    for (int cell : topology.liveCells()) {
      int[] coords = topology.getCell(cell).gridPos;
      if ((coords[0]&1) != (coords[1]&1)) continue;
      int cellId = physicalToLogical(cell);
      long flag = (1L << (long) cellId);
      if ((flag & board[1]) != 0) count[1]++;
      if ((flag & board[2]) != 0) count[2]++;
    }
    return count;
  }

  public long hash() {
    // Debug hashing keys a pending jump by its exact cell and adds the stale counter; the normal
    // hash only marks that a jump is pending.
    if (debug) {
      // Each bitboard hashes from its own block of rows in hashes, starting at 0, 8 and 16, and
      // row 24 serves lastMove.
      return (HashGenerator.bitboardHash(hashes, board[1], 0)
              ^ HashGenerator.bitboardHash(hashes, board[2], 8)
              ^ HashGenerator.bitboardHash(hashes, board[0], 16)
              ^ phashes[mover]
              ^ (lastMove != -1? hashes[24][lastMove]: 0)
              ^ chashes[counter]);
    }
    return (HashGenerator.bitboardHash(hashes, board[1], 0)
            ^ HashGenerator.bitboardHash(hashes, board[2], 8)
            ^ HashGenerator.bitboardHash(hashes, board[0], 16)
            ^ phashes[mover]
            ^ (lastMove != -1? phashes[0]: 0));
  }
  public void initHashes() {
    // 25 rows cover the three bitboard blocks plus the lastMove row.
    initHashes(25, 256, numPlayers + 1);
  }
  public void initHashes(int pieceDim, int boardDim, int playerDim) {
    Random r = HashGenerator.classRng(getClass());
    this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
    this.phashes = HashGenerator.hashArray1D(r, playerDim);
    // chashes holds 30 entries, indexed by counter in debug hashes.
    this.chashes = HashGenerator.hashArray1D(r, 30);
  }
}
