package game.zapawa.slyde;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class SlydeGame extends BaseGame {

	private static final int MOBILE = 0;
	private static final int FIXED = 1;

  private static final int MAX_SCORE = 72;

  private Context2D context;
	private IBitBoard2D[] board;
  private boolean altView;
  private boolean cascadingSmallest;

  public SlydeGame() {
  }

  @Override
  public final SlydeGame deepCopy() {
    return new SlydeGame(this);
  }

  public SlydeGame(SlydeGame that) {
    super(that);
    this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int i = 0; i < this.board.length; ++i) {
			this.board[i] = that.board[i].deepCopy();
    }
    this.altView = that.altView;
    this.cascadingSmallest = that.cascadingSmallest;
  }

  @Override
  public final void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);

    context = new Context2D(topology.dimensions());
    // Layer index is (who - 1) * 2 + type, so this order must match toLayer.
    board = new IBitBoard2D[] { context.createBitBoard2D(), //MOBILE P1 pieces
        context.createBitBoard2D(), //FIXED P1 pieces
        context.createBitBoard2D(), //MOBILE P2 pieces
        context.createBitBoard2D() }; //FIXED P2 pieces

    // place black and white counters on the board
    final int COLS = topology.dimensions()[0];
    final int ROWS = topology.dimensions()[1];
    for (int row = 0; row < ROWS; ++row) {
      for (int col = 0; col < COLS; ++col) {
        final int cell = row * COLS + col;
        // Builds a checkerboard: cells where row and column parity match go to player 2 and the
        // rest to player 1. Every cell starts filled with a mobile piece.
        final int who = (row & 1) == (col & 1) ? 2 : 1;
        board[toLayer(who, MOBILE)].set(cell);
      }
    }

    this.altView = JSONUtilities.findBoolean(json, "altView", false);
    this.cascadingSmallest = JSONUtilities.findBoolean(json, "cascadingSmallest", false);
  }

	private static final int toLayer(int who, int layerType) {
		// Player 1 uses layers 0 and 1, and player 2 uses layers 2 and 3. For example, who=2 with
		// FIXED gives 3.
		return ((who - 1) << 1) + (layerType);
	}

  @Override
  public String name() {
    return defaultName();
  }

  @Override
  public final List<ActionInstance> generateActions() {
    if (!actions.isEmpty()) {
      return actions;
    }
		final int flayer = toLayer(mover, MOBILE);
		// mover ^ 3 maps 1 to 2 and 2 to 1.
		final int elayer = toLayer(mover ^ 3, MOBILE);
		IBitBoard2D friends = board[flayer];
		IBitBoard2D enemies = board[elayer];

		// north
		IBitBoard2D tempN = friends.deepCopy();
		// Shifting out and back keeps only the friendly pieces that have an enemy mobile piece
		// next to them on that side. The dirn passed to addSwaps must match the shift direction in
		// the adjacency table.
		tempN.shiftNorth(context);
		tempN.and(enemies);
		tempN.shiftSouth(context);
		addSwaps(tempN, 0);

		// east
		IBitBoard2D tempE = friends.deepCopy();
		tempE.shiftEast(context);
		tempE.and(enemies);
		tempE.shiftWest(context);
		addSwaps(tempE, 1);

		// south
		IBitBoard2D tempS = friends.deepCopy();
		tempS.shiftSouth(context);
		tempS.and(enemies);
		tempS.shiftNorth(context);
		addSwaps(tempS, 2);

		// west
		IBitBoard2D tempW = friends.deepCopy();
		tempW.shiftWest(context);
		tempW.and(enemies);
		tempW.shiftEast(context);
		addSwaps(tempW, 3);

    // if stuck, must pass
    if (actions.isEmpty()) {
      actions.add(new ForcedPass());
    }

    return actions;
  }

	private void addSwaps(IBitBoard2D cells, int dirn) {
		for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell + 1)) {
			// The destination is the neighbour in direction dirn, which holds an enemy mobile
			// piece.
			actions.add(new Translate(cell, topology.adjacencies()[cell][dirn]));
    }
  }

  @Override
  public final void applyAction(ActionInstance ai) {
		final int from = ai.fromCell(this);
		final int to = ai.toCell(this);

    // remove enemy mobile piece
    final int theirMobile = toLayer(mover ^ 3, MOBILE);
    // Each XOR toggles one hash entry, so every change to a bitboard is paired with a hash update
    // that keeps the hash in sync.
    hash ^= hashes[theirMobile][to];
    board[theirMobile].clear(to);

    // remove my mobile piece
    final int myMobile = toLayer(mover, MOBILE);
    hash ^= hashes[myMobile][from];
    board[myMobile].clear(from);

    // put my fixed piece on the vacated cell
    final int myFixed = toLayer(mover, FIXED);
    // The moving piece becomes fixed on the enemy's cell, and the enemy piece slides back to the
    // cell it came from.
    hash ^= hashes[myFixed][to];
    board[myFixed].set(to);

    // put their mobile piece on the cell I vacated
    hash ^= hashes[theirMobile][from];
    board[theirMobile].set(from);

    // switch to other player
    hash ^= phashes[mover];
    advancePlayer();
    hash ^= phashes[mover];

    // The end test is made for the new mover, after the player has switched.
    if (gameOver()) {
      calcWinner();
    }
  }

  /*
   * determine the outright winner
   */
  private final void calcWinner() {
    final int[][] groupScores = calcScores();

    int diff = 0;
    if (cascadingSmallest) {
      // Compares group counts from size 1 upward, and the player with fewer groups at the first
      // size that differs wins. The default mode compares from the largest size down, and the
      // player with more groups there wins. If every size ties, winner is -1.
      for (int i = 1; diff == 0 && i <= MAX_SCORE; ++i) {
        diff = groupScores[2][i] - groupScores[1][i];
      }
    } else {
      for (int i = MAX_SCORE; diff == 0 && i > 0; --i) {
        diff = groupScores[1][i] - groupScores[2][i];
      }
    }
    if (diff > 0) {
      winner = 1;
    } else if (diff < 0) {
      winner = 2;
    } else {
      winner = -1;
    }
  }

  /*
   * calculate an array of island scores for each player
   */
  private final int[][] calcScores() {
    // gscores[who][n] counts player who's islands of size n. MAX_SCORE bounds the island size, so
    // a larger board would overflow the array index.
    final int[][] gscores = new int[numPlayers + 1][MAX_SCORE + 1];

    for (int who = 1; who <= numPlayers; ++who) {
      // for given player static piece and counter cells to spread through
      IBitBoard2D cells = board[toLayer(who, MOBILE)].deepCopy();
      // Mobile and fixed pieces count together when forming islands.
      cells.or(board[toLayer(who, FIXED)].deepCopy());

      // for each group in cells score and clear it, until no more groups left
      while (!cells.isEmpty()) {
        // group starts from an extant cell
        final int cell = cells.nextSetBit(0);

        // expand square groups out from initial cell
        IBitBoard2D island = context.createBitBoard2D(cell);
        // Grows the island through cells, one orthogonal step at a time.
        BitBoard2DUtils.accreteSquareOrtho(context, island, cells);

        // add island score to players island size records
        ++gscores[who][island.cardinality()];

        // clear found group from cells set
        cells.andNot(island);
      }
    }
    return gscores;
  }

  /*
   * game is ended if the mover has no mobile piece next to an enemy mobile piece
   */
  private boolean gameOver() {
		final int flayer = toLayer(mover, MOBILE);
		final int elayer = toLayer(mover ^ 3, MOBILE);
		// The game ends as soon as the mover has no mobile piece next to an enemy mobile piece.
		IBitBoard2D moves = board[flayer].allOrthAdjacent(context);
		moves.and(board[elayer]);
		if (moves.cardinality() == 0) {
			return true;
    }
    return false;
  }

  @Override
  public final List<Skin> skins() {
    final List<Skin> skins = super.skins();
    skins.add(new SquareCounterSkin());
    skins.add(new DiscSkin());
    return skins;
  }

  @Override
  public final String stateDescription() {
    int[][] scores = calcScores();
    StringBuilder sb = new StringBuilder();
    for (int who = 1; who <= numPlayers; ++who) {
      sb.append("\n");
      sb.append(getPlayerName(who)).append(": ");
      boolean first = true;
      // Lists island sizes from largest down to size 2, then gives size 1 as a count. For example,
      // "5,3,2 x 1".
      for (int score = MAX_SCORE; score > 1; --score) {
        for (int n = 0; n < scores[who][score]; ++n) {
          if (!first) {
            sb.append(",");
          }
          first = false;
          sb.append(score);
        }
      }
      if(!first) {
        sb.append(",");
      }
      sb.append(scores[who][1]).append(" x 1");
    }
    return super.stateDescription() + sb.toString();
  }

  @Override
  public final List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> drawables = super.drawables(resolver);

    if (altView) {
      // draw piece and counter next to each other on a cell
      for (final int cell : topology.liveCells()) {
        for (int who = 1; who <= numPlayers; ++who) {
          if (board[toLayer(who, MOBILE)].get(cell)) {
            drawables.add(new DrawableItem(cell, DiscSkin.key(who)));
          }
          if (board[toLayer(who, FIXED)].get(cell)) {
            drawables.add(new DrawableItem(cell, SquareCounterSkin.key(who)));
          }
        }
      }
    } else {
      // draw piece on top of or instead of counter on a cell
      for (final int cell : topology.liveCells()) {
        for (int who = 1; who <= numPlayers; ++who) {
          if (board[toLayer(who, MOBILE)].get(cell)) {
            drawables.add(new DrawableItem(cell, SquareCounterSkin.key(who)));
          }
          if (board[toLayer(who, FIXED)].get(cell)) {
            drawables.add(new DrawableItem(cell, SquareCounterSkin.key(who)));
            drawables.add(new DrawableItem(cell, DiscSkin.key(0)));
          }
        }
      }
    }

    return drawables;
  }

  @Override
  public int[] getOwnedPieceCounts() {
		// Counts both mobile and fixed pieces for each player. Index 0 is unused.
		return new int[] { 0, board[MOBILE].cardinality() + board[MOBILE + 1].cardinality(),
        board[MOBILE + 2].cardinality() + board[MOBILE + 3].cardinality() };
  }

  @Override
  public final void initHashes(int pieceDim, int boardDim, int playerDim) {
    // offset sequence so different games get different sequences
    final Random r = HashGenerator.classRng(getClass());
    // Sized for 5 piece layers, although only indexes 0 to 3 are set.
    hashes = HashGenerator.hashArray2D(r, 5, boardDim);
    phashes = HashGenerator.hashArray1D(r, playerDim);
    chashes = HashGenerator.hashArray1D(r, playerDim + 2);
  }

  @Override
  public void nullMove() {
    defaultNullMove();
  }

}
