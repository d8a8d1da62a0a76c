/*
 * Capture variant that, unlike NDCapture, first calls checkChecksBeforeMove and sets naviaHasMoved
 * for the moving piece's controller before the capture hooks run.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;

public class NaviaCapture extends NDTranslate {
  public NaviaCapture(int pidx, int to) {
    super(pidx, to);
  }

  @Override
  public void apply(final NaviaDratpGame game) {
    // Runs before any field is changed, so it sees the position as it was before this move.
    game.checkChecksBeforeMove(pidx);
    game.consecutivePasses = 0;
    int from = game.pieceDetails[pidx].cell;
    // The board value minus one gives the index of the piece being captured.
    int enemyIndex = game.board[to] - 1;
    game.pieceDetails[pidx].piece.onMove(game, pidx);
    // The flag is indexed by the piece's controller, not its owner, and is set before the capture
    // hooks fire.
    game.naviaHasMoved[game.pieceDetails[pidx].controller] = true;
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
