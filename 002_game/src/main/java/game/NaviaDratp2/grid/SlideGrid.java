/*
 * Generates and tests moves for a piece that slides any distance along a set of directions,
 * stopping at the first occupied cell. Each method rotates each listed direction for the piece's
 * controller and walks the topology's radial list for that direction from the piece's cell, in
 * list order. The methods share that walk and differ only in what they do with each cell reached.
 */
package game.NaviaDratp2.grid;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.actions.NDCapture;
import game.NaviaDratp2.actions.NDTranslate;

import java.awt.Graphics2D;

public class SlideGrid extends BaseGrid
{
	/**
	 * Directions in the piece's own frame; render draws them as given, while the move methods
	 * rotate them by controller.
	 */
	private final int[] dirns;

	public SlideGrid( final int... dirns )
	{
		this.dirns = dirns;
	}

	@Override
	public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		// A non-negative immobilisedBy holds the piece in place, so it has no moves.
		if( pd.immobilisedBy>=0 )
			return;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			for( final int cell : game.topology().radials()[pd.cell][d] )
			{
				// A cell canMoveTo accepts becomes a capture if occupied, or a translation if
				// empty unless capturesOnly is set.
				if( game.canMoveTo(cell) )
				{
					if( game.board[cell]!=0 )
						game.actions.add( new NDCapture(pidx,cell) );
					else
					if( !capturesOnly )
						game.actions.add( new NDTranslate(pidx,cell) );
				}
				// Any occupied cell ends the ray after it is considered, so nothing beyond a
				// blocker is reachable.
				if( game.board[cell]!=0 )
					break;
			}
		}
	}

	@Override
	public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
	{
		final int dx = w/5;
		final int dy = h/5;

		drawCentre( g2d, offx, offy, w, h, 5 );
		drawGridLines( g2d, offx, offy, w, h, 5 );

		// Red arrows from the diagram centre, each two cells long; y is subtracted because screen
		// y grows downward.
		g2d.setColor( Colours.RED.getColour() );
		for( final int s : this.dirns )
			ImageProcessing.drawArrowedLine( g2d, offx+w/2, offy+h/2, offx+w/2+LINES[s][0]*dx*2, offy+h/2-LINES[s][1]*dy*2, dx/2, dy/4 );
	}

	@Override
	public boolean canMove( final NaviaDratpGame game, final int pidx )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return false;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			for( final int cell : game.topology().radials()[pd.cell][d] )
			{
				// Returns at the first accepted cell, so one legal destination is enough.
				if( game.canMoveTo(cell) )
					return true;
				if( game.board[cell]!=0 )
					break;
			}
		}

		return false;
	}

	@Override
	public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return false;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];
			for( final int ncell : game.topology().radials()[pd.cell][d] )
			{
				// The target is matched before the blocker test, so the first occupied cell on a
				// ray counts as attacked even when canMoveTo would refuse it.
				if( ncell==cell )
					return true;
				if( game.board[ncell]!=0 )
					break;
			}
		}

		return false;
	}

	@Override
	public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
	{
		int count = 0;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[owner][dAbs];
			for( final int ncell : game.topology().radials()[cell][d] )
			{
				// Board contents are ignored here; each direction adds the cells up to its first
				// one that is not live.
				if( !Constants.IS_LIVE_CELL[ncell] )
					break;
				++count;
			}
		}

		return count;
	}

	@Override
	public void fillAttackMap( final NaviaDratpGame game, final int[] cells, final int pidx )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			for( final int ncell : game.topology().radials()[pd.cell][d] )
			{
				// Adds one per direction that reaches a cell, so overlapping rays raise the count.
				if( game.canMoveTo(ncell) )
					++cells[ncell];
				if( game.board[ncell]!=0 )
					break;
			}
		}
	}

	@Override
	public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
	{
		int count = 0;

		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return 0;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			for( final int ncell : game.topology().radials()[pd.cell][d] )
			{
				// cellList needs room for every cell found, since no bound is checked; the return
				// value is how many entries were written.
				if( game.canMoveTo(ncell) )
					cellList[count++] = ncell;
				if( game.board[ncell]!=0 )
					break;
			}
		}

		return count;
	}
}
