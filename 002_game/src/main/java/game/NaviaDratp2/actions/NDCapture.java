/*
 * Capture move that reuses NDTranslate's fields, key cells and category but replaces apply and
 * notation.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;

public class NDCapture extends NDTranslate {
  public NDCapture(int pidx, int to) {
    super(pidx, to);
  }
  @Override
  public void apply(final NaviaDratpGame game) {
    game.consecutivePasses = 0;
    int from = game.pieceDetails[pidx].cell;
    // The board value minus one gives the captured piece's pieceDetails index; for example, a
    // board value of 8 means index 7.
    int enemyIndex = game.board[to] - 1;
    // All three hooks run before the board changes, so each sees both pieces in place; the enemy
    // is removed before the mover lands on its cell.
    game.pieceDetails[pidx].piece.onMove(game, pidx);
    game.pieceDetails[pidx].piece.onCapturing(game, pidx, enemyIndex);
    game.pieceDetails[enemyIndex].piece.whenCaptured(game, enemyIndex, pidx);
    game.capturePieceAt(to);
    game.movePiece(from, to);
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame)resolver;
    return game.pieceDescriptor(getPieceIndex()) + "x" + game.topology().cellToDescription(to);
  }

  @Override public boolean isCapture() {
    return true;
  }
}
