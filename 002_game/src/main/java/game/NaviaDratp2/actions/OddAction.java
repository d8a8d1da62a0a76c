/*
 * Action in which a piece pays its cost, returns dead BlackGulled pieces onto the given cells, and
 * is then destroyed. cells is supplied by the caller and fixes both how many pieces may return and
 * where they go; the notation lists the cells joined by '+'. fromCell, toCell and keyCells all
 * point at the acting piece's own cell, shown as MODIFY.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDefinitions;
import game.NaviaDratp2.PieceDetails;

public class OddAction implements NaviaDratpAction, ActionInstance {

  /**
   * Target cells in the order they are filled; the constructor keeps the caller's array rather
   * than copying it, so later changes to that array change this action.
   */
  public final int[] cells;
  final int pidx;

  public OddAction(int pidx, int[] cells) {
    this.pidx = pidx;
    this.cells = cells;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public int toCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public <T extends Domain> String notation(T resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    StringBuilder sb = new StringBuilder();
    sb.append(game.pieceDescriptor(getPieceIndex()) + " restores ");
    // For example, two cells described as a and b produce "<piece> restores a+b".
    for(int i = 0; i < cells.length; ++i) {
      if(i > 0) sb.append("+");
      sb.append(game.topology().cellToDescription(cells[i]));
    }
    return sb.toString();
  }

  @Override public int getPieceIndex() {
    return pidx;
  }

  @Override public void apply(NaviaDratpGame game) {
    game.consecutivePasses = 0;
    PieceDetails pd = game.pieceDetails[getPieceIndex()];
    // The cost is charged to the acting piece's controller, using its cell before it is destroyed.
    game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
    int count = 0;
    // Scans from index 0 and stops when every cell is used or the pieces run out; for example,
    // with three dead BlackGulled pieces and two cells, the two lowest indices go to cells[0] and
    // cells[1]. With fewer matches than cells, the later cells stay empty.
    for(int i = 0; i < game.pieceDetails.length && count < cells.length; ++i) {
      final PieceDetails detail = game.pieceDetails[i];
      if(detail.isDead() && detail.piece == PieceDefinitions.BlackGulled) {
        game.resurrect(i, cells[count++]);
      }
    }
    // The piece's cell is looked up again after resurrection and then destroyed.
    game.destroy(fromCell(game));
  }

  @Override public NDActionType actionType() {
    return NDActionType.DRATP;
  }

  @Override public boolean isCapture() {
    return false;
  }
  public final static int IDX = 1018;
  @Override public int idx() {
    return IDX;
  }
  @Override public int priority() {
    return 10;
  }
  @Override public boolean isPass() {
    return false;
  }
  @Override public boolean isSwapSides() {
    return false;
  }
  @Override public boolean isKeyCell(Domain resolver, int testCell) {
    for(int key : keyCells(resolver)) if(key == testCell) return true;
    return false;
  }
  @Override public <T extends Domain> boolean isKeyCode(T resolver, int code) {
    return false;
  }
  @Override public <T extends Domain> int[] keyCells(T resolver) {
    int fromCell = fromCell(resolver);
    return new int[]{fromCell};
  }
  @Override public <T extends Domain> long relativeHash(T contextState) {
    return -1L;
  }
  @Override public ActionDisplayType displayType() {
    return ActionDisplayType.MODIFY;
  }
  @Override public ActionDisplayStyle displayStyle() {
    return ActionDisplayStyle.DEFAULT;
  }

}
