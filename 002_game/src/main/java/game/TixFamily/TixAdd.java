/*
 * Places a piece on a board cell. The piece is taken from the mover's reserve position that
 * cellForOffpiece gives for the orientation. The notation joins the game's prefix, the cell
 * description and the orientation description.
 */
package game.TixFamily;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

public class TixAdd extends TixAction
{	
	final int cell;
	final int type;

	public TixAdd(int type, int cell, int orientation)
	{	
		super(orientation);

		this.type = type;
		this.cell = cell;

	}

	@Override
	public int fromCell(Domain resolver)
	{
		final TixGame game = (TixGame) resolver;
		return game.cellForOffpiece(game.mover, orientation);
	}
	
	@Override
	public int toCell(Domain resolver)
	{
		return cell;
	}

	@Override
	public String notation(Domain resolver)
	{
		final TixGame game = (TixGame) resolver;
		return game.pre() + game.topology().cellToDescription(cell) + TixPiece.describe(orientation); 
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.ADD;
	}
	
	@Override
	public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip)
	{
		final TixGame game = (TixGame) resolver;
		int piece = Math.abs(orientation);
		String key = null;
		
		// The piece type of the absolute orientation picks which skin builds the owner's full-size
		// key: 0 is Tix, 1 is Tixel and 2 is Regatta; any other type returns null.
		switch(TixPiece.pieceType(piece))
		{	
			case 0: key = TixImageSkin.key(game.getOwner(), piece, false); break;
			case 1: key = TixelImageSkin.key(game.getOwner(), piece, false); break;
			case 2: key = RegattaImageSkin.key(game.getOwner(), piece, false); break;
		}
		return key;
	}
}
