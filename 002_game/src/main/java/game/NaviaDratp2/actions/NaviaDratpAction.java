/*
 * Game-side contract shared by all action classes here: target piece, state change, category and
 * capture flag.
 */
package game.NaviaDratp2.actions;

import game.NaviaDratp2.NaviaDratpGame;

public interface NaviaDratpAction {
  int getPieceIndex();
  void apply(final NaviaDratpGame game);
  NDActionType actionType();
  boolean isCapture();
}
