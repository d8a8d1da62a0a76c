/*
 * A placement action that records a target cell and a piece type; its notation is the prefix from
 * TYPE followed by the topology's description of the cell.
 */
package game.nestor.fuse;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class AddPiece extends Add
{
	private static final String[] TYPE = {"","","K"};
    private final int type;

    public static final int IDX = 0;

    public AddPiece(int toCell, int type)
    {
        super(toCell);
        this.type = type;
    }

    @Override
    public String notation(Domain domain)
    {
        // type indexes TYPE, so it must be 0 to 2, and a king (2) gets the "K" prefix.
        return TYPE[type] + ((Game)domain).topology().cellToDescription(toCell(domain));
    }

    @Override
    public int idx()
    {
    	return IDX;
    }
}
