/*
 * Action in which an instigator pays its cost, becomes DRATPED and exchanges the cells of two
 * pieces. Both cells are read from pieceDetails when needed, so fromCell and toCell reflect the
 * pieces' current places rather than stored cells. keyCells adds the instigator's cell, and the
 * action is reported as INVOKE and shown as EXCHANGE.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceState;

public class OlipSwap implements ActionInstance, NaviaDratpAction {

  /**
   * Indexes into game.pieceDetails: the piece paying for the swap, and the two pieces whose cells
   * are exchanged.
   */
  final int instigator;
  private final int pidx1;
  private final int pidx2;

  public OlipSwap(int instigator, int pidx1, int pidx2) {
    this.pidx1 = pidx1;
    this.pidx2 = pidx2;
    this.instigator = instigator;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[pidx1].cell;
  }

  @Override public int toCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[pidx2].cell;
  }

  @Override public int[] keyCells(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    // Three key cells: the first swapped piece's cell, the second's, then the instigator's.
    return new int[] {fromCell(resolver), toCell(resolver), game.pieceDetails[instigator].cell};
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(instigator) + " swaps " +
           game.pieceDescriptor(pidx1) + " with " + game.pieceDescriptor(pidx2);
  }

  @Override public int getPieceIndex() {
    // Throws UnsupportedOperationException, so code holding this action must not ask it for a
    // single piece index.
    throw new UnsupportedOperationException("Doesn't make sense in this concept - there are 2 (arguably 3) active pieces");
  }

  @Override
  public void apply(final NaviaDratpGame game) {
    game.consecutivePasses = 0;
    PieceDetails inst = game.pieceDetails[instigator];
    // The cost uses the instigator's cell and dratpCost and is deducted from its controller's pool
    // before its state changes.
    game.updateGyullasPool(inst.controller, -game.calcInvokeCost(inst.cell, inst.piece.dratpCost));
    game.setPieceState(instigator, PieceState.DRATPED);
    // swapPiecesAt receives cells, not indices; both are looked up right before the call.
    game.swapPiecesAt(fromCell(game), toCell(game));
  }

  @Override public NDActionType actionType() {
    return NDActionType.INVOKE;
  }

  @Override public ActionDisplayType displayType() {
    return ActionDisplayType.EXCHANGE;
  }

  @Override public boolean isCapture() {
    return false;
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

  @Override public <T extends Domain> boolean isKeyCell(T resolver, int cell) {
    for(int key : keyCells(resolver)) if(key == cell) return true;
    return false;
  }

  @Override public <T extends Domain> boolean isKeyCode(T resolver, int code) {
    return false;
  }

  @Override public <T extends Domain> long relativeHash(T contextState) {
    return -1L;
  }

  @Override public ActionDisplayStyle displayStyle() {
    return ActionDisplayStyle.DEFAULT;
  }

  @Override public int idx() {
    return IDX;
  }
  public final static int IDX = 1016;
}
