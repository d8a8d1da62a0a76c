/*
 * Generates and tests moves for a piece that slides along a set of directions and bounces off the
 * edges of a seven-by-seven play area. Each public method runs the same walk: it rotates each
 * listed direction for the piece's controller and skips the direction if the first adjacent cell
 * is not live. It then steps cell by cell, reversing dx or dy when the next step would leave the
 * area, and ends after the second bounce or at the first occupied cell. The methods differ only in
 * what they do with each reached cell: add actions, answer yes or no, count, or fill a map or
 * list.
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

public class SlideBounceGrid extends BaseGrid
{
	/**
	 * Directions in the piece's own frame; the move methods rotate them by controller, while
	 * render draws them unrotated.
	 */
	private final int[] dirns;

	public SlideBounceGrid( final int... dirns )
	{
		this.dirns = dirns;
	}

	@Override
	public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		// A non-negative immobilisedBy holds the piece in place, so it produces no actions.
		if( pd.immobilisedBy>=0 )
			return;

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			// D_ROTATIONS turns the piece-relative direction into a board direction for the
			// piece's controller, so the same pattern faces the other way for the other side.
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			final int acell = game.topology().adjacencies()[pd.cell][d];
			// Only the first neighbour is tested here, so a piece already standing on an edge does
			// not bounce straight off it; that direction is skipped.
			if( !Constants.IS_LIVE_CELL[acell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			// Only a bounce off an edge counts towards the limit
			for( int bounces=0 ; bounces<2 ; )
			{
				// x is offset by 2 and y by 1, so the walk stays within x 2..8 and y 1..7. A
				// bounce reverses the step without moving, and the next pass tests the reflected
				// step. A diagonal that meets a corner exactly flips dx, then dy, using both
				// bounces and ending the slide.
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				final int cell = game.topology().calcCellId( x, y );
				if( game.canMoveTo(cell) )
				{
					// Only cells that canMoveTo accepts become actions: an occupied one is a
					// capture, an empty one a translation, and translations are skipped when
					// capturesOnly is set.
					if( game.board[cell]!=0 )
						game.actions.add( new NDCapture(pidx,cell) );
					else
					if( !capturesOnly )
						game.actions.add( new NDTranslate(pidx,cell) );
				}
				// Any occupied cell ends the slide in this direction, capturable or not, so a
				// piece cannot slide or bounce past a blocker.
				if( game.board[cell]!=0 )
					break;
			}
		}
	}

	@Override
	public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
	{
		// Each diagram cell is a fifth of the area. Arrows start at the centre and reach two cells
		// out along LINES[s], with y subtracted because screen y grows downward.
		final int dx = w/5;
		final int dy = h/5;

		drawCentre( g2d, offx, offy, w, h, 5 );
		drawGridLines( g2d, offx, offy, w, h, 5 );

		g2d.setColor( Colours.PURPLE.getColour() );
		for( final int s : this.dirns )
			ImageProcessing.drawArrowedLine( g2d, offx+w/2, offy+h/2, offx+w/2+LINES[s][0]*dx*2, offy+h/2-LINES[s][1]*dy*2, dx/2, dy/4 );
	}

	@Override
	public boolean canMove( final NaviaDratpGame game, final int pidx  )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return false;
		
		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			final int cell = game.topology().adjacencies()[pd.cell][d];
			if( !Constants.IS_LIVE_CELL[cell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			for( int bounces=0 ; bounces<2 ; )
			{
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				final int ncell = game.topology().calcCellId( x, y );
				// Returns at the first cell canMoveTo accepts, so a single legal destination is
				// enough.
				if( game.canMoveTo(ncell) )
					return true;
				if( game.board[ncell]!=0 )
					break;
			}
		}

		return false;
	}

	@Override
	public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell  )
	{
		final PieceDetails pd = game.pieceDetails[pidx];


		if( pd.immobilisedBy>=0 )
			return false;

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			final int acell = game.topology().adjacencies()[pd.cell][d];
			if( !Constants.IS_LIVE_CELL[acell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			for( int bounces=0 ; bounces<2 ; )
			{
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				final int ncell = game.topology().calcCellId( x, y );

				// The target is matched before the blocker test, so the first occupied cell on a
				// path counts as attacked even when canMoveTo would refuse it.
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
		final int[] coords = game.topology().getCell( cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[owner][dAbs];

			final int acell = game.topology().adjacencies()[cell][d];
			if( !Constants.IS_LIVE_CELL[acell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			for( int bounces=0 ; bounces<2 ; )
			{
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				// No occupancy is checked, and a cell is counted each time it is passed. Example:
				// a rightward slide from column 3 of 0..6 counts 4, 5 and 6, bounces, then counts
				// 5 down to 0, giving 9 in all with the start cell included.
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

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			final int cell = game.topology().adjacencies()[pd.cell][d];
			if( !Constants.IS_LIVE_CELL[cell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			for( int bounces=0 ; bounces<2 ; )
			{
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				final int ncell = game.topology().calcCellId( x, y );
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
		// cellList needs room for every cell found, since no bound is checked; the return value is
		// how many entries were written.
		int count = 0;

		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return 0;

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int dAbs : this.dirns )
		{
			final int d = Constants.D_ROTATIONS[pd.controller][dAbs];

			final int cell = game.topology().adjacencies()[pd.cell][d];
			if( !Constants.IS_LIVE_CELL[cell] )		// going OOB
				continue;

			int dx = DIRN_OFFSETS[d][0];
			int dy = DIRN_OFFSETS[d][1];
			int x = coords[0];
			int y = coords[1];
			for( int bounces=0 ; bounces<2 ; )
			{
				final int nx = x+dx-2;		// TODO: Make convenience method?
				if( nx<0 || nx>=7 )
				{
					++bounces;
					dx = -dx;
					continue;
				}

				final int ny = y+dy-1;
				if( ny<0 || ny>=7 )
				{
					++bounces;
					dy = -dy;
					continue;
				}

				x += dx;	// Safe to apply
				y += dy;
				final int ncell = game.topology().calcCellId( x, y );
				if( game.canMoveTo(ncell) )
					cellList[count++] = ncell;
				if( game.board[ncell]!=0 )
					break;
			}
		}

		return count;
	}

	/**
	 * Eight unit steps (dx, dy), one per rotated direction d. Each has a non-zero part, so every
	 * pass of the walk either moves or bounces.
	 */
	private static final int[][] DIRN_OFFSETS =
	{
		{-1,+1},{0,+1},{+1,+1},
		{+1, 0},{+1,-1},{0,-1},
		{-1,-1},{-1, 0}
	};
}
