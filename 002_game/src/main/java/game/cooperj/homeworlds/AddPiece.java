/*
 * An Add action that places a piece of a given type, colour and size for a player on a cell. For
 * display it moves from the game's offCell for that type, colour and size to the centreCell of the
 * target cell. Its notation starts with "+" and uses the piece name and the cell description.
 */
package game.cooperj.homeworlds;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class AddPiece extends Add
{
	final Piece piece;
	final int who;
	final int type;
	public static final int IDX = 0;
	
	public AddPiece(final Piece piece,final int type,final int who,final int cell)
	{
		super(cell);
		this.piece = piece;
		this.who = who;
		this.type = type;
	}
	@Override
    public int fromCell(final Domain resolver)
    {
		return ((HomeworldsGame)resolver).offCell(type, piece.colour,piece.size);
    }
	@Override
    public int toCell(final Domain resolver)
    {
		return ((HomeworldsGame)resolver).centreCell(cell());
    }
	@Override
    public String notation(final Domain resolver)
    {
		return "+"+Utils.pieceName(cell(),type,piece.colour,piece.size)+" "+((Game)resolver).topology().cellToDescription(cell());
    }
	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.TRANSLATE;
	}	
	@Override
	public int idx()
	{
	   	return IDX;
	}

}
