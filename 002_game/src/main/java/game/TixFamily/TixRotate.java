/*
 * A change of the piece in one cell to the orientation code passed to TixAction. It reports -1 as
 * its source cell, and its notation is the prefix, the cell and the describe label of the new
 * code.
 */
package game.TixFamily;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

/**
 * Encapsulates a rotation of the piece in a cell.
 *
 */
public class TixRotate extends TixAction
{
	final int cell;
	
	public TixRotate(final int cell, final int orientation) 
	{
		super(orientation);
		this.cell = cell;
	}

	@Override
	public int fromCell(Domain  resolver) { return -1; }
	
	@Override
	public int toCell(Domain  resolver) { return cell; }
	
	@Override
	public String notation(Domain resolver) 
	{
		final TixGame game = (TixGame)resolver;
		return game.pre() + game.topology().cellToDescription(cell) + TixPiece.describe(orientation);
	}
	
	@Override
	public ActionDisplayType displayType() { return ActionDisplayType.MODIFY; }
	
	/**
	 * Picks the skin class from pieceType of the unsigned code, and builds the key from
	 * game.getOwner() rather than from the sign of the code.
	 */
	@Override
	public String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean isFlip)
	{
		final TixGame game = (TixGame)resolver;
		final int piece = Math.abs(orientation);
		String key = null;

		switch(TixPiece.pieceType(piece))
		{
		case TixPiece.TIX:
			key = TixImageSkin.key(game.getOwner(), piece, false);
			break;
		case TixPiece.TIXEL:
			key = TixelImageSkin.key(game.getOwner(), piece, false);
			break;
		case TixPiece.REGATTA:
			key = RegattaImageSkin.key(game.getOwner(), piece, false);
			break;
		}
		return key;
	}
}
