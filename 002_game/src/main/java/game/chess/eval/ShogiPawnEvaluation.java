/*
 * Scores a pawn piece. Both tables favour cells far from the board edges, and the endgame table
 * also adds a bonus built around promotion cells and lowers the two outer columns on each side.
 * addToScores gives a both-phase bonus when the own side attacks the pawn's cell at least as often
 * as the enemy does. It applies an endgame penalty when no own attack covers the cell and
 * game.isDefending reports nothing along any capture direction. explainScores lays these terms out
 * as HTML-style text.
 */
package game.chess.eval;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessUtils;
import game.chess.Promotion;
import game.chess.ThreatMap;
import game.chess.generator.DirectionProvider;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.List;

public final class ShogiPawnEvaluation implements PieceEvaluator {
  /**
   * Value given where both edge distances equal COLS/2, such as the centre of a 9x9 board.
   */
  private static final double MAX_VAL = 50;

  /**
   * Value given to promotion cells before smearing.
   */
  private static final int PROMOTION_FACTOR = 200;

  @Override
  public final double[] midgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    Topology t = game.topology();
    int ROWS = t.dimensions()[1];
    int COLS = t.dimensions()[0];
    double[] result = new double[t.cellCount()];
    // Integer division: on 9x9, scale = 2*4*4 = 32, so the centre (4,4) scores 50*32/32 = 50 and a
    // corner 0. On 8x8 the best cell (3,3) gets 50*18/32 = 28.125.
    double scale = (2 * (COLS/2) * (COLS/2));
    for (int cell : t.liveCells()) {
      int[] coords = t.getCell(cell).gridPos;
      int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
      int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
      result[cell] = MAX_VAL * ((fromSideX*fromSideX) + (fromSideY*fromSideY)) / scale;
    }
    return result;
  }

  @Override
  public final double[] endgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
    double[] result = midgamePST(game, piece, owner, pieceScores);

    // Promotions are looked up by owner and then piece; a null or empty list returns the midgame
    // table unchanged.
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
        // Edge columns are divided by 5 and the columns beside them by 2; a value of 40 becomes 8
        // or 20.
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

    // The piece's generator must implement DirectionProvider, or this cast throws
    // ClassCastException.
    DirectionProvider gen = (DirectionProvider) state.pieceType.generator();
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
    ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    // mid/end: is pawn covered
    if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
      mid += game.data.pawnSafetyWt;
      end += game.data.pawnSafetyWt;
    }

    // Checked only when no own piece attacks the pawn's cell.
    if (myThreatMap.cellAttacks[state.cell] == 0) {
      boolean isDefending = false;
      for (int d : gen.captureDirections(state.owner)) {
        // check for a piece with the same owner in a path towards origin
        int step = t.adjacencies()[state.cell][d];
        // Once any direction reports a defence, |= keeps isDefending true.
        isDefending |= step < 0 ? false : game.isDefending(state, step);
      }
      if (!isDefending) {
        end -= game.data.backwardPawnPenalty;
      }
    }

    // Only the owner's entry of scores receives the interpolated mid/end value.
    scores[state.owner] += game.interpolate(mid, end);
  }

  @Override
  public final String explainScores(ChessEngine game, PieceState state) {
    Topology t = game.topology();

    DirectionProvider gen = (DirectionProvider) state.pieceType.generator();
    ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);

    int mid = 0;
    int end = 0;

    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("[<br/>");
    // mid/end: is pawn covered
    mid += game.data.pawnSafetyWt;
    end += game.data.pawnSafetyWt;
    sb.append("  defends&gt;=attacks: all+").append(game.data.pawnSafetyWt).append("<br/>");

    if (myThreatMap.cellAttacks[state.cell] == 0) {
      boolean isDefending = false;
      for (int d : gen.captureDirections(state.owner)) {
        // check for a piece with the same owner in a path towards origin
        int step = t.adjacencies()[state.cell][d];
        isDefending |= step < 0 ? false : game.isDefending(state, step);
      }
      if (!isDefending) {
        end -= game.data.backwardPawnPenalty;
        sb.append("  backwards pawn: end-").append(game.data.backwardPawnPenalty).append("<br/>");
      }
    }

    int current = (int) game.interpolate(mid, end);
    sb.append("  mid=").append(mid)
    .append(", end=").append(end)
    .append(", current=").append(current).append("<br/>]");

    sb.append("]<br/>");
    return sb.toString();
  }

}
