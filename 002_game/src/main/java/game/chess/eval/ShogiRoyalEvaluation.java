/*
 * Scores a king piece without castling terms. The midgame table is all zeros, so cell placement
 * counts only in the endgame, where cells farther from the edges score higher. addToScores adds a
 * mid bonus while the king is unmoved and both-phase penalties for a threatened or attacked cell.
 * It also adds escape-cell bonuses capped per phase and an endgame bonus for the area reachable
 * through empty, unattacked cells, then adds the interpolated total to scores[owner].
 * explainScores reports the not-moved, threatened and freedom terms as HTML-style text.
 */
package game.chess.eval;

import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class ShogiRoyalEvaluation implements PieceEvaluator {
  private static final double MAX_VAL = 50;

  @Override
  public final double[] midgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    // Every cell is 0, so the midgame value has no placement preference.
    double[] result = new double[game.topology().cellCount()];
    return result;
  }

  @Override
  public final double[] endgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    Topology t = game.topology();
    int COLS = t.dimensions()[0];
    int ROWS = t.dimensions()[1];
    double[] result = new double[t.cellCount()];

    // On a 9x9 board, scale = 2*4*4 = 32, used only in debug mode.
    double scale = (2 * (COLS / 2) * (COLS / 2));
    for (int cell : t.liveCells()) {
      int[] coords = t.getCell(cell).gridPos;
      int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
      int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
      // The centre of a 9x9 board scores 96, an edge midpoint such as (0,4) scores 3*16 = 48, and
      // a corner scores 0.
      result[cell] = 3 * ((fromSideX * fromSideX) + (fromSideY * fromSideY));
      if (game.data.debug) {
        result[cell] = MAX_VAL * ((fromSideX * fromSideX) + (fromSideY * fromSideY)) / scale;
      }
    }
    return result;
  }

  @Override
  public final void addToScores(ChessEngine game, PieceState state, double[] scores) {
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    // Only the king's own unmoved bonus applies here, with no rook or castling checks.
    if (!state.hasMoved) {
      // king early bonus for not moving
      mid += game.data.kingNotMovedWt;
    }

    // mid/end: penalty for being attacked
    if (enemyThreatMap.threatenedCells.get(state.cell)) {
      mid -= game.data.kingXRayThreatPenalty;
      end -= game.data.kingXRayThreatPenalty;
    }

    // A zero or negative weight skips move generation entirely.
    if (game.data.kingEscapeWt > 0) {
      IBitBoard2D movesFrom = state.pieceType.generator().movesFrom(game, state.pieceType, state.owner, state.cell, false);
      // The copy lets andNot run without altering the generated move board.
      IBitBoard2D escapes = movesFrom.deepCopy();
      escapes.andNot(enemyThreatMap.attackedCellsAll);
      int safeSpaces = escapes.cardinality();
      // the more safe space, within reason, the better
      mid += (Math.min(5, safeSpaces)) * game.data.kingEscapeWt;
      end += (Math.min(9, safeSpaces)) * game.data.kingEscapeWt;
    }

    // mid/end: penalty if in check (positional only)
    if (enemyThreatMap.cellAttacks[state.cell] > 0) {
      mid -= game.data.inCheckPenalty;
      end -= game.data.inCheckPenalty;
    }

    if (game.data.kingFreedomWt > 0) {
      // count cells reachable through empty, unattacked cells
      IBitBoard2D temp = enemyThreatMap.occupiedCells.deepCopy();
      temp.or(myThreatMap.occupiedCells);
      temp.or(enemyThreatMap.attackedCellsAll);
      temp.flip(game.data.bbContext);

      // Seeded with the king's cell and grown by accreteAll through temp, the island's cardinality
      // is the freedom count for the endgame only.
      IBitBoard2D island = game.data.bbContext.createBitBoard2D(state.cell);
      BitBoard2DUtils.accreteAll(game.data.bbContext, island, temp);
      int kingFreedom = island.cardinality();
      end += (kingFreedom) * game.data.kingFreedomWt;
    }

    // Only the owner's entry of scores changes.
    scores[state.owner] += game.interpolate(mid, end);
  }

  @Override
  public final String explainScores(ChessEngine game, PieceState state) {
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("[<br/>");
    if (!state.hasMoved) {
      // king early bonus for not moving
      mid += game.data.kingNotMovedWt;
      sb.append("  king not moved: mid+").append(game.data.kingNotMovedWt).append("<br/>");
    }

    // mid/end: penalty for being attacked
    if (enemyThreatMap.threatenedCells.get(state.cell)) {
      mid -= game.data.kingXRayThreatPenalty;
      end -= game.data.kingXRayThreatPenalty;
      sb.append("  king threatened: all-").append(game.data.kingXRayThreatPenalty).append("<br/>");
    }

    if (game.data.kingFreedomWt > 0) {
      // count cells reachable through empty, unattacked cells
      IBitBoard2D temp = enemyThreatMap.occupiedCells.deepCopy();
      temp.or(myThreatMap.occupiedCells);
      temp.or(enemyThreatMap.attackedCellsAll);
      temp.flip(game.data.bbContext);

      IBitBoard2D island = game.data.bbContext.createBitBoard2D(state.cell);
      BitBoard2DUtils.accreteAll(game.data.bbContext, island, temp);
      int kingFreedom = island.cardinality();
      end += (kingFreedom) * game.data.kingFreedomWt;
      sb.append("  king freedoms: end+").append(kingFreedom).append("x").append(game.data.kingFreedomWt).append("<br/>");
    }

    // The int cast truncates the blended value for display only.
    int current = (int) game.interpolate(mid, end);
    sb.append("  mid=").append(mid)
    .append(", end=").append(end)
    .append(", current=").append(current).append("<br/>]");

    sb.append("]<br/>");
    return sb.toString();
  }

}
