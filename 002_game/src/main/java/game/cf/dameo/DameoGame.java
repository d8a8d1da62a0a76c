/*
 * Generates and applies moves for Dameo on an 8x8 board. Each player's pieces are one 64-bit mask
 * in pieces (slots 1 and 2, with p ^ 3 giving the opponent), and the kings of both sides share one
 * mask. generateActions fills the inherited action list with captures first, keeping only those of
 * the greatest length found, and falls back to king slides and man steps, then to a forced pass.
 * applyAction keeps the masks and the incremental hash in step through add and remove, promotes on
 * the far row, decides wins and the one-king-each draw, and passes the turn.
 */
package game.cf.dameo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

public class DameoGame extends BaseGame
{
  /**
   * Length of the scratch capture and landing arrays, so one jump sequence can record up to this
   * many captures.
   */
  private static final int PIECES_PER_SIDE = 18;
  // step directions for each player's men, indexed by player
  private static final int[][] STEP_DIRNS = new int[][] {
    /*-               */ {         },
    /*player 1        */ { 0, 1, 2 },
    /*player 2        */ { 4, 5, 6 },
  };
  // promotion rows, indexed by player
  private static final long[] GOALS = new long[] { 0x0, 0xFF00_0000_0000_0000L, 0x0000_0000_0000_00FFL };
  /**
   * Radial directions scanned for captures by both men and kings, while king slides use every
   * radial.
   */
  private static final int[] JUMP_DIRNS = new int[] { 1,3,5,7 };

  /**
   * Bit n is set when cell n holds that player's piece; slot 0 is unused so a player number
   * indexes it directly.
   */
  private long[] pieces;
  /**
   * Kings of both sides: owner comes from pieces, rank from this mask.
   */
  private long kings;
  /**
   * Reset to 1 by generateActions and raised by addLongestOnly as longer sequences turn up.
   */
  private int longest; // length of longest jump -- only allow this many!!

  @Override public DameoGame deepCopy() { return new DameoGame(this); }

  public DameoGame() { /* nothing to do here */ }
  public DameoGame(DameoGame that)
  {
    super(that);
    this.kings = that.kings;
    // pieces is cloned so moves on the copy leave the original's masks alone; longest is not
    // copied because generateActions resets it.
    this.pieces = that.pieces.clone();
  }

  @Override
  public void init(Object resolver, Object jsonObj) throws FactoryException
  {
    super.init(resolver, jsonObj);

    // Each cell must map to one bit of a long, which fixes the board at 64 cells.
    if (topology.dimensions()[0] != 8 || topology.dimensions()[1] != 8)
      throw new UnsupportedOperationException("This game is highly optimised, and requires a fixed board size");

    this.pieces = new long[3];
    this.kings = 0L;
    processMglStartSection(jsonObj);
  }

  @Override
  public void setPiecesForOwner(int owner, String ... posns)
  {
    for (String s : posns)
    {
      int boardIndex = topology.descriptionToCell(s).cellId;
      // Only the owner's mask is set, so pieces placed here start as men.
      pieces[owner] |= (1L << boardIndex);
    }
  }

  //---------------------------------------------------------------------------
  // generate actions

  @Override
  public List<ActionInstance> generateActions()
  {
    // A non-empty list means this position's actions were already generated.
    if (!actions.isEmpty()) return actions;

    // Starting at 1 means zero-capture sequences are rejected and the first one-capture jump
    // clears nothing.
    longest = 1;  // min length of capture we will offer is 1
    generateKingCaptures();   // fills in the cells that can be jumped
    generateManCaptures();  // fills in the squares that can be jumped
    // Capture is compulsory: when any jump exists, no slide or step is offered.
    if (!actions.isEmpty()) return actions;

    generateKingSlides();
    generateManMovement();

    // With no move at all, the mover must pass, which applyAction scores as a loss.
    if (actions.isEmpty()) actions.add(new ForcedPass());
    return actions;
  }

