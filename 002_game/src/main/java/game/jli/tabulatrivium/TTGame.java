package game.jli.tabulatrivium;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
 * Tab Trivium: each player alternately moves a pawn and then a stone. Pawns step one or two cells or jump to capture;
 * stones slide until blocked. A player without pawns or stones loses.
 */
public final class TTGame extends BaseGame implements MinimaxGame {

  // each cell holds the piece type in the low 2 bits and the player above them
  private static final int PLR_MASK = 3;
  /**
   * Cell value is who << 2 | type; 0 means empty, so every empty test compares the whole value
   * with 0.
   */
  private static final int STONE = 1;
  private static final int PAWN = 2;
  /**
   * Indexed by player number; row 0 is null and is never read because loops start at player 1.
   */
  private static final String[][] INITIAL_STONES = {
                                                    null,
                                                    { "d1", "e1", "c2", "b3", "a4", "a5", "a6", "a7", "b7" },
                                                    { "f1", "g1", "g2", "g3", "g4", "f5", "e6", "d7", "c7" }, };
  private static final String[][] INITIAL_PAWNS = {
                                                   null,
                                                   { "d2", "c3", "b4", "b5", "b6" },
                                                   { "f2", "f3", "f4", "e5", "d6" }, };

  int board[];
  int pawnCounts[];
  int stoneCounts[];

  private final int pawnWt = 100;
  private final int stoneWt = 10;

  @Override
  public final TTGame deepCopy() {
    return new TTGame(this);
  }

  public TTGame() {
    super();
  }

  /**
   * Arrays are cloned so a search copy can change its board and counts without touching the source
   * game.
   */
  public TTGame(final TTGame that) {
    super(that);
    this.board = that.board.clone();
    this.pawnCounts = that.pawnCounts.clone();
    this.stoneCounts = that.stoneCounts.clone();
  }

  @Override
  public final void init(final Object resolver, final Object json) throws FactoryException {
    super.init(resolver, json); // defines topology and players

    this.board = new int[topology.cellCount()];
    pawnCounts = new int[] { 0, INITIAL_PAWNS[1].length, INITIAL_PAWNS[2].length };
    stoneCounts = new int[] { 0, INITIAL_STONES[1].length, INITIAL_STONES[2].length };

    for (int who = 1; who <= numPlayers; ++who) {
      for (final String cname : INITIAL_STONES[who]) {
        setCell(topology.descriptionToCell(cname).cellId, who, STONE);
      }
    }
    for (int who = 1; who <= numPlayers; ++who) {
      for (final String cname : INITIAL_PAWNS[who]) {
        setCell(topology.descriptionToCell(cname).cellId, who, PAWN);
      }
    }
  }

  private int type(final int cell) {
    // PLR_MASK picks the two type bits, not the player.
    return board[cell] & PLR_MASK;
  }

  private int who(final int cell) {
    return board[cell] >> 2;

  }

  private void setCell(final int cell, final int who, final int type) {
    final int value = who << 2 | type;
    board[cell] = value;
    // XOR toggles the cell's key in, so setCell must only be used on an empty cell or the old key
    // stays in the hash.
    hash ^= hashes[value][cell];
  }

  @Override
  public final List<ActionInstance> generateActions() {
    // Actions are cached per position; a non-empty list is returned unchanged.
    if (!actions.isEmpty()) {
      return actions;
    }
    // pawn turns alternate with stone turns
    if (isPawnTurn()) {
      // for each of your pawns
      for (final int cell : topology.liveCells()) {
        if (who(cell) == mover && type(cell) == PAWN) {
          // for each direction
          for (final int[] ray : topology.radials()[cell]) {
            if (ray.length != 0) {
              // A two-cell step needs both cells empty; a jump needs the near cell occupied and
              // the far one empty, and may capture a piece of either side.
              if (board[ray[0]] == 0) {
                // step onto the empty adjacent cell
                actions.add(new Translate(cell, ray[0]));

                if (ray.length > 1 && board[ray[1]] == 0) {
                  // or two cells along an empty ray
                  actions.add(new Translate(cell, ray[1]));
                }
              }
              else {
                if (ray.length > 1 && board[ray[1]] == 0) {
                  // jump over the adjacent piece, capturing it
                  actions.add(new JumpCapture(cell, ray[1], ray[0]));
                }
              }
            }
          }
        }
      }
    }
    else {
      for (final int cell : topology.liveCells()) {
        // stones slide any distance along a ray until blocked
        if (who(cell) == mover && type(cell) == STONE) {
          for (final int[] ray : topology.radials()[cell]) {
            for (final int r : ray) {
              if (board[r] == 0) {
                actions.add(new Translate(cell, r));

              }
              else {
                break;
              }
            }
          }
        }
      }
    }
    // A position with no legal action yields a forced pass so the list is never empty.
    if (actions.isEmpty()) {
      actions.add(new ForcedPass());
    }
    return actions;
  }

  private boolean isPawnTurn() {
    // Even history counts are pawn turns, so each player's turn is one pawn move then one stone
    // move.
    return (histCount & 1) == 0;

  }

  private boolean isStoneTurn() {
    return (histCount & 1) == 1;
  }

