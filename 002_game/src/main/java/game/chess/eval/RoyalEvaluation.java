/*
 * Scores a king piece in a game with castling, using two piece-square tables per piece and owner
 * plus terms computed for each position during search. midgamePST marks, for each castling entry,
 * the start cell, the cells one generated move away from it and the castled cell. endgamePST
 * rewards distance from the board edges. addToScores reads the owner's and the enemy's threat
 * maps, builds separate middle-game and endgame totals, and adds game.interpolate of the two to
 * scores[owner]. explainScores recomputes the not-moved, threatened and freedom terms as
 * HTML-style text ending with its mid, end and interpolated values.
 */
package game.chess.eval;

import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.CastlingRequirements;
import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.generator.Generator;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class RoyalEvaluation implements PieceEvaluator {

  /**
   * Multiplier for the sum of squared edge distances in endgamePST.
   */
  private static final double SCALE_FACTOR = 3;

  @Override
  public final double[] midgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    Topology t = game.topology();
    int COLS = t.dimensions()[0];
    int ROWS = t.dimensions()[1];
    // Cells touched by no castling entry keep 0, and with no castling entries for this owner the
    // whole table stays zero.
    double[] result = new double[t.cellCount()];
    for (CastlingRequirements req : game.data.castling[owner]) {
      // from cell
      result[req.royalFrom] = game.data.kingGoodEarlyCellWt;
      // Each cell reachable in one generated move from the start cell gets the negated
      // kingBadEarlyCellPenalty.
      IBitBoard2D movesFrom = piece.generator()
      .movesFrom(game, piece, owner, req.royalFrom, false);
      // The castled-cell weight is written after this loop, so it wins where the castled cell is
      // also one move from the start cell. A later castling entry's penalty loop can still
      // overwrite an earlier entry's castled cell.
      for (int ncell = movesFrom.nextSetBit(0); ncell >= 0; ncell = movesFrom.nextSetBit(ncell + 1)) {
        result[ncell] = -game.data.kingBadEarlyCellPenalty;
      }
      // to cell
      result[req.royalTo] = game.data.kingCastledCellWt;
    }
    return result;
  }

  @Override
  public final double[] endgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    Topology t = game.topology();
    int COLS = t.dimensions()[0];
    int ROWS = t.dimensions()[1];
    double[] result = new double[t.cellCount()];
    for (int cell : t.liveCells()) {
      int[] coords = t.getCell(cell).gridPos;
      // Distance to the nearest side; on an 8x8 board both column 3 and column 4 give 3.
      int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
      int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
      // On 8x8, cell (3,4) scores 3*(9+9)=54, edge cell (0,3) scores 3*(0+9)=27 and a corner
      // scores 0.
      result[cell] = (int) (SCALE_FACTOR * ((fromSideX*fromSideX) + (fromSideY*fromSideY)));
    }
    return result;
  }

  @Override
  public final void addToScores(ChessEngine game, PieceState state, double[] scores) {
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    // The rook bonus counts only while the king is unmoved. It is added once per castling entry
    // whose ally start cell still holds an unmoved piece, and a null from pieceForCell is skipped.
    if (!state.hasMoved) {
      // king early bonus for not moving
      mid += game.data.kingNotMovedWt;
      // rook early bonus for not moving
      for (CastlingRequirements req : game.data.castling[state.owner]) {
        PieceState rook = game.pieceForCell(req.allyFrom);
        if (rook != null && !rook.hasMoved) {
          mid += game.data.rookNotMovedWt;
        }
      }
    }

    // mid/end: penalty for being attacked
    if (enemyThreatMap.threatenedCells.get(state.cell)) {
      mid -= game.data.kingXRayThreatPenalty;
      end -= game.data.kingXRayThreatPenalty;
    }

    // A zero or negative weight skips this term and its move generation.
    if (game.data.kingEscapeWt > 0) {
      Generator generator = state.pieceType.generator();
      IBitBoard2D movesFrom = generator.movesFrom(game, state.pieceType, state.owner, state.cell, false);
      // The copy lets andNot run without altering the board returned by movesFrom.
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

      // island starts as a board holding only the king's cell and is grown by accreteAll through
      // temp. Its final cardinality, times the weight, feeds only the endgame value.
      IBitBoard2D island = game.data.bbContext.createBitBoard2D(state.cell);
      BitBoard2DUtils.accreteAll(game.data.bbContext, island, temp);
      int kingFreedom = island.cardinality();
      end += (kingFreedom) * game.data.kingFreedomWt;
    }

    // scores is indexed by player, and only the owner's entry changes.
    scores[state.owner] += game.interpolate(mid, end);
  }

  @Override
  public final String explainScores(ChessEngine game, PieceState state) {
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    StringBuilder sb = new StringBuilder();
    // The <br/> breaks and &gt; escapes make this text for HTML display.
    sb.append(getClass().getSimpleName()).append("[<br/>");
    if (!state.hasMoved) {
      // king early bonus for not moving
      mid += game.data.kingNotMovedWt;
      sb.append("  king not moved: mid+").append(game.data.kingNotMovedWt).append("<br/>");
      // rook early bonus for not moving
      for (CastlingRequirements req : game.data.castling[state.owner]) {
        PieceState rook = game.pieceForCell(req.allyFrom);
        if (rook != null && !rook.hasMoved) {
          mid += game.data.rookNotMovedWt;
          sb.append("  rook not moved: mid+").append(game.data.rookNotMovedWt).append("<br/>");
        }
      }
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

    // The int cast truncates the interpolated value for display only; no scores array is touched
    // here.
    int current = (int) game.interpolate(mid, end);
    sb.append("  mid=").append(mid)
    .append(", end=").append(end)
    .append(", current=").append(current).append("<br/>]");

    sb.append("]<br/>");
    return sb.toString();
  }

}