  private final void generateKingCaptures()
  {
    long active = kings & pieces[mover];

    long jumped = 0L;
    int count = 0;
    int[] captures = new int[PIECES_PER_SIDE];
    int[] landings = new int[PIECES_PER_SIDE];

    while (active != 0L)
    {
      int id = Long.numberOfTrailingZeros(active);
      long mask = (1L << id);
      active &= ~mask;

      // Start and current cell are both id; the scratch arrays are shared by every depth and
      // copied only when an action is kept.
      recurseKingJumps(id, id, 0, 0L, captures, landings);
    }
  }

  /**
   * Along each jump direction, empty cells before an enemy are passed over, the first enemy
   * becomes the capture, and every empty cell beyond it is a landing, from which the search
   * recurses and the sequence so far is offered. Captured pieces stay on the board during the
   * search and are recorded in jumped, so they can neither be taken twice nor crossed.
   */
  private void recurseKingJumps(int start, int maybeCapture, int count, long jumped, int[] captures, int[] landings)
  {
    long enemy = pieces[mover ^ 3];
    // The start cell is dropped from friend because the king has left it, so later legs may cross
    // or land on it.
    long friend = pieces[mover] & ~(1L << start);

    int[][] rays = topology.radials()[maybeCapture];
    for (int dirn : JUMP_DIRNS)
    {
      int[] ray = rays[dirn];
      long cflag = 0L;
      boolean hasJumped = false;
      for (int square : ray)
      {
        long rflag = (1L << square);

        boolean isEnemy = (0L != (enemy & rflag));
        boolean alreadyJumped = (0L != (jumped & rflag));
        boolean isFriend = (0L != (friend & rflag));

        // A friend or an already-taken piece ends the ray, and so does a second enemy after the
        // first.
        if (alreadyJumped || isFriend) break;
        if (hasJumped && isEnemy)
          break;

        if (isEnemy)
        {
          captures[count] = square;
          cflag = rflag;
          hasJumped = true;
        }
        else if (hasJumped)
        {
          landings[count] = square;
          // Recursion runs first, so any longer continuation raises longest and this shorter
          // sequence is then rejected by addLongestOnly.
          recurseKingJumps(start, square, count + 1, (jumped|cflag), captures, landings);
          addLongestOnly(start, count + 1, captures, landings);
        }
      }
    }
  }

  private final void generateManCaptures()
  {
    // Men only; kings were handled by generateKingCaptures.
    long cohorts = ~kings & pieces[mover];

    long active = cohorts;

    long jumped = 0L;
    int count = 0;
    int[] captures = new int[PIECES_PER_SIDE];
    int[] landings = new int[PIECES_PER_SIDE];

    while (active != 0L)
    {
      int id = Long.numberOfTrailingZeros(active);
      long mask = (1L << id);
      active &= ~mask;

      recurseManJumps(id, id, 0, 0L, captures, landings);
    }
  }

  /**
   * A man takes only an adjacent enemy (ray[0]), lands on the cell right behind it (ray[1]) and
   * continues from there. The sequence is offered after all directions are tried, and the first
   * call, with count 0, is rejected by addLongestOnly.
   */
  private void recurseManJumps(int start, int maybeCapture, int count, long jumped, int[] captures, int[] landings)
  {
    // Captured pieces still count as occupied, so a man cannot land on a square it already jumped.
    long occupied = (pieces[1] | pieces[2]) & ~(1L << start);

    int[][] rays = topology.radials()[maybeCapture];
    for (int dirn : JUMP_DIRNS)
    {
      int[] ray = rays[dirn];
      // Near the edge there is no cell to land on.
      if (ray.length < 2) continue;

      int cap = ray[0];
      int land = ray[1];
      long cflag = (1L << cap);
      long lflag = (1L << land);

      if ((cflag & jumped) != 0L) continue;
      if ((cflag & pieces[mover ^ 3]) == 0L) continue;
      if ((lflag & occupied) != 0L) continue;

      captures[count] = cap;
      landings[count] = land;
      recurseManJumps(start, land, count + 1, (jumped|cflag), captures, landings);
    }

    addLongestOnly(start, count, captures, landings);
  }

