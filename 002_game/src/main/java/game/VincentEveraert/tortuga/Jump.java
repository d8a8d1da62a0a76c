/*
 * Jumps from a cell over its neighbour in one direction and lands on the next cell beyond it. It
 * also records the player who should own the jumped-over cell. The jumped cell and the landing
 * cell are not stored. Both are read from radials of the Tortuga topology, at steps 0 and 1 along
 * the direction. The direction must therefore reach at least two cells from the start. The key
 * cells are the start, the landing cell and the jumped cell.
 */
package game.VincentEveraert.tortuga;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public class Jump implements ActionInstance
{
    final int from;
    final int direction;
    /**
     * newOwner is compared with the jumped cell's current board value to decide whether the
     * notation shows an ownership change.
     */
    final int newOwner;
    public static final int IDX = 1001;

    public Jump(int cell, int direction, int newOwner)
    {
        from = cell;
        this.direction=direction;
        this.newOwner=newOwner;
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
        if (cell!=fromCell(resolver) && cell!=toCell(resolver) && cell != victim(resolver))
            return false;
        else
            return true;
    }

    <T extends Domain> int victim(T resolver) {

        // Step 0 of the radial is the cell directly next to from, which is the one jumped over.
        return ((Tortuga)resolver).topology().radials()[from][direction][0];
    }

    @Override
    public <T extends Domain> boolean isKeyCode(T resolver, int code) {
        return false;
    }

    @Override
    public <T extends Domain> int fromCell(T resolver) {
        return from;
    }

    @Override
    public <T extends Domain> int toCell(T resolver) {
        // Step 1 of the radial is the cell after the jumped one.
        return ((Tortuga)resolver).topology().radials()[from][direction][1];
    }

    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        return new int[]{fromCell(resolver),toCell(resolver),victim(resolver)};
    }

    @Override
    public <T extends Domain> long relativeHash(T resolver) {
        return -1;
    }

    @Override
    public <T extends Domain> String notation(T resolver) {


        Tortuga game = (Tortuga) resolver;
        // The board is read as it is now, so notation is meaningful only before the jump is
        // applied.
        final int old= game.board[victim(resolver)];

        String ans=game.topology().cellToDescription(from)+"-"+game.topology().cellToDescription(toCell(resolver));

        if (newOwner!=old) {

            // The suffix is added only when ownership changes. The result takes the form
            // from-to;victim->player name.
            ans += ";" + game.topology().cellToDescription(victim(resolver))+"->"+game.getPlayerName(newOwner);
        }
        return ans;
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.TRANSLATE;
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
