/*
 * Non-capturing move variant that calls checkChecksBeforeMove before anything changes, sets
 * naviaHasMoved for the piece's controller, then moves the piece as NDTranslate does.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;

public class NaviaTranslate extends NDTranslate {
  public NaviaTranslate(int pidx, int to) {
    super(pidx, to);
  }

  @Override
  public void apply(final NaviaDratpGame game) {
    // Called before the pass count, hook or board change, so it inspects the pre-move position.
    game.checkChecksBeforeMove(pidx);
    game.consecutivePasses = 0;
    int from = game.pieceDetails[pidx].cell;
    game.pieceDetails[pidx].piece.onMove(game, pidx);
    game.naviaHasMoved[game.pieceDetails[pidx].controller] = true;
    game.movePiece(from, to);
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(getPieceIndex()) + "-" + game.topology().cellToDescription(to);
  }
}
