/*
 * Winning action for a piece: apply resets the pass count and declares game.mover the winner with
 * a line-over message, leaving the board untouched. Unlike the other actions, it extends Option,
 * built from this piece's entry in PIDX_TO_OPTION. The destination it reports is the mover's first
 * keep cell.
 */
package game.NaviaDratp2.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;

public class NaviaLineOverAction extends Option implements NaviaDratpAction {

  private final int instigator;

  public NaviaLineOverAction(int pidx) {
    super(Constants.PIDX_TO_OPTION[pidx], null);
    this.instigator = pidx;
  }

  @Override public int fromCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDetails[getPieceIndex()].cell;
  }

  @Override public int toCell(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    // Depends only on game.mover, not on which piece instigator is.
    return Constants.KEEP_CELLS[game.mover][0];
  }

  @Override public String notation(Domain resolver) {
    NaviaDratpGame game = (NaviaDratpGame) resolver;
    return game.pieceDescriptor(getPieceIndex()) + " Line Over";
  }

  @Override public int getPieceIndex() {
    return instigator;
  }

  @Override public void apply(final NaviaDratpGame game) {
    game.consecutivePasses = 0;
    // The winner is game.mover, not the controller of the instigating piece.
    game.setWinner(game.mover, " won by line over");
  }

  @Override public NDActionType actionType() {
    return NDActionType.MOVE;
  }

  @Override public boolean isCapture() {
    return false;
  }
}
