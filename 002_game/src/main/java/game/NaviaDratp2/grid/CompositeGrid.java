/*
 * Combines several grids into one by forwarding each call to every subgrid in array order.
 * Yes-or-no queries stop at the first subgrid that answers true, counts are summed, attack maps
 * accumulate, and move cells are concatenated.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.NaviaDratpGame;

import java.awt.Graphics2D;

public class CompositeGrid implements Grid
{
	/**
	 * Array order sets the drawing order, so later subgrids paint over earlier ones, and it also
	 * sets the order of cells from getMoveCells.
	 */
	Grid[] subgrids;
	

	public CompositeGrid(final Grid...subgrids)
	{
		this.subgrids = subgrids;
	}
	
	
	@Override
	public void generate(final NaviaDratpGame game,final int pidx,final boolean capturesOnly)
	{
		for (final Grid g : subgrids) g.generate(game,pidx,capturesOnly);
	}

	@Override
	public void render(final Graphics2D g2d,final int offx,final int offy,final int w,final int h)
	{
		for (final Grid g : subgrids) g.render(g2d,offx,offy,w,h);
	}

	@Override
	public boolean canMove(final NaviaDratpGame game,final int pidx)
	{
		for (final Grid g : subgrids) if (g.canMove(game,pidx)) return true;
		return false;
	}

	@Override
	public boolean canAttack(final NaviaDratpGame game,final int pidx,final int cell)
	{
		for (final Grid g : subgrids) if (g.canAttack(game,pidx,cell)) return true;
		return false;
	}

	@Override
	public int countMovesOnEmptyBoard(final NaviaDratpGame game,final int cell,final int owner)
	{
		int count = 0;
		// A cell reachable through two subgrids is counted once for each of them.
		for (final Grid g : subgrids) count += g.countMovesOnEmptyBoard(game,cell,owner);
		return count;
	}

	@Override
	public void fillAttackMap(final NaviaDratpGame game,final int[] cells,final int pidx)
	{
		for (final Grid g : subgrids) g.fillAttackMap(game,cells,pidx);
	}

	@Override
	public int getMoveCells(final NaviaDratpGame game, final int[] cellList,final int pidx)
	{
		int count = 0;
		for (final Grid g : subgrids)
		{
			// Each subgrid fills its own buffer, which is copied in at offset count; the combined
			// total must fit in cellList, or arraycopy throws.
			int[] newCellList = new int[cellList.length];
			final int newCount = g.getMoveCells(game,newCellList,pidx);
			System.arraycopy(newCellList,0,cellList,count,newCount);
			count += newCount;
		}
		return count;
	}
}
