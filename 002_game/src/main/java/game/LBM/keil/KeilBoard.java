package game.LBM.keil;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

/**
 * Keil board. To play on vertices, "playOnVertices": true must be provided as
 * a JSON attribute of this board. The attribute is optional and will default
 * to false.
 */
public class KeilBoard extends HexHexBoard
{
	// Chooses between drawing the triangle grid (vertices) and the hex grid (cells).
	boolean playOnVertices;
	
	@Override
	public void init(final Object resolver, final Object json) {
		super.init(resolver, json);
		playOnVertices = JSONUtilities.findBoolean(json, "playOnVertices", false);
	}
	
	/* Main components needed */
	@Override
	protected void prepare(final int width,final int height) 
	{
		// Height is weighted by 11/10 before taking the minimum, so a view slightly shorter than
		// it is wide still sizes from its width.
		int size = Math.min(width, (height*11)/10);
		// A border of one twelfth of the size is taken off each side; for size 600 that is 50 per
		// side, leaving 500.
		int edge1 = size/12;
		size -= edge1*2;
		
		// Spacing is forced odd: for size 500 and 11 columns, 500/11.5 = 43, halved to 21, doubled
		// to 42, plus 1 gives 43.
		spacing = ((int)(size / (cols + 0.5)) / 2 ) * 2 + 1;
		Point centre = new Point();

		centre.setLocation(width / 2, height / 2);
		// Equator is rounded down to an even number so that dX and dY, and their halves, stay
		// integral.
		int equator = (int)((0.75 * size)  / (rows+2)) / 2 * 2;
		// dX is the horizontal step between cell centres; for equator 20 it is 34 (20 * sqrt(3) =
		// 34.6, made even).
		dX = (int)(equator * Math.sqrt(3)) / 2 * 2;
		// dY is the vertical step; for equator 20 it is 30.
		dY = (equator * 3 / 2) / 2 * 2;
		
		// Get frame coords
		int shorts = cellsPerSide * 2 - 2;
		int longs = 3;
		// Total frame width is shorts * 3 half-steps of dX, truncated by integer division.
		int twidth = (shorts * longs) * dX / 2;	// Truncate
		
		int xOrigin = centre.x - twidth / 2;
		// The origin sits below the centre by cellsPerSide - 1 row steps, so rows are laid out
		// upward from it.
		int yOrigin = centre.y + (cellsPerSide - 1) * dY;
		
		origin = new Point(xOrigin, yOrigin);
		
		// Two upper corners
		this.frame = new Point[ 6 ];
		// Corners are found by asking pixel() for positions one step outside the board (index -1,
		// or rows, or 2 * cellsPerSide - 1).
		this.frame[ 0 ] = pixel(dX, dY, origin, rows, -1);
		this.frame[ 1 ] = pixel(dX, dY, origin, rows, cellsPerSide -1);
		
		// Two rightmost corners
		this.frame[ 2 ] = pixel(dX, dY, origin, cellsPerSide -1, 2 * cellsPerSide -1);
		this.frame[ 3 ] = pixel(dX, dY, origin, -1, 2 * cellsPerSide -1);
		
		// Two lower corners
		this.frame[ 4 ] = pixel(dX, dY, origin, -1, cellsPerSide -1);
		this.frame[ 5 ] = pixel(dX, dY, origin, cellsPerSide -1, -1);
	}

	/** 
	 * For this board we basically scale to fill the view.
	 */
	@Override
	public int cellSize(final Topology topology, final int width, final int height)
	{
		// Unlike prepare(), this uses the plain minimum of width and height, so the returned size
		// can differ from the drawn spacing.
		int size = Math.min(width, height);
		int edge1 = size/12;
		size -= edge1*2;
		double equator = (0.75 * size)  / (rows+2);
		// 1.65 times the equator, rounded to an even number; equator 20 gives 32.
		return (int)Math.round(1.65*equator) / 2 * 2;
	}
	
	@Override
	protected BufferedImage drawTable
	(
			final Topology t,
			final int width, 
			final int height,
			final Color lo, 
			final Color hi
	)
	{
		// Only a flat background is drawn here; the grid lines come from drawGrid().
		BufferedImage bmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bmp.createGraphics();

		// Plain background fill
		g2d.setColor(new Color(217, 212, 190));
		g2d.fillRect(0, 0, width, height);
		
		g2d.dispose();

		return bmp;
	}

	@Override
	public void drawBoard
	(
			Graphics2D g2dBoard, 
			final Topology t, 
			final int width, 
			final int height,
			final Color lo, 
			final Color hi)
	{
		// Intentionally draws nothing
	}
	
