/*
 * Builds Chess960 starting positions from a code. The low four bits pick a pair of bishop cells,
 * and the remaining bits pick an order of queen, knights, rooks and king that fills the back-rank
 * cells left free. chess960setup draws the code from the game's seed when none is set and calls
 * populate. It then finds the king and rooks on the first rank and builds the castling rules for
 * both players. Cells 0 to 7 form player 1's back rank, and player 2's back rank is mirrored onto
 * the last eight cells.
 */
package game.chess;

import aiai.core.world.topology.Topology;

import game.chess.piece.Piece;
import game.chess.piece.minimal.ChessPieces;

import java.util.Arrays;
import java.util.Random;

public final class Utils960 {

  public static int ORTHOCHESS_CODE = 0b1000000110;

  /**
   * Marks a king or rook position not yet found during the back-rank scan.
   */
  private static final int NO_CELL = -1;

  /**
   * Sixteen pairs of back-rank offsets, indexed by the code's low four bits; each first offset is
   * even and each second is odd, so the bishops stand on cells of different parity.
   */
  private static final int[][] BISHOPS = { //
      { 0, 1 }, { 0, 3 }, { 0, 5 }, { 0, 7 }, //
      { 2, 1 }, { 2, 3 }, { 2, 5 }, { 2, 7 }, //
      { 4, 1 }, { 4, 3 }, { 4, 5 }, { 4, 7 }, //
      { 6, 1 }, { 6, 3 }, { 6, 5 }, { 6, 7 } //
  };

  private static final Piece Q = ChessPieces.QUEEN;

  private static final Piece R = ChessPieces.ROOK;

  private static final Piece K = ChessPieces.KING;

  private static final Piece N = ChessPieces.KNIGHT;

  /**
   * Sixty orders for the six back-rank pieces left after the bishops, indexed by code >> 4; in
   * every row the king stands between the two rooks, so the castling scan finds the queen-side
   * rook first.
   */
  private static final Piece[][] PIECES = { //
      { Q, N, N, R, K, R }, //
      { N, Q, N, R, K, R }, //
      { N, N, Q, R, K, R }, //
      { N, N, R, Q, K, R }, //
      { N, N, R, K, Q, R }, //
      { N, N, R, K, R, Q }, //

      { Q, N, R, N, K, R }, //
      { N, Q, R, N, K, R }, //
      { N, R, Q, N, K, R }, //
      { N, R, N, Q, K, R }, //
      { N, R, N, K, Q, R }, //
      { N, R, N, K, R, Q }, //

      { Q, N, R, K, N, R }, //
      { N, Q, R, K, N, R }, //
      { N, R, Q, K, N, R }, //
      { N, R, K, Q, N, R }, //
      { N, R, K, N, Q, R }, //
      { N, R, K, N, R, Q }, //

      { Q, N, R, K, R, N }, //
      { N, Q, R, K, R, N }, //
      { N, R, Q, K, R, N }, //
      { N, R, K, Q, R, N }, //
      { N, R, K, R, Q, N }, //
      { N, R, K, R, N, Q }, //

      { Q, R, N, N, K, R }, //
      { R, Q, N, N, K, R }, //
      { R, N, Q, N, K, R }, //
      { R, N, N, Q, K, R }, //
      { R, N, N, K, Q, R }, //
      { R, N, N, K, R, Q }, //

      { Q, R, N, K, N, R }, //
      { R, Q, N, K, N, R }, //
      { R, N, Q, K, N, R }, //
      { R, N, K, Q, N, R }, //
      { R, N, K, N, Q, R }, //
      { R, N, K, N, R, Q }, //

      { Q, R, N, K, R, N }, //
      { R, Q, N, K, R, N }, //
      { R, N, Q, K, R, N }, //
      { R, N, K, Q, R, N }, //
      { R, N, K, R, Q, N }, //
      { R, N, K, R, N, Q }, //

      { Q, R, K, N, N, R }, //
      { R, Q, K, N, N, R }, //
      { R, K, Q, N, N, R }, //
      { R, K, N, Q, N, R }, //
      { R, K, N, N, Q, R }, //
      { R, K, N, N, R, Q }, //

      { Q, R, K, N, R, N }, //
      { R, Q, K, N, R, N }, //
      { R, K, Q, N, R, N }, //
      { R, K, N, Q, R, N }, //
      { R, K, N, R, Q, N }, //
      { R, K, N, R, N, Q }, //

      { Q, R, K, R, N, N }, //
      { R, Q, K, R, N, N }, //
      { R, K, Q, R, N, N }, //
      { R, K, R, Q, N, N }, //
      { R, K, R, N, Q, N }, //
      { R, K, R, N, N, Q }, //
  };

