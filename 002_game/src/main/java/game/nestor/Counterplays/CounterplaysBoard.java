package game.nestor.Counterplays;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.TriangleBoard;

/**
 * Triangular board for Counterplays, with a grid of off-board cells for the shapes.
 */
public class CounterplaysBoard extends TriangleBoard {
	
	// the board takes the right half, the off board section the left
	@Override
	protected void prepare(int width, int height) {
		// width / 2 is integer division done before the widening to double, so odd widths lose
		// half a pixel.
		double w = width / 2;
		// The board is fitted to 23/25 of the height, leaving a margin.
		double h = height * 23 / 25;
		// cols / 2 + rows / 2 is integer arithmetic; a triangle row shifts half a cell per row up.
		w /= cols / 2 + rows / 2;
		// Triangle rows are spaced sqrt(3)/2 of a cell apart vertically.
		h /= rows * Math.sqrt(3.) / 2;
		
		spacing = (int) Math.min(w, h);
		java.awt.Point mid = new java.awt.Point();
		
		mid.setLocation(width / 4, height / 2);
		dX = new java.awt.Point(spacing, 0); // one col over
		dY = new java.awt.Point((int) (spacing * .5), (int) (spacing
				* Math.sqrt(3.) / 2)); // one row up
		// Screen y grows downward, so y is taken from the bottom edge to draw rows upward.
		origin = new java.awt.Point(width / 2 + spacing * 3 / 4 + mid.x
				- (cols * dX.x + rows * dY.x) / 2, height
				- (spacing / 2 + mid.y - (cols * dX.y + rows * dY.y) / 2));
	}

	
	@Override
	public int cellSize(Topology topology, int width, int height) {
		// This must stay in step with prepare, and it returns half of the spacing.
		double w = width / 2;
		double h = height * 23 / 25;
		w /= cols / 2 + rows / 2;
		h /= rows * Math.sqrt(3.) / 2;
		return ((int) Math.min(w, h)) / 2;
	}
	
	
	// draw a simple border around
	@Override
	protected void drawShape(Graphics2D g2dBoard, Stroke stroke, GeneralPath path, Color colour)
	{
		g2dBoard.setStroke(stroke);
		g2dBoard.setColor(Color.BLACK);
		g2dBoard.draw(path);
	}

	// add a bounding box to help understand offboard cells
	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		super.drawGrid(g2dBoard, t, width, height, lo, hi);
		
		List<XYZ> pos = createPositions(t, width, height);
		// The rectangle starts one cell left of and two rows above the first opponent cell.
		XYZ tl = pos.get(t.cellCount() + Counterplays.OPPT_CELLS[0] - 1 - 2 * Counterplays.MAX_ORIENTATIONS);
		// Shapes.values().length - 1 must stay a valid OPPT_CELLS index.
		XYZ br = pos.get(t.cellCount() + Counterplays.OPPT_CELLS[Shapes.values().length - 1] + 1 + Counterplays.MAX_ORIENTATIONS);
		g2dBoard.drawRect(tl.x + spacing / 2, tl.y + spacing / 2, br.x - tl.x - spacing, br.y - tl.y - spacing);
	}
	
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		// prepare sets spacing and origin, which pixel() depends on.
		prepare(width, height);
		List<XYZ> positions = new ArrayList<XYZ>();
		
		// On board positions for cells
		for (int cell = 0; cell < t.cellCount(); ++cell)
		{
			// Dead cells keep a null slot so that list index still equals cell id.
			if (!t.deadCells()[cell])
			{
				Point pixel = pixel(t, cell);
				positions.add(new XYZ(pixel.x, pixel.y));
			}
			else
				positions.add(null);
		}
		
		// off to the left
		int gapX = (width / 2) / 12;
		// The off-board grid is 12x12 (144 cells) in the left half, matching the 12-wide numbering
		// in Counterplays.
		int gapY = height / 12;
		for (int y = 0; y < 12; ++y)
			for (int x = 0; x < 12; ++x)
				positions.add(new XYZ(gapX / 2 + gapX * x, gapY / 2 + gapY * y));
		
		return positions;
	}
}
