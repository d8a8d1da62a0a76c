/*
 * Places a piece from the game's off-board cell onto a given cell. The source cell is not stored.
 * It is read from the Tortuga passed in as resolver, so every resolver-taking method that uses it
 * needs a Tortuga. The key cells are the source and the target. The notation shows only the target
 * cell. IDX 1002 tells it apart from Jump's 1001.
 */
package game.VincentEveraert.tortuga;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public class Drop implements ActionInstance
{
    final int to;
    public static final int IDX = 1002;

    public Drop(int cell)
    {
        to=cell;
    }

    @Override
    public int priority()
    {
        return 0;
    }

    @Override
    public boolean isPass()
    {
        return false;
    }

    @Override
    public boolean isSwapSides()
    {
        return false;
    }

    @Override
    public <T extends Domain> boolean isKeyCell(T resolver, int cell)
    {
        // A cell is key only when it equals the off-board source or the target.
        if (cell!=fromCell(resolver) && cell!=toCell(resolver))
            return false;
        else
            return true;
    }

    @Override
    public <T extends Domain> boolean isKeyCode(T resolver, int code) {
        return false;
    }

    @Override
    public <T extends Domain> int fromCell(T resolver) {
        // A resolver that is not a Tortuga makes this cast throw ClassCastException.
        Tortuga game = (Tortuga) resolver;
        return game.offCell();
    }

    @Override
    public <T extends Domain> int toCell(T resolver) {
        return to;
    }

    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        return new int[]{fromCell(resolver),toCell(resolver)};
    }

    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        return -1;
    }

    @Override
    public <T extends Domain> String notation(T resolver) {


        Tortuga game = (Tortuga) resolver;

        final int to = toCell(resolver);

        // Only the target cell's description is shown, because the source is always the off-board
        // cell.
        return game.topology().cellToDescription(to);
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.ADD;
    }

    @Override
    public ActionDisplayStyle displayStyle() {
        return ActionDisplayStyle.DEFAULT;
    }

    @Override
    public int idx()
    {
        return IDX;
    }
}