  public static void populate(int code, ChessEngine game) {
    final int cellCount = game.topology().cellCount();
    // Example: code 100 gives qnode 6 and bnode 4, so the bishops go to offsets 2 and 1 and row
    // PIECES[6] fills the rest.
    final int qnode = code >> 4;
    final int bnode = code & 0xf;

    // pawns
    for (int column = 8; column < 16; column++) {
      // Player 1's pawns fill cells 8 to 15, and player 2's fill cellCount - 16 to cellCount - 9,
      // counted backwards from the end.
      game.putNewPieceOnBoard(ChessPieces.PAWN, column, 1);
      game.putNewPieceOnBoard(ChessPieces.PAWN, cellCount - 1 - column, 2);
    }

    // bishops
    for (int offset : BISHOPS[bnode]) {
      game.putNewPieceOnBoard(ChessPieces.BISHOP, offset, 1);
      // Player 2 gets the same offset on the last eight cells, so both sides match file for file.
      game.putNewPieceOnBoard(ChessPieces.BISHOP, offset + cellCount - 8, 2);
    }

    // other pieces, filling the remaining free cells of the back rank
    int offset = 0;
    // Bishops must be placed first, since the while loop skips their occupied cells. offset need
    // not advance after a placement because the next pass sees that cell taken. With code 100 the
    // bishops hold 1 and 2, so Q, N, R, N, K, R land on 0, 3, 4, 5, 6, 7.
    for (Piece p : PIECES[qnode]) {
      while (game.pieceForCell(offset) != null) {
        offset++;
      }
      game.putNewPieceOnBoard(p, offset, 1);
      game.putNewPieceOnBoard(p, offset + cellCount - 8, 2);
    }
  }

  public static final void chess960setup(ChessEngine game) {
    // Seeded from the game data, so the same seed draws the same position; a preset non-negative
    // number is kept as it is.
    Random r = new Random(game.data.seed);
    if (game.data.scharnaglNumber < 0) {
      game.data.scharnaglNumber = r.nextInt(960);
    }

    populate(game.data.scharnaglNumber, game);

    Topology t = game.data.topology;
    int ROWS = t.dimensions()[1];

    int kingPos = NO_CELL;
    int r1pos = NO_CELL;
    int r2pos = NO_CELL;

    // populate has filled all eight first-rank cells. The lower-numbered rook found here becomes
    // r1pos and is used for O-O-O.
    for (int cell = 0; cell < 8; cell++) {
      switch ((ChessPieces) game.pieceForCell(cell).pieceType) {
        case KING:
          kingPos = cell;
          break;
        case ROOK:
          if (r1pos == NO_CELL) {
            r1pos = cell;
          } else {
            r2pos = cell;
          }
          break;
        default:
          break;
      }
    }

    // Castling targets are the fixed files c, d, f and g whatever the start files: the king goes
    // to c or g and the rook to d or f.
    final int c1 = t.calcCellId(2, 0);
    final int d1 = t.calcCellId(3, 0);
    final int f1 = t.calcCellId(5, 0);
    final int g1 = t.calcCellId(6, 0);

    final int c8 = t.calcCellId(2, ROWS - 1);
    final int d8 = t.calcCellId(3, ROWS - 1);
    final int f8 = t.calcCellId(5, ROWS - 1);
    final int g8 = t.calcCellId(6, ROWS - 1);

    // Player 2's positions reuse player 1's offsets on the last eight cells, as populate placed
    // them.
    final int bKingPos = t.cellCount() - 8 + kingPos;
    final int br1pos = t.cellCount() - 8 + r1pos;
    final int br2pos = t.cellCount() - 8 + r2pos;

    // Index 0 is null so rows match player numbers 1 and 2; each player lists queen-side castling
    // first, then king-side.
    game.data.castling = new CastlingRequirements[][] { null, //
        { new CastlingRequirements("O-O-O", kingPos, c1, r1pos, d1, calcVia(kingPos, c1)), //
            new CastlingRequirements("O-O", kingPos, g1, r2pos, f1, calcVia(kingPos, g1)) //
        }, //
        { new CastlingRequirements("O-O-O", bKingPos, c8, br1pos, d8, calcVia(bKingPos, c8)), //
            new CastlingRequirements("O-O", bKingPos, g8, br2pos, f8, calcVia(bKingPos, g8)), //
        } };
  }

  /**
   * Returns the cells strictly between the king's start and target, in the order the king passes
   * them: from cell 6 to cell 2 gives 5, 4, 3, while equal or adjacent cells give an empty array.
   */
  private static int[] calcVia(int kingFrom, int kingTo) {
    // Eight slots suffice, because two cells in a rank of eight have at most six cells between
    // them.
    int[] temp = new int[8];

    int count = 0;
    if (kingFrom < kingTo) {
      for (int cell = kingFrom + 1; cell < kingTo; cell++) {
        temp[count++] = cell;
      }
    } else if (kingFrom > kingTo) {
      for (int cell = kingFrom - 1; cell > kingTo; cell--) {
        temp[count++] = cell;
      }
    }

    return Arrays.copyOf(temp, count);
  }

}