	@Override
	public void drawGrid
	(
		final Graphics2D g2dBoard, 
		final Topology t, 
		final int width, 
		final int height,
		final Color lo, 
		final Color hi
	)
	{
		// We need to know whether to draw the normal hex grid, or the triangular grid
		prepare(width, height);		// Must call explicitly for all these

		// The flag is read once in init(); when it is false, the usual hex cells are drawn.
		if (playOnVertices) 
		{
			drawTriangleGrid(g2dBoard, t, width, height);
		} else {
			drawHexGrid(g2dBoard, t, width, height);
		}
	}
	
	/**
	 * Draws each cell's W, NW, NE and E edges unconditionally. The two lower edges are drawn only
	 * where there is no neighbour to draw them, so shared edges are not drawn twice.
	 */
	private void drawHexGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height)
	{
		Stroke stroke;

		prepare(width, height);		// Must call explicitly for all these
		
		// Use an master image so we can clean up what we did
		BufferedImage bmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bmp.createGraphics();
		
		g2d.setColor(new Color(167, 147, 112));
		g2d.fillRect(0, 0, width, height);
		
		// Half-width and two-thirds of the row step give the hexagon's vertex offsets from the
		// centre.
		int cX = dX / 2;
		int cY = dY * 2 / 3;
	
		stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2d.setStroke(stroke);

		Point[] cell = new Point[6];
		
		cell[0] = new Point(0,-cY); 
		cell[1] = new Point(cX,-cY/2); 
		cell[2] = new Point(cX,cY/2);
		cell[3] = new Point(0,cY);  
		cell[4] = new Point(-cX,cY/2);
		cell[5] = new Point(-cX,-cY/2); 
				
		final Color BC = new Color(125,110,84);
		
		g2d.setPaint(BC);
		
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (t.onBoard(col, row))
				{
					Point pixel = pixel(dX, dY, origin, row, col);
					int pX = pixel.x;
					int pY = pixel.y;				

					g2d.drawLine(
							pX + cell[4].x, pY + cell[4].y,	// W
							pX + cell[5].x,	pY + cell[5].y);
					g2d.drawLine(
							pX + cell[5].x,pY + cell[5].y,	// NW
							pX + cell[0].x,pY + cell[0].y);								

					g2d.drawLine(
							pX + cell[0].x, pY + cell[0].y,	// NE			
							pX + cell[1].x, pY + cell[1].y);
					g2d.drawLine(
							pX + cell[1].x, pY + cell[1].y,
							pX + cell[2].x,	pY + cell[2].y);		
		
					if (!t.onBoard(col+1, row-1)) {	// u-r
						g2d.drawLine(
								pX + cell[2].x,	pY + cell[2].y,	// SE
								pX + cell[3].x, pY + cell[3].y);
					}
					if (!t.onBoard(col, row-1)) {	// u-l
						g2d.drawLine(
								pX + cell[3].x, pY + cell[3].y,	// SW				
								pX + cell[4].x, pY + cell[4].y);
					}
				}
			}			
		}
		// Fills from the top-left corner up to the line colour with transparency, clearing
		// everything outside the grid outline.
		ImageProcessing.avoidFill(bmp, 0,0, BC, new Color(0,0,0,0));
		
		// The outline pass uses the darker colour given here to edge the remaining shape.
		ImageProcessing.outline(bmp, 83, 73, 56, 255);
		g2d.dispose();

		g2dBoard.drawImage(bmp, 0,0,null);
	}	
	
	
	/**
	 * Draws lines between adjacent vertex positions instead of cell outlines.
	 */
	private void drawTriangleGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height)
	{
		prepare(width, height);		// Must call explicitly for all these
		
		// Use a master image so we can clean up what we did
		BufferedImage bmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bmp.createGraphics();
 
		g2d.setColor(new Color(167, 147, 112));
		g2d.fillRect(0, 0, width, height);
		
		BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		
		g2d.setStroke(stroke);
	
		final Color BC = new Color(125,110,84);

		g2d.setPaint(BC);
	
		for (int cellId: t.liveCells())
		{			
			// The positions come from posns, which must already be filled for every live cell.
			XYZ p1 = posns.get(cellId);
				
			// Only the first three directions, so each edge is drawn once
			for (int d = 0; d < 3; d++) {
				// A negative adjacency means there is no neighbour in that direction.
				int to = t.adjacencies()[cellId][d];
				if (to >= 0) {
					XYZ p2 = posns.get(to);
					g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
				}
			}
		}
		
		ImageProcessing.avoidFill(bmp, 0,0, BC, new Color(0,0,0,0));
		
		ImageProcessing.outline(bmp, 83, 73, 56, 255);
		// The outline is applied twice, giving a thicker border than the hex grid has.
		ImageProcessing.outline(bmp, 83, 73, 56, 255);
		g2d.dispose();

		g2dBoard.drawImage(bmp, 0,0,null);
	}	
}
