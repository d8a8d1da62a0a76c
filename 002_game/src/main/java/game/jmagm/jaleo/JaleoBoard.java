/*
 * Lays out a hexagon-of-hexagons board for a pixel area and draws no background, grid or labels,
 * so cells appear only through piece skins. prepare derives even cell offsets dX and dY, the
 * origin and a six-point frame, and cellSize repeats its radius formula so the sizes match.
 * createPositions appends seven extra points through the same pixel mapping.
 */
package game.jmagm.jaleo;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

public class JaleoBoard extends HexHexBoard {

    @Override
    protected void prepare(int width, int height) {
    	int m = Math.min(width, height);
    	int border = 0;
    	int available = m - border;
    	spacing = (int)(m / (cols + 0.5)) / 2 * 2 + 1;
    	Point mid = new Point();
    	mid.setLocation(width/2, height/2);
    	// The radius is rounded down to even. With available 600 and rows 13, .75*600/15 gives r =
    	// 30, then dX = 50 (51.96 cut and evened) and dY = 44 (45 evened).
    	int r = (int)(.75 * available / (rows+2)) / 2 * 2;
    	dX = (int)(r*Math.sqrt(3)) / 2 * 2;
    	dY = (r * 3 / 2) / 2 * 2;
    	int szX = 3 * (2*cellsPerSide - 2) * dX / 2;
    	int oX = mid.x - szX / 2;
        int oY = mid.y + (cellsPerSide - 1) * dY;
        origin = new Point(oX, oY);
        // The corners use row and column indices one step beyond the grid (-1, rows,
        // 2*cellsPerSide-1).
        frame = new Point[] {
                pixel(dX, dY, origin, rows, -1),
                pixel(dX, dY, origin, rows, cellsPerSide-1),
                pixel(dX, dY, origin, cellsPerSide-1, 2*cellsPerSide-1),
                pixel(dX, dY, origin, -1, 2*cellsPerSide-1),
                pixel(dX, dY, origin, -1, cellsPerSide-1),
                pixel(dX, dY, origin, cellsPerSide-1, -1)
        };
    }
    
    @Override
    public int cellSize(Topology t, int width, int height) {
    	int m = Math.min(width, height);
    	int border = 0;
    	int available = m - border;
    	// This is the same radius as in prepare, so the returned 2*r agrees with its dX and dY.
    	int r = (int)(.75 * available / (rows+2)) / 2 * 2;
    	return 2 * r;
    }

    @Override
    public void drawBoard(Graphics2D g2dBackground, Topology t, int width, int height, Color boardCol, Color topoCol) { }

    @Override
    public void drawGrid(Graphics2D g2dBackground, Topology t, int width, int height, Color boardCol, Color topoCol) { }

    @Override
    public void drawLabels(Graphics2D g2dBackground, Topology t, int width, int height, Color boardCol, Color topoCol) { }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        // The extra points come after the inherited ones in the list and need origin, dX and dY,
        // so prepare must have run first.
        List<XYZ> positions = super.createPositions(t, width, height);
        Point p = pixel(dX, dY, origin, 12, -1);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 12, -2);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 0, 13);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 0, 14);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 0, 4);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 0, 5);
        positions.add(new XYZ(p.x, p.y));
        p = pixel(dX, dY, origin, 12, 8);
        positions.add(new XYZ(p.x, p.y));

        return positions;
    }
}
