/*
 * A Modify action on a piece's cell. Its from and to cells are both the game's targetCell for the
 * piece, so it is displayed in place, and its notation names the piece and its cell.
 */
package game.cooperj.homeworlds;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Capture extends Modify
{
	final Piece piece;
	final public static int IDX = 2;
	
	public Capture(final Piece piece)
	{
		super(piece.cell);
		this.piece = piece;
	}
	
	@Override
    public int toCell(final Domain resolver)
    {
		return ((HomeworldsGame)resolver).targetCell(piece);

	}
	@Override
	public int fromCell(final Domain resolver)
	{
		return ((HomeworldsGame)resolver).targetCell(piece);
	}	
	@Override
	public String notation(final Domain resolver)
	{
		return "[RED/CAPTURE] "+Utils.pieceName(piece) +" "+((Game)resolver).topology().cellToDescription(cell());
	}	
	@Override
	public int idx()
	{
	    return IDX;
	}

}
