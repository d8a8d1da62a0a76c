/*
 * Describes placing a horizontal or vertical piece, where the stored cell value is a slot in
 * Hong's empties array rather than a board cell.
 */
package game.nestor.hong;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

public class HongAdd extends Add implements ActionResolvesGraphically
{
  final int orientation;

  public HongAdd(final long relhash, int _cell, int _orientation)
  {
    super(relhash,_cell);
    orientation = _orientation;
  }

  @Override public String notation(final Domain resolver)
  {
    // The notation is H or V followed by the description of the resolved cell.
    return (orientation==Hong.HORIZONTAL?"H":"V") + ((Game)resolver).topology().cellToDescription(toCell(resolver));
  }


  @Override public int toCell(final Domain resolver)
  {
    Hong game = (Hong)resolver;
    // The slot is resolved through the current empties, so this gives the intended cell only
    // before the move is applied.
    return game.empties[cell()];
  }


  /** Representative image. */
  @Override public String destinationImageKey(final Drawer display, final Domain resolver, final boolean isFlip)
    {
    return HongSkin.getKey(orientation);
    }

}
