/*
 * A move of a piece from one cell to another in one direction, which also sets the piece's
 * orientation. Its notation gives both cells and the piece label, then lists in parentheses each
 * active piece beside the path, described after rotation. The destination image comes from the
 * skin that matches the piece type.
 */
package game.TixFamily;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

/**
 * Encapsulates the movement of a Tix/Tixel/Regatta piece
 *
 */
public class TixTranslate extends TixAction
{
	final int from;
	final int to;
	/**
	 * An index into each adjacency row and into TixGame.L and TixGame.R.
	 */
	final int direction;
	
	public TixTranslate(int from, int to, int direction, int orientation) 
	{
		super(orientation);
		this.from = from;
		this.to = to;
		this.direction = direction;
	}

	
	@Override
	public int fromCell(Domain  resolver)
	{
		return from;
	}
	
	@Override
	public int toCell(Domain  resolver)
	{
		return to;
	}

	@Override
	public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }

	@Override
	public String notation(final Domain resolver) 
	{
		final TixGame game = (TixGame)resolver;
		final Topology topology = ((Game)resolver).topology();
		final StringBuilder sb = new StringBuilder();
		
		sb.append(game.pre());
		
		final int dirn = direction;
		final int piece = orientation;
		
		sb.append(topology.cellToDescription(from));
		sb.append(topology.cellToDescription(to));
		sb.append(TixPiece.describe(piece));
		
		// Walk the path and list the active pieces beside it
		boolean hasKills = false;		
		final int[][] adj = topology.adjacencies();
		// Steps from from along direction and checks each cell entered, including to but not from.
		// to must lie on that line, because the loop ends only when pos equals to.
		int pos = from;
		do
		{
			pos = adj[pos][dirn];
			int lcell = adj[pos][TixGame.L[dirn]];
			if(lcell >= 0)
			{
				int lp = game.board[lcell];
				if(TixPiece.isActive(lp))
				{
					// The first listed piece opens the parenthesis and later ones are separated by
					// commas; the closing bracket is added only if something was listed.
					sb.append(hasKills?',':'(');
					hasKills = true;
					sb.append(topology.cellToDescription(lcell));
					// Left-side pieces are shown after rotateLeft and right-side pieces after
					// rotateRight, with their sign kept.
					sb.append(TixPiece.describe(TixPiece.rotateLeft(lp)));
				}
			}
			
			int rcell = adj[pos][TixGame.R[dirn]];
			if(rcell >= 0)
			{
				int rp = game.board[rcell];
				if(TixPiece.isActive(rp))
				{
					sb.append(hasKills?',':'(');
					hasKills = true;
					sb.append(topology.cellToDescription(rcell));
					sb.append(TixPiece.describe(TixPiece.rotateRight(rp)));
				}
			}
		} while(pos != to);
		
		if(hasKills)
		{
			sb.append(')');
		}	
		
		return sb.toString();
	}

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
