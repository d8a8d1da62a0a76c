/*
 * A Translate action built from a piece's cell to a target cell, carrying a new star piece. For
 * display it runs from the moving piece's targetCell to the offCell for a star of the new star's
 * colour and size. Its notation gives the piece, the from and to cell descriptions, and the new
 * star.
 */
package game.cooperj.homeworlds;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Discovery extends Translate
{
	final Piece piece;
	final Piece newStar;
	public static final int IDX = 4;
	
	public Discovery(final Piece piece,final int to,final Piece newStar)
	{	
		super(piece.cell,to);
		this.piece = piece;
		this.newStar = newStar;
	}
	
	@Override
    public int fromCell(final Domain resolver)
    {
		return ((HomeworldsGame)resolver).targetCell(piece);
    }
	
	@Override
    public int toCell(final Domain resolver)
    {
		return ((HomeworldsGame)resolver).offCell(Constants.STAR,newStar.colour,newStar.size);
    }
	
	@Override
	public String notation(final Domain resolver)
	{
		final Topology t = ((Game)resolver).topology(); 
		return "[YELLOW/DISCOVERY] " +Utils.pieceName(piece)+ " " + t.cellToDescription(getFrom()) +'-'+t.cellToDescription(getTo())+'='+Utils.pieceName(newStar);
	}
		
	@Override
	public int idx()
	{
	  return IDX;
	}

}
