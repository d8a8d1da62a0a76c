/*
 * Movement pattern for a piece: three single steps in pattern directions 3, 7 and 5, and three
 * slides that take one step in pattern direction 0, 1 or 2 and, if that cell is empty, continue
 * along the ray in pattern direction 1. Pattern directions go through D_ROTATIONS for the
 * controller, or for the given owner in countMovesOnEmptyBoard. The other game-state methods walk
 * this same shape to add capture or translate actions, answer queries, count attacks or list
 * targets, and they do nothing when the piece is immobilised.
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

public class GMSlide extends BaseGrid
{
	public GMSlide()
	{
		slideDirns = new int[]{0,1,2};
	}
	

	private final int[] stepDirns = {3,7,5};
	private final int[] slideDirns;
	
	
	@Override
	public void generate(final NaviaDratpGame game,final int pidx,final boolean capturesOnly)
	{
		final PieceDetails pd = game.pieceDetails[pidx];
		
		// A non-negative immobilisedBy blocks every move and capture for this piece.
		if (pd.immobilisedBy >= 0) return;
		
		for (final int dAbs : stepDirns)
		{
			// dAbs is a pattern direction; the controller's row of D_ROTATIONS gives the board
			// direction used to index adjacencies.
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			if (!game.canMoveTo(cell)) continue;
			
			// Step moves capture on any nonzero cell, and so does the first slide cell below.
			if (game.board[cell] != 0) game.actions.add(new NDCapture(pidx,cell));
			else if (!capturesOnly) game.actions.add(new NDTranslate(pidx,cell));
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			
			if (game.canMoveTo(cell))
			{
				if (game.board[cell] != 0) game.actions.add(new NDCapture(pidx,cell));
				else if (!capturesOnly) game.actions.add(new NDTranslate(pidx,cell));
			}
			
			// Continue sliding forward from an empty first cell.
			if (game.board[cell] != 0) continue;
			// The continuation always uses pattern direction 1, so a slide that starts diagonally
			// through direction 0 or 2 then runs along direction 1 from that first cell.
			final int d2 = Constants.D_ROTATIONS[pd.controller][1];
			final int[] ray = game.topology().radials()[cell][d2];
			
			for (final int ncell : ray)
			{
				if (game.canMoveTo(ncell))
				{
					if (game.board[ncell] != 0) game.actions.add(new NDCapture(pidx,ncell));
					else if (!capturesOnly) game.actions.add(new NDTranslate(pidx,ncell));
				}
				// The occupied cell was already offered above, so a blocking piece may be
				// captured, but nothing beyond it is reached.
				if (game.board[ncell] != 0) break;
			}
		}
	}
	
	@Override
	public void render(final Graphics2D g2d,final int offx,final int offy,final int w,final int h)
	{
		final int dx = w / 5;
		final int dy = h / 5;
		// Drawing order is the centre cell, then the target fills, then grid lines on top, then
		// the red arrows.
		drawCentre(g2d, offx,offy,w,h,5);
		
		g2d.setColor(Constants.C_GRID_MOVE);
		// In (column, row) terms on the 5 by 5 diagram, these are (2,3) below the centre and (1,2)
		// and (3,2) beside it, and the next three are (1,1), (2,1) and (3,1) in the row above.
		g2d.fillRect(offx+1+(2*dx),offy+1+(3*dy),dx-2,dy-2);
		g2d.fillRect(offx+1+(1*dx),offy+1+(2*dy),dx-2,dy-2);
		g2d.fillRect(offx+1+(3*dx),offy+1+(2*dy),dx-2,dy-2);
		
		g2d.fillRect(offx+1+(1*dx),offy+1+(1*dy),dx-2,dy-2);
		g2d.fillRect(offx+1+(2*dx),offy+1+(1*dy),dx-2,dy-2);
		g2d.fillRect(offx+1+(3*dx),offy+1+(1*dy),dx-2,dy-2);
		
		drawGridLines(g2d,offx,offy,w,h,5);
		
		g2d.setColor(Colours.RED.getColour());
		// Each arrow runs from the middle of a row-1 cell up one more cell; with w=h=100 the first
		// goes from (offx+31, offy+31) to (offx+31, offy+11).
		ImageProcessing.drawArrowedLine(g2d,offx+(w/2)+1-dx,offy+(h/2)+1-dy,
											offx+(w/2)+1-dx,offy+(h/2)+1-2*dy,dx / 2,dy / 2);
		ImageProcessing.drawArrowedLine(g2d,offx+(w/2)+1,offy+(h/2)+1-dy,
											offx+(w/2)+1,offy+(h/2)+1-2*dy,dx / 2,dy / 2);
		ImageProcessing.drawArrowedLine(g2d,offx+(w/2)+1+dx,offy+(h/2)+1-dy,
											offx+(w/2)+1+dx,offy+(h/2)+1-2*dy,dx / 2,dy / 2);
	}

	@Override
	public boolean canMove(final NaviaDratpGame game, final int pidx)
	{
		final PieceDetails pd = game.pieceDetails[pidx];
		
		if (pd.immobilisedBy >= 0) return false;
		
		for (final int dAbs : stepDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			
			if (game.canMoveTo(cell)) return true;
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			
			if (game.canMoveTo(cell)) return true;
			
			if (game.board[cell] != 0) continue;
			final int d2 = Constants.D_ROTATIONS[pd.controller][1];
			final int[] ray = game.topology().radials()[cell][d2];
			// ray[0] is read directly below, so an empty ray has to be skipped here; the loops in
			// the other methods simply run zero times.
			if (ray.length == 0) continue;
			
			// Only the first cell past each empty slide start is tested.
			final int ncell = ray[0];
			if (game.canMoveTo(ncell)) return true;
		}
		return false;
	}

	@Override
	public boolean canAttack(final NaviaDratpGame game, final int pidx, final int cell)
	{
		final PieceDetails pd = game.pieceDetails[pidx];
		
		if (pd.immobilisedBy >= 0) return false;
		
		for (final int dAbs : stepDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			// Only geometry and blocking are checked, not canMoveTo, so the answer does not depend
			// on what stands on the target cell.
			if (cell == game.topology().adjacencies()[pd.cell][d1]) return true;
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int ncell = game.topology().adjacencies()[pd.cell][d1];
			
			if (cell == ncell) return true;
			
			if (game.board[ncell] != 0) continue;
						
			final int d2 = Constants.D_ROTATIONS[pd.controller][1];
			final int[] rays = game.topology().radials()[ncell][d2];
			
			for (final int rc : rays)
			{
				if (cell == rc) return true;
				// The blocking cell is compared before the break, so it counts as attacked.
				if (game.board[rc] != 0) break;
			}
		}
		return false;
	}

	@Override
	public int countMovesOnEmptyBoard(final NaviaDratpGame game, final int cell, final int owner)
	{
		// Unlike the other queries, this uses owner and IS_LIVE_CELL instead of the controller and
		// board contents, and it has no immobilised check, so it measures the pattern on an empty
		// board.
		int count = 0;
		for (final int dAbs : stepDirns)
		{
			final int d1 = Constants.D_ROTATIONS[owner][dAbs];
			final int ncell = game.topology().adjacencies()[cell][d1];
			if (Constants.IS_LIVE_CELL[ncell]) ++count;
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[owner][dAbs];
			final int ncell = game.topology().adjacencies()[cell][d1];

			if (!Constants.IS_LIVE_CELL[ncell]) continue;
			++count;
			final int d2 = Constants.D_ROTATIONS[owner][1];
			final int[] rays = game.topology().radials()[ncell][d2];
			
			for (final int rcell : rays)
			{
				if (!Constants.IS_LIVE_CELL[rcell]) break;
				++count;
			}
		}
		return count;
	}

	@Override
	public void fillAttackMap(final NaviaDratpGame game, final int[] cells,final int pidx)
	{
		final PieceDetails pd = game.pieceDetails[pidx];

		if (pd.immobilisedBy >= 0) return;
		
		for (final int dAbs : stepDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			// Entries are incremented, not set, so one map can total the attacks of many pieces
			// and grids.
			if (game.canMoveTo(cell)) ++cells[cell];
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			
			if (game.canMoveTo(cell)) ++cells[cell];
			
			if (game.board[cell] != 0) continue;
			
			final int d2 = Constants.D_ROTATIONS[pd.controller][1];
			final int[] ray = game.topology().radials()[cell][d2];
			
			for (final int ncell : ray)
			{
				if (game.canMoveTo(ncell)) ++cells[ncell];
				if (game.board[ncell] != 0) break;
			}
		}
	}

	@Override
	public int getMoveCells(final NaviaDratpGame game, final int[] cellList,final int pidx)
	{
		int count = 0;
		final PieceDetails pd = game.pieceDetails[pidx];
		
		if (pd.immobilisedBy >= 0) return 0;
		
		for (final int dAbs : stepDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			// Writes start at index 0 with no bounds check; cellList must hold every step and
			// slide cell, and the return value is how many were written.
			if (game.canMoveTo(cell)) cellList[count++] = cell;
		}
		
		for (final int dAbs : slideDirns)
		{
			final int d1 = Constants.D_ROTATIONS[pd.controller][dAbs];
			final int cell = game.topology().adjacencies()[pd.cell][d1];
			
			if (game.canMoveTo(cell)) cellList[count++] = cell;
			if (game.board[cell] != 0) continue;
			
			final int d2 = Constants.D_ROTATIONS[pd.controller][1];
			final int[] ray = game.topology().radials()[cell][d2];
						
			for (final int ncell : ray)
			{
				if (game.canMoveTo(ncell)) cellList[count++] = ncell;
				if (game.board[ncell] != 0) break;
			}
		}
		return count;
	}
}
