/*
 * Defines an option action labelled Take the Button, with the fixed index 1024.
 */
package game.LBM;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class TakeTheButton extends Option
{
    public static final int IDX = 1024;

    public TakeTheButton()
    {
        super(1, "Take the Button");
    }

    @Override
    public int idx()
    {
        return IDX;
    }

    @Override
    public int fromCell(final Domain resolver)
    {
        // Both cells are cellCount, one past the last board index, so no board cell is named.
        return ((Game) resolver).topology().cellCount();
    }

    @Override
    public int toCell(final Domain resolver)
    {
        return ((Game) resolver).topology().cellCount();
    }
}
