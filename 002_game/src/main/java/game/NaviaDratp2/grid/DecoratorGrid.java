package game.NaviaDratp2.grid;

import aiai.core.graphics.Colours;

import game.NaviaDratp2.NaviaDratpGame;

import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Decorator grids are used just to draw some decoration on top of
 * other grids.
 * They do not contribute to movement, and nor do they contribute
 * attack cells.
 */
public class DecoratorGrid extends BaseGrid
{
	/**
	 * Indices into OFFSETS, each from 0 to 24.
	 */
	private final int[] posns;
	private final int shape;
	
	public static final int CIRCLES = 0;
	public static final int DIAMONDS = 1;
	

	/**
	 * Construct a 5 x 5 grid with a shape at the location(s) indicated. 
	 *  
	 * @param shape The DecoratorGrid.* type for this.
	 * @param dirns The location directions for the decorations.
	 */
	public DecoratorGrid(final int shape,final int...dirns)
	{
		this.shape = shape;
		this.posns = dirns;
	}
	
	
	@Override
	public void generate(final NaviaDratpGame game,final int pidx, final boolean capturesOnly) {}
	
	
	/**
	 * Draw the particular shape.
	 */
	void drawShape(final Graphics2D g2d,final int offx,final int offy,final int w,final int h,final int x,final int y)
	{
		final int dx = w / 5;
		final int dy = h / 5;
		
		// x and y are column and row from the top-left, each 0 to 4.
		final int x1 = offx + (x * dx) + 1;
		final int x2 = x1 + dx - 2;
		final int y1 = offy + (y * dy) + 1;
		final int y2 = y1 + dy - 1;
		
		g2d.setColor(Colours.BLACK.getColour());
		
		switch (shape)
		{
			case DIAMONDS:
					final int[] xes = new int[]{x1,(x2 + x1) / 2,x2,(x2 + x1) / 2};
					final int[] ys = new int[]{(y1 + y2) / 2, y1, (y1 + y2) / 2, y2};
					final Polygon polygon = new Polygon(xes,ys,4);
					g2d.fill(polygon);
				break;
			case CIRCLES:
			// Any unknown shape value is drawn as a circle.
			default:
					g2d.fillOval(x1,y1,dx-2,dy-2);
				break;
		}
	}

	@Override
	public void render(final Graphics2D g2d,final int offx,final int offy,final int w,final int h)
	{
		for (final int s : posns)
			drawShape(g2d,offx,offy,w,h,OFFSETS[s][0]+2,-OFFSETS[s][1]+2);
	}

	@Override
	public boolean canMove(final NaviaDratpGame game, final int pidx)
	{
		return false;
	}

	@Override
	public boolean canAttack(final NaviaDratpGame game, final int pidx, final int cell)
	{
		return false;
	}

	@Override
	public int countMovesOnEmptyBoard(final NaviaDratpGame game, final int cell, int owner)
	{
		return 0;
	}

	@Override
	public void fillAttackMap(final NaviaDratpGame game, final int[] cells,final int pidx) {}

	@Override
	public int getMoveCells(final NaviaDratpGame game, final int[] cellList,final int pidx)
	{
		return 0;
	}
}
