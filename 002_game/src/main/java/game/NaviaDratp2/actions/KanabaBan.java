/*
 * Action in which an instigator piece pays a cost, becomes DRATPED and records a ban on a target
 * piece, linking the two through immobilises and immobilisedBy. fromCell, toCell and keyCells all
 * point at the target's current cell, so the action is shown as a MODIFY in place rather than a
 * movement. apply is the only method here that changes game state; the others only read it.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceState;

/** Instigator is dratped and immobilises a rival piece, which then cannot move */
public class KanabaBan implements NaviaDratpAction, ActionInstance {

  /**
   * Index into game.pieceDetails of the piece being banned; getPieceIndex returns this one, not
   * the instigator.
   */
  final int pidx;
  final int instigator;

  public KanabaBan(int instigator, int pidx) {
    this.pidx = pidx;
    this.instigator = instigator;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  /**
   * Returns the same cell as fromCell, because the target does not move.
   */
  @Override public int toCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public <T extends Domain> int[] keyCells(T resolver) {
    return new int[]{fromCell(resolver)};
  }

  @Override public <T extends Domain> String notation(T resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(instigator) + " bans " + game.pieceDescriptor(getPieceIndex());
  }

  @Override public int getPieceIndex() {
    return pidx;
  }

  @Override public void apply(NaviaDratpGame game) {
    // Every apply in this package resets the run of consecutive passes.
    game.consecutivePasses = 0;
    final PieceDetails pd = game.pieceDetails[instigator];
    // The cost comes from the instigator's current cell and its piece's dratpCost and is negated
    // so the pool goes down; it is charged to the instigator's controller, whereas
    // KomaBounceAction charges game.mover.
    game.updateGyullasPool(pd.controller, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
    game.setPieceState(instigator, PieceState.DRATPED);
    // Both sides of the link are written so either piece can find the other; neither piece's cell
    // changes.
    pd.immobilises = getPieceIndex();
    game.pieceDetails[getPieceIndex()].immobilisedBy = instigator;
  }

  @Override public NDActionType actionType() {
    return NDActionType.DRATP;
  }

  @Override public boolean isCapture() {
    return false;
  }
  public final static int IDX = 1019;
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