  /**
   * Keeps only maximum-length captures. For example, with a one-capture jump listed, a two-capture
   * sequence sets longest to 2 and empties the list before it is added, and a later one-capture
   * sequence is dropped.
   */
  private void addLongestOnly(int from, int count, int[] captures, int[] landings)
  {
    if (count < longest) return;
    if (count > longest) actions.clear();
    longest = count;
    // Copied to count because the scratch arrays are overwritten by later branches.
    actions.add(new DameoJump(from, Arrays.copyOf(captures, count), Arrays.copyOf(landings, count)));
  }

  /**
   * Kings slide any distance along every radial, stopping before the first occupied cell.
   */
  private final void generateKingSlides()
  {
    long occupied = (pieces[1] | pieces[2]);
    long active = kings & pieces[mover];
    while (active != 0L)
    {
      int id = Long.numberOfTrailingZeros(active);
      long mask = (1L << id);
      active &= ~mask;

      for (int[] ray : topology.radials()[id])
      {
        for (int square : ray)
        {
          long rflag = (1L << square);
          if (0L != (occupied & rflag)) break;
          actions.add(new DameoStep(id, square));
        }
      }
    }
  }

  /**
   * Men step only in their player's directions from STEP_DIRNS.
   */
  private final void generateManMovement()
  {
    long occupied = (pieces[1] | pieces[2]);
    long cohorts = ~kings & pieces[mover];

    long active = cohorts;
    while (active != 0L)
    {
      int id = Long.numberOfTrailingZeros(active);
      long mask = (1L << id);
      active &= ~mask;

      int[][] rays = topology.radials()[id];
      for (int dirn : STEP_DIRNS[mover])
      {
        int[] ray = rays[dirn];
        int ridx = 0;
        // skip over a column of own men
        while (ridx < ray.length && (1L << ray[ridx] & cohorts) != 0L) ridx += 1;
        // If the run of own men reaches the board edge there is no target; otherwise the first
        // cell after it must be empty, so a king or enemy there blocks. Example: with two own men
        // straight ahead, the step lands on the third cell of the ray.
        if (ridx >= ray.length) continue;
        if ((1L << ray[ridx] & occupied) != 0) continue;

        actions.add(new DameoStep(id, ray[ridx]));
      }
    }
  }

  @Override
  public void applyAction(ActionInstance bi)
  {
    switch (bi.idx())
    {
      case DameoStep.IDX:
        DameoStep ds = (DameoStep) bi;
        final int from = ds.from;
        final int to = ds.to;
        // remove reports the piece's rank, and a man ending on its GOALS row is promoted.
        boolean isKing = remove(mover, from);
        isKing |= 0 != ((1L << to) & GOALS[mover]);
        add(isKing, to);
        break;
      case DameoJump.IDX:
        DameoJump dj = (DameoJump) bi;
        int[] captures = dj.captures;
        int[] tos = dj.landings;
        int jfrom = dj.from;
        // Only the last landing ends up occupied; earlier landings are passing squares.
        int jto = tos[tos.length - 1];
        boolean jisKing = remove(mover, jfrom);
        jisKing |= 0 != ((1L << jto) & GOALS[mover]);
        add(jisKing, jto);
        // Captured pieces are lifted after the mover lands, each XORing out its own hash key.
        for (int captured : captures) remove(mover ^ 3, captured);
        break;
      case ForcedPass.IDX:
        winner = mover ^ 3;
    }

    // Taking the opponent's last piece wins.
    if (pieces[mover ^ 3] == 0L) winner = mover;

    // The player key is XORed out before and in after advancePlayer, switching hash from the old
    // mover's key to the new one.
    hash ^= phashes[mover];
    advancePlayer();
    hash ^= phashes[mover];

    // From here mover is the player about to move; the checks return unless each side has exactly
    // one piece and it is a king.
    if (winner != 0) return;
    if (pieces[mover] != (pieces[mover] & kings)) return;
    if (pieces[mover ^ 3] != (pieces[mover ^ 3] & kings)) return;
    if (Long.bitCount(pieces[mover]) != 1) return;
    if (Long.bitCount(pieces[mover^3]) != 1) return;

    winner = -1;  // one king each: a DRAW unless the player to move can capture
    // Cleared so generateActions recomputes for the new mover instead of returning a cached list.
    actions.clear();
    for (ActionInstance ai : generateActions())
      if (ai.idx() == DameoJump.IDX)
      {
        // Any capture for the new mover cancels the draw and leaves the game running.
        winner = 0;
        return;
      }
  }

