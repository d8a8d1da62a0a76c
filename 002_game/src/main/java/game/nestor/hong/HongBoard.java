/*
 * Board skin for Hong whose init only delegates to its parent.
 */
package game.nestor.hong;

import world.board.skin.NewBoardSkin;

public class HongBoard extends NewBoardSkin
{
  @Override public void init(final Object resolver, final Object json)
    {
    super.init(resolver,json);
    }

}
