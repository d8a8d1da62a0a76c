/*
 * Placement of a stone of a given colour on a cell. Its notation writes colour 1 as White and any
 * other colour as Black, followed by the cell description, and its source cell is Jade's off-board
 * tray for that colour.
 */
package game.thompson.mark;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public final class JAdd extends Add
{
    final int colour;

    public JAdd(int where, int colour)
    {
        super(where);
        this.colour = colour;
    }

    @Override
    public String notation(Domain resolver)
    {
        return (colour==1?"White ":"Black ")+
                    ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }

    @Override
    public int fromCell(Domain resolver)
    {
        // The resolver is cast to Jade, so this action can only be resolved against that game;
        // colour 1 maps to the first tray cell and colour 2 to the second.
        return((Jade)resolver).offCell(colour);
    }
}