  /**
   * Rows 1 and 2 of hashes hold man keys and rows 3 and 4 king keys, chosen by adding 2 for a
   * king.
   */
  private void add(boolean isKing, int to)
  {
    long mask = (1L << to);
    pieces[mover] |= mask;
    if (isKing) kings |= mask;
    hash ^= hashes[mover + (isKing ? 2 : 0)][to];
  }

  /**
   * Returns whether the removed piece was a king so callers can keep its rank when it lands.
   */
  private boolean remove(int who, int from)
  {
    long mask = (1L << from);
    boolean isKing = 0L != (mask & kings);
    pieces[who] &= ~mask;
    kings &= ~mask;
    hash ^= hashes[who + (isKing ? 2 : 0)][from];
    return isKing;
  }

  @Override
  public List<Skin> skins()
  {
    List<Skin> skins = super.skins();
    skins.add(new DraughtsManSkin());
    return skins;
  }

  @Override
  public List<DrawableItem> drawables(Object resolver)
  {
    List<DrawableItem> results = super.drawables(resolver);
    // Each occupied live cell yields one item whose skin key combines owner and rank.
    for (int i : topology.liveCells())
    {
      long mask = (1L << i);
      if ((mask & pieces[1]) != 0L)
      {
        boolean isKing = 0L != (mask & kings);
        results.add(new DrawableItem(i, DraughtsManSkin.key(1, isKing)));
      }
      else if ((mask & pieces[2]) != 0L)
      {
        boolean isKing = 0L != (mask & kings);
        results.add(new DrawableItem(i, DraughtsManSkin.key(2, isKing)));
      }
    }
    return results;
  }

  //---------------------------------------------------------------------------

  @Override
  public int[] getOwnedPieceCounts()
  {
    // Slot 0 stays 0.
    int[] count = new int[numPlayers + 1];
    for (int i : topology.liveCells())
    {
      long mask = (1L << i);
      if ((mask & pieces[1]) != 0L) count[1] += 1;
      if ((mask & pieces[2]) != 0L) count[2] += 1;
    }
    return count;
  }

  @Override
  public String stateDescription() { return super.stateDescription(); }

  //---------------------------------------------------------------------------
  // graphics

  @Override
  public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
  {
    return new DameoGameDrawer(this, width, height, flags);
  }

  //---------------------------------------------------------------------------
  // hashing

  @Override
  public void initHashes(int pieceDim, int boardDim, int playerDim)
  {
    Random rng = HashGenerator.classRng(this.getClass());
    // Two rows beyond pieceDim are allocated because add and remove index rows owner and owner +
    // 2.
    this.hashes = HashGenerator.hashArray2D(rng, 2+pieceDim, boardDim);
    this.phashes = HashGenerator.hashArray1D(rng, playerDim);
    this.chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
  }

  //---------------------------------------------------------------------------
  // notation

  /* package */ String cellName(int to)
  {
    // DameoStep and DameoJump build their notation from this.
    return topology.cellToDescription(to);
  }

  @Override
  public void nullMove() { defaultNullMove(); }
}
