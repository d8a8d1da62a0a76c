/*
 * Action in which an instigator piece pays a cost, sends a target piece to its owner's keep and is
 * then destroyed. toCell predicts which keep slot the target will occupy, and keyCells combines
 * the mover's whole keep row with both pieces' cells, so any of those cells matches the action.
 * apply charges game.mover, calls returnToKeep for the target, then destroys whatever stands on
 * the instigator's cell.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;

import java.util.Arrays;

/** Instigator sends a piece back to its owner's keep and is destroyed */
public class KomaBounceAction implements NaviaDratpAction, ActionInstance {

  /**
   * The piece that performs the bounce; pidx is the piece sent to the keep.
   */
  final int instigator;
  final int pidx;

  public KomaBounceAction(int instigator, int pidx) {
    this.pidx = pidx;
    this.instigator = instigator;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public int toCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    int owner = game.pieceDetails[getPieceIndex()].owner;
    int idx = 0;
    // Counts the owner's pieces listed in I_MASEITAI that are already off and uses the count as
    // the slot index; for example, with two off, the result is KEEP_CELLS[owner][2], the third
    // keep cell.
    for(int p : Constants.I_MASEITAI[owner]) if(game.pieceDetails[p].isOff()) idx++;
    return Constants.KEEP_CELLS[owner][idx];
  }

  @Override public int[] keyCells(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    // Copies the mover's keep cells with two spare slots at the end; with a 5-cell keep the array
    // has length 7, and indices 5 and 6 receive the target's cell and the instigator's cell.
    int[] keys = Arrays.copyOf(Constants.KEEP_CELLS[game.mover], Constants.KEEP_CELLS[game.mover].length + 2);
    keys[keys.length - 2] = fromCell(resolver);
    keys[keys.length - 1] = game.pieceDetails[instigator].cell;
    return keys;
  }

  @Override public <T extends Domain> String notation(T resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(instigator) + " moves " + game.pieceDescriptor(getPieceIndex()) + "-KEEP";
  }

  @Override public int getPieceIndex() {
    return pidx;
  }

  /**
   * The cost is computed from the instigator's cell and dratpCost, and it is charged to the mover.
   */
  @Override public void apply(NaviaDratpGame game) {
    game.consecutivePasses = 0;
    PieceDetails pd = game.pieceDetails[instigator];
    // The cost is read while the instigator is still recorded on its cell, before either piece is
    // moved or destroyed.
    game.updateGyullasPool(game.mover, -game.calcInvokeCost(pd.cell, pd.piece.dratpCost));
    game.returnToKeep(getPieceIndex(), game.pieceDetails[getPieceIndex()].cell);
    // The instigator is destroyed by cell, so this step needs pieceDetails to still place it there
    // and must stay after the cost is computed.
    game.destroy(game.pieceDetails[instigator].cell);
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
