/*
 * Action in which a piece pays its cost, destroys itself, then destroys the centre cell and each
 * live neighbour of it. It reuses NDTranslate's to field as the blast centre, so keyCells are the
 * piece's cell and the centre.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

public class NukeAction extends NDTranslate {

  public NukeAction(int pidx, int to) {
    super(pidx, to);
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    Topology t = game.topology();
    return game.pieceDescriptor(getPieceIndex()) + " nukes 3x3 grid centred at " + t.cellToDescription(toCell(resolver));
  }

  @Override public void apply(final NaviaDratpGame game) {
    game.consecutivePasses = 0;
    PieceDetails pd = game.pieceDetails[getPieceIndex()];
    // The cost is charged before destroy(from), while pd.cell still holds the piece's cell.
    game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
    final int from = fromCell(game);
    game.destroy(from);
    game.destroy(to);
    // Only neighbours flagged in IS_LIVE_CELL are destroyed, so a centre near the edge hits fewer
    // cells than a centre in open space.
    for(int cell : game.topology().neighbours()[to]) {
      if(Constants.IS_LIVE_CELL[cell]) {
        game.destroy(cell);
      }
    }
  }

  @Override public NDActionType actionType() {
    return NDActionType.DRATP;
  }

  @Override public boolean isCapture() {
    return false;
  }
}
