/*
 * Plain move of one piece to a fixed cell, and the base class for the capture, Navia and nuke
 * actions. The destination is stored at construction, but the origin is looked up in pieceDetails
 * on each call, so fromCell and keyCells depend on the state passed in. apply runs the piece's
 * onMove hook and then game.movePiece, and the action is shown as TRANSLATE.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import game.NaviaDratp2.NaviaDratpGame;

public class NDTranslate implements ActionInstance, NaviaDratpAction {
  /**
   * pidx indexes game.pieceDetails and to is a board cell; both are fixed for the life of the
   * action.
   */
  protected final int pidx;
  protected final int to;

  public NDTranslate(int pidx, int to) {
    this.pidx = pidx;
    this.to = to;
  }

  @Override public int getPieceIndex() {
    return pidx;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override
  public void apply(final NaviaDratpGame game) {
    game.consecutivePasses = 0;
    // The origin is not stored, so the action must be applied to the state it was made for, or it
    // moves the piece from wherever it currently stands.
    int from = game.pieceDetails[getPieceIndex()].cell;
    game.pieceDetails[pidx].piece.onMove(game, pidx);
    game.movePiece(from, to);
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(getPieceIndex()) + "-" + game.topology().cellToDescription(to);
  }

  @Override public NDActionType actionType() {
    return NDActionType.MOVE;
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
  /**
   * Origin and destination both count as key cells; isKeyCell scans this two-element array.
   */
  @Override public int[] keyCells(Domain resolver) {
    return new int[]{fromCell(resolver), to};
  }
  @Override public boolean isKeyCell(Domain resolver, int cell) {
    for(int c : keyCells(resolver)) if(c == cell) return true;
    return false;
  }
  @Override public boolean isKeyCode(Domain resolver, int code) {
    return false;
  }
  @Override public <T extends Domain> long relativeHash(T contextState) {
    return -1L;
  }
  @Override public ActionDisplayStyle displayStyle() {
    return ActionDisplayStyle.DEFAULT;
  }

  @Override public int toCell(Domain resolver) {
    return to;
  }

  @Override public ActionDisplayType displayType() {
    return ActionDisplayType.TRANSLATE;
  }

  public final static int IDX = 1013;
  @Override public int idx() {
    return IDX;
  }
}
