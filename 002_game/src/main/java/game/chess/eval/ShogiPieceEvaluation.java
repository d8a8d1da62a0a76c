/*
 * Scores a piece using cell placement, safety and development. midgamePST rewards distance from
 * the edges, switching to a MAX_VAL-normalised scale when game.data.debug is set. endgamePST
 * starts from that table, adds a promotion bonus and lowers the two outer columns on each side.
 * addToScores gathers safety, undefended and pawn-attack terms into one amount added to both
 * phases, plus middle-game terms for moved minor pieces and unmoved major pieces. explainScores
 * repeats these steps, reporting each applied term as HTML-style text.
 */
package game.chess.eval;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessUtils;
import game.chess.Promotion;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.List;

public final class ShogiPieceEvaluation implements PieceEvaluator {

  /**
   * Debug-mode value where both edge distances equal COLS/2.
   */
  private static final double MAX_VAL = 50;
  /**
   * Multiplier for the squared edge distances in the non-debug table.
   */
  private static final int SCALE_FACTOR = 3;

  /**
   * Value given to promotion cells before smearing.
   */
  private static final int PROMOTION_FACTOR = 200;

  @Override
  public double[] midgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    // values grow with the distance from the board edges
    Topology t = game.topology();
    int ROWS = t.dimensions()[1];
    int COLS = t.dimensions()[0];
    double[] result = new double[t.cellCount()];
    double scale = (2 * (COLS / 2) * (COLS / 2));
    for (int cell : t.liveCells()) {
      int[] coords = t.getCell(cell).gridPos;
      int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
      int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
      // On 9x9 the centre (4,4) gives 3*(16+16) = 96; in debug mode it is replaced by 50*32/32 =
      // 50.
      result[cell] = SCALE_FACTOR * ((fromSideX * fromSideX) + (fromSideY * fromSideY));
      if (game.data.debug) {
        result[cell] = MAX_VAL * ((fromSideX * fromSideX) + (fromSideY * fromSideY)) / scale;
      }
    }
    return result;
  }

  @Override
  public final double[] endgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    double[] result = midgamePST(game, piece, owner, pieceScores);

    // A null or empty promotion list for this owner and piece returns the midgame table unchanged.
    List<Promotion> promotions = game.data.promotions.get(owner).get(piece);
    if (promotions == null || promotions.isEmpty()) {
      return result;
    }

    Topology t = game.topology();
    int COLS = t.dimensions()[0];

    // mark promotion cells and reduce the values of edge columns
    double[] pcells = new double[t.cellCount()];
    for (Promotion pr : promotions) {
      for (int cell : t.liveCells()) {
        if(pr.locations.get(cell)) {
          pcells[cell] = PROMOTION_FACTOR;
        }
        int[] coords = t.getCell(cell).gridPos;
        if (coords[0] == 0 || coords[0] == COLS - 1) {
          result[cell] /= 5;
        }
        if (coords[0] == 1 || coords[0] == COLS - 2) {
          result[cell] /= 2;
        }
      }
    }

    ChessUtils.smear(t, pcells);

    for (int cell : t.liveCells()) {
      result[cell] += pcells[cell];
    }

    return result;
  }

  @Override
  public final void addToScores(ChessEngine game, PieceState state, double[] scores) {
    Topology t = game.topology();

    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    t.getCell(state.cell);
    int mid = 0;
    int end = 0;
    int all = 0;

    // all collects terms applied equally to mid and end. Ties, including no attacks from either
    // side, earn the safety bonus.
    if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
      all += game.data.pieceSafetyWt;
    }

    // With no attacks from either side, a piece gets both the safety bonus above and this penalty.
    if (myThreatMap.cellAttacks[state.cell] == 0) {
      all -= game.data.undefendedPiecePenalty;
    }

    // isMinorPiece decides the class, and a piece can get at most one of the two mid-only terms.
    boolean isMinorPiece = state.isMinorPiece(game);
    if (isMinorPiece && state.hasMoved) {
      mid += game.data.moveMinorPiecesEarlyWt;
    }
    if (!isMinorPiece && !state.hasMoved) {
      mid += game.data.moveMajorPiecesLateWt;
    }

    // Any positive pawnAttacks entry for the cell applies the penalty once, whatever the count.
    if (enemyThreatMap.pawnAttacks[state.cell] > 0) {
      all -= game.data.attackedByPawnPenalty;
    }
    // Take a defended, moved minor piece under pawn attack, with pieceSafetyWt 10,
    // attackedByPawnPenalty 15 and moveMinorPiecesEarlyWt 5. Then all = -5, mid = 5 - 5 = 0 and
    // end = -5.
    mid += all;
    end += all;

    scores[state.owner] += game.interpolate(mid, end);
  }

  @Override
  public final String explainScores(ChessEngine game, PieceState state) {
    Topology t = game.topology();

    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    t.getCell(state.cell);
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("[<br/>");
    int mid = 0;
    int end = 0;
    int all = 0;

    if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
      all += game.data.pieceSafetyWt;
      sb.append("  defends&gt;=attacks: all+").append(game.data.pieceSafetyWt).append("<br/>");
    }

    if (myThreatMap.cellAttacks[state.cell] == 0) {
      all -= game.data.undefendedPiecePenalty;
      sb.append("  undefended: all-").append(game.data.undefendedPiecePenalty).append("<br/>");
    }

    boolean isMinorPiece = state.isMinorPiece(game);
    if (isMinorPiece && state.hasMoved) {
      mid += game.data.moveMinorPiecesEarlyWt;
      sb.append("  minor piece moved: mid+").append(game.data.moveMinorPiecesEarlyWt).append("<br/>");
    }
    if (!isMinorPiece && !state.hasMoved) {
      mid += game.data.moveMajorPiecesLateWt;
      sb.append("  major piece not moved: mid+").append(game.data.moveMajorPiecesLateWt).append("<br/>");
    }

    if (enemyThreatMap.pawnAttacks[state.cell] > 0) {
      all -= game.data.attackedByPawnPenalty;
      sb.append("  attacked by pawn: all-").append(game.data.attackedByPawnPenalty).append("<br/>");
    }
    mid += all;
    end += all;

    // The int cast truncates for display only.
    int current = (int) game.interpolate(mid, end);
    sb.append("  mid=").append(mid)
    .append(", end=").append(end)
    .append(", current=").append(current).append("<br/>]");

    sb.append("<br/>");
    return sb.toString();
  }

}