  @Override
  public final void applyAction(final ActionInstance ai) {
    switch (ai.idx()) {
    case Translate.IDX:
      movePiece(ai.fromCell(this), ai.toCell(this));
      break;
    // Only captures can empty a side's pawns or stones, so the winner check is needed only here.
    case JumpCapture.IDX:
      movePiece(ai.fromCell(this), ai.toCell(this));
      removePiece(((JumpCapture)ai).capture(this));
      checkWinner();
      break;
    case ForcedPass.IDX: // forced pass: a player who cannot move a pawn loses
      if (isPawnTurn()) {
        // With players 1 and 2, mover ^ 3 is the opponent: 1 gives 2, 2 gives 1.
        winner = mover ^ 3;
        hash ^= chashes[winner];
      }
      break;
    default:
      break;
    }
    // swap the players and extra hash discriminator
    if (isStoneTurn()) {
      hash ^= phashes[0]; // consider stone-turn
      hash ^= phashes[mover]; // part of complete state
      advancePlayer(); // [set here]
      hash ^= phashes[mover];
    }
    else {
      hash ^= phashes[0]; // consider pawn-turn
    }
  }

  private void checkWinner() {
    // Player 1 is tested first, so if both sides ran out at once player 2 would win.
    if (pawnCounts[1] == 0 || stoneCounts[1] == 0) {
      winner = 2;
      hash ^= chashes[winner];
    }
    else if (pawnCounts[2] == 0 || stoneCounts[2] == 0) {
      winner = 1;
      hash ^= chashes[winner];
    }
  }

  /**
   * Counts must be updated before the cell is cleared, since type and owner are read from it.
   */
  private void removePiece(final int from) {
    if (type(from) == STONE) {
      stoneCounts[who(from)]--;
    }
    else {
      pawnCounts[who(from)]--;
    }
    // remove from old cell
    final int value = board[from];
    hash ^= hashes[value][from];
    board[from] = 0;
  }

  private void movePiece(final int from, final int to) {
    // remove from old cell
    int value = board[from];
    hash ^= hashes[value][from];
    board[from] = 0;
    // set the new one
    board[to] = value;
    hash ^= hashes[value][to];

  }

  @Override
  public final List<Skin> skins() {
    final List<Skin> skins = super.skins();
    // Skins and keys come from the abrana package, not this package's DiscSkin and PieceSkin.
    skins.add(new game.jli.abrana.DiscSkin());
    skins.add(new game.jli.abrana.PieceSkin());
    return skins;
  }

  @Override
  public String getPlayerName(final int playerId) {
    // Any player id other than 1 is named Green.
    return playerId == 1 ? "Red" : "Green";
  }

  @Override
  public final List<DrawableItem> drawables(final Object resolver) {
    final List<DrawableItem> drawables = super.drawables(resolver);
    for (final int cell : topology.liveCells()) {
      switch (type(cell)) {
      case STONE:
        drawables.add(new DrawableItem(cell, game.jli.abrana.DiscSkin.key(who(cell))));
        break;
      case PAWN:
        drawables.add(new DrawableItem(cell, game.jli.abrana.PieceSkin.key(who(cell))));
        break;
      default:
        break;
      }
    }
    return drawables;
  }

  @Override
  public final String stateDescription() {
    if (winner != 0) {
      return super.stateDescription();
    }
    return getOwnerName() + " to move a " + (isPawnTurn() ? "pawn" : "stone");
  }

  @Override
  public int[] getOwnedPieceCounts() {
    final int[] counts = new int[this.numPlayers + 1];
    for (final int cell : topology.liveCells()) {
      if (who(cell) != 0) {
        counts[who(cell)]++;
      }
    }
    return counts;
  }

  @Override
  public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
    final Random r = HashGenerator.classRng(getClass());
    // Two type bits per player give playerDim << 2 value rows, covering every who << 2 | type
    // value.
    hashes = HashGenerator.hashArray2D(r, playerDim << 2, boardDim);// allow for players and 4 types (one unused)
    phashes = HashGenerator.hashArray1D(r, playerDim); // says if it's a stone turn or not - mixed with mover
    // Two slots beyond the players leave room for a draw index.
    chashes = HashGenerator.hashArray1D(r, playerDim + 2); // indexed by winner and draw
  }

  /** Null move for search, using the default behaviour. */
  @Override
  public void nullMove() {
    defaultNullMove();
  }

  @Override
  public int[] calcHeuristics() {
    final int[] scores = new int[3];

    // A pawn weighs ten stones, so material dominates the mobility points added below.
    scores[1] = pawnCounts[1] * pawnWt + stoneCounts[1] * stoneWt;
    scores[2] = pawnCounts[2] * pawnWt + stoneCounts[2] * stoneWt;

    for (final int cell : topology.liveCells()) {
      if (type(cell) == PAWN) {
        for (final int[] ray : topology.radials()[cell]) {
          // one point for each empty cell a pawn could step to
          if (ray.length > 0 && board[ray[0]] == 0) {
            scores[who(cell)]++;
          }
          if (ray.length > 1 && board[ray[1]] == 0) {
            scores[who(cell)]++;
          }
        }
      }
      else if (type(cell) == STONE) {
        // stones score by the number of neighbouring cells
        scores[who(cell)] += topology.neighbours()[cell].length;
      }
    }

    return scores;
  }

  @Override
  public boolean isStable() {
    return true;
  }

  @Override
  public boolean isHeuristic() {
    return true;
  }

}
