/*
 * Generates and tests moves for a piece that jumps straight to fixed offsets from its cell, with
 * no blocking by pieces in between. Each method maps each listed offset index to a board cell with
 * shiftToCell, which flips the vertical part by controller and gives -1 off the 11-by-9 grid. It
 * then acts on that single cell.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.actions.NDCapture;
import game.NaviaDratp2.actions.NDTranslate;

import java.awt.Graphics2D;

public class StepGrid extends BaseGrid
{
	/**
	 * Indices into OFFSETS; positive y is drawn upward in render, and on the board it is
	 * subtracted for every controller except 1.
	 */
	private final int[] steps;

	public StepGrid( final int... steps )
	{
		this.steps = steps;
	}

	@Override
	public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly )
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if( pd.immobilisedBy>=0 )
			return;

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int s : this.steps )
		{
			final int cell = shiftToCell( coords, pd.controller, s );
			// cell>=0 rules out off-grid shifts; canMoveTo then decides, and the target is
			// captured if occupied or entered when empty unless capturesOnly is set.
			if( cell>=0 && game.canMoveTo(cell) )
			{
				if( game.board[cell]!=0 )
					game.actions.add( new NDCapture(pidx,cell) );
				else
				if( !capturesOnly )
					game.actions.add( new NDTranslate(pidx,cell) );
			}
		}
	}

	/**
	 * Cell ids run row by row over an 11-wide, 9-high grid. Example: from (5,4) with shift (1,2),
	 * controller 0 gives newY 4-2=2 and id 11*2+6=28, while controller 1 gives newY 6 and id 72.
	 * An in-range id can still be a cell that is not live.
	 */
	private static final int shiftToCell( final int[] coords, final int owner, final int s )
	{
		final int[] shift = OFFSETS[s];
		final int newX = coords[0]+shift[0];
		final int newY = (owner==1)?coords[1]+shift[1]:coords[1]-shift[1];
		if( newX<0 || newY<0 || newX>=11 || newY>=9 )
			return -1;
		else
			return 11*newY+newX;
	}

	@Override
	public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
	{
		final int dx = w/5;
		final int dy = h/5;

		drawCentre( g2d, offx, offy, w, h, 5 );

		g2d.setColor( Constants.C_GRID_MOVE );
		for( final int s : this.steps )
		{
			// Targets are filled on a 5-by-5 diagram with the piece at (2,2). y is negated so
			// positive shifts appear above it, and the one-pixel inset keeps each fill inside its
			// cell borders.
			final int x = OFFSETS[s][0]+2;
			final int y = -OFFSETS[s][1]+2;
			g2d.fillRect( offx+1+x*dx, offy+1+y*dy, dx-2, dy-2 );
		}

		// Lines are drawn after the fills so they stay visible on top.
		drawGridLines( g2d, offx, offy, w, h, 5 );
	}

	@Override
	public boolean canMove( final NaviaDratpGame game, final int pidx )
	{
		final PieceDetails pd = game.pieceDetails[pidx];
		if( pd.immobilisedBy>=0 )
			return false;

		final int[] coords = game.topology().getCell( game.pieceDetails[pidx].cell ).gridPos;

		for( final int s : this.steps )
		{
			final int ncell = shiftToCell( coords, pd.controller, s );
			if( ncell>=0 && game.canMoveTo(ncell) )
				return true;
		}

		return false;
	}

	@Override
	public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
	{
		final PieceDetails pd = game.pieceDetails[pidx];
		if( pd.immobilisedBy>=0 )
			return false;

		final int[] coords = game.topology().getCell( game.pieceDetails[pidx].cell ).gridPos;

		for( final int s : this.steps )
		{
			final int ncell = shiftToCell( coords, pd.controller, s );
			// An off-grid -1 never equals a valid target, so no range check is needed; occupancy
			// and canMoveTo play no part here.
			if( ncell==cell )
				return true;
		}

		return false;
	}

	@Override
	public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
	{
		int count = 0;

		final int[] coords = game.topology().getCell( cell ).gridPos;

		for( final int s : this.steps )
		{
			final int ncell = shiftToCell( coords, owner, s );
			// Board contents are ignored; only shifts that land on the grid and on a live cell are
			// counted.
			if( ncell>=0 && Constants.IS_LIVE_CELL[ncell] )
				++count;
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

		for( final int s : this.steps )
		{
			final int ncell = shiftToCell( coords, pd.controller, s );
			// Adds one for each accepted target.
			if( ncell>=0 && game.canMoveTo(ncell) )
				++cells[ncell];
		}
	}

	@Override
	public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
	{
		int count = 0;

		final PieceDetails pd = game.pieceDetails[pidx];
		if( pd.immobilisedBy>=0 )
			return 0;

		final int[] coords = game.topology().getCell( pd.cell ).gridPos;

		for( final int s : this.steps )
		{
			final int ncell = shiftToCell( coords, pd.controller, s );
			// cellList needs room for one entry per step, since no bound is checked; the return
			// value is how many entries were written.
			if( ncell>=0 && game.canMoveTo(ncell) )
				cellList[count++] = ncell;
		}

		return count;
	}
}
