/*
 * Sizes a hexagonal board of hexagonal cells to fit the given area and lists where its cells are
 * drawn. prepare works from the smaller of width and height. It fills the inherited spacing, dX,
 * dY, origin and frame fields. createPositions and the inherited pixel helper then use those
 * fields to turn board coordinates into pixel positions. createPositions reads dX, dY and origin,
 * so it depends on prepare having run for the current size. The grid, label and board drawing
 * overrides are empty.
 */
package game.VincentEveraert.exxit;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

public class ExxitBoard extends HexHexBoard{
    @Override
    protected void prepare(int width, int height) {
        int maxFit = Math.min(width, height);
        int marginOuter = 0;
        int sz = maxFit - 2 * marginOuter;

        // Halving and doubling in integer arithmetic makes the value even, and +1 makes it odd.
        // For example sz=600 and cols=11 give 600/11.5=52.17, then 52, then 53.
        spacing = (int)(sz / (cols + 0.5)) / 2 * 2 + 1;

        Point mid = new Point();
        mid.setLocation(width / 2, height / 2);

        // work from that out to compute points of interest
        int u = (int)(0.75 * (maxFit - 2 * marginOuter) / (rows + 2)) / 2 * 2; // 0.75 factor to get nice spacing...
        // Both offsets are forced even. With u=34, dX=(int)58.9 gives 58, and dY=51/2*2 gives 50.
        dX = (int)(u * Math.sqrt(3)) / 2 * 2;
        dY = u*3/2 / 2 * 2;
        int frameSize = 3 * (cellsPerSide*2-2) * dX / 2;

        // now we need the centre of the three-fold board
        int oX = (mid.x - frameSize/2);
        // oX shifts left by half the frame width to centre it horizontally. oY moves down from the
        // middle by cellsPerSide-1 row steps.
        int oY = mid.y + (cellsPerSide-1) * dY;

        origin = new Point(oX, oY);
        frame = new Point[6];
        // Each corner uses an index of -1, rows or 2*cellsPerSide-1 on at least one axis, which
        // lies outside the cell index range.
        frame[0] = pixel(dX, dY, origin, rows, -1);
        frame[1] = pixel(dX, dY, origin, rows, cellsPerSide-1);
        frame[2] = pixel(dX, dY, origin, cellsPerSide-1, 2 * cellsPerSide - 1);
        frame[3] = pixel(dX, dY, origin, -1, 2 * cellsPerSide - 1);
        frame[4] = pixel(dX, dY, origin, -1, cellsPerSide-1);
        frame[5] = pixel(dX, dY, origin, cellsPerSide - 1, -1);
    }

    @Override
    public int cellSize(Topology topology, int width, int height) {
        int maxFit = Math.min(width, height);
        int marginOuter = 0;
        // work from that out to compute points of interest
        int u = (int)(0.75 * (maxFit - 2 * marginOuter) / (rows + 2)) / 2 * 2;
        return 2*u;
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
    }

    @Override
    public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {

    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {

        // first add nodes to the board

        List<XYZ> positions = super.createPositions(t,width,height);
        // Seven extra positions are appended after the inherited ones, in this fixed order. Each
        // one takes the next list index.
        Point pixel= pixel(dX, dY, origin, 12, -1); // 12
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 12, -2); // 12
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 0, 13); // 13
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 0, 14); // 14
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 0, 4); // 4
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 0, 5); // 5
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 12, 8); // 8
        positions.add(new XYZ(pixel.x, pixel.y));


        return positions;
    }

}
