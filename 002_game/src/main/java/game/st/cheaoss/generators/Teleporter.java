/*
 * Lets a piece jump to any empty cell on the board, or onto a neighbouring enemy whose own type
 * agrees to be captured by this piece.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.Move;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

public class Teleporter implements Generator {

  @Override
  public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
    int[] destCells = game.topology().neighbours()[piece.getCell()];
    for (int to : destCells) {
      if (game.board[to] != 0) {
        // board stores a piece index plus one, so 0 means empty and the value minus one indexes
        // game.pieces.
        int eidx = game.board[to]-1;
        if (piece.getOwner() != game.pieces[eidx].getOwner() &&
                game.pieces[eidx].getType().canBeCaptured(game, game.pieces[eidx], piece))
          acts.add(new Move("Teleporter:", piece.getCell(), to));
      }
    }

    // The mover's own cell is occupied, so it never appears here.
    for (int to = 0; to < game.board.length; to++)
      if (game.board[to] == 0)
        acts.add(new Move("Teleporter:", piece.getCell(), to));
  }

  @Override
  public int cellScore(CheaossGame game, PieceState piece) {
    // Counts all neighbours, empty or not; e.g. moveScore 1, attackScore 2 and 8 neighbours give
    // 24.
    return (game.moveScore+game.attackScore)*game.topology().neighbours()[piece.getCell()].length;
  }

  @Override
  public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
    return true;
  }
}
