/*
 * Lays out a hex board centred at three quarters of the panel width and adds a 12 by 22 grid of
 * extra positions over the left half, which Stack22's off-board indices address. drawGrid then
 * outlines the OPPT_CELLS block of that grid.
 */
package game.nestor.stack22;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

public class Stack22Board extends HexHexBoard {

    @Override
    protected void prepare(int width, int height) {
        int maxFit = Math.min(width / 2, height);
        int marginOuter = maxFit / 12;

        int sz = (maxFit - 2 * marginOuter);

        // Rounds down to an even number and adds 1, so spacing is always odd.
        spacing = ((int) ((sz) / (cols + 0.5))) / 2 * 2 + 1;
        Point mid = new Point();
        mid.setLocation((width / 2 + width / 4), height / 2);

        // The /2*2 steps keep u, dX and dY even; cellSize repeats this u formula, so the two must
        // change together.
        int u = (int) (0.75 * (maxFit - 2 * marginOuter) / (rows + 2)) / 2 * 2;
        dX = (int) (u * Math.sqrt(3)) / 2 * 2;
        dY = (u * 3) / 2 / 2 * 2;
        int frameSize = 3 * (cellsPerSide * 2 - 2) * dX / 2;
        int oX = mid.x - frameSize / 2;
        int oY = mid.y + (cellsPerSide - 1) * dY;

        origin = new Point(oX, oY);

        frame = new Point[6];
        frame[0] = pixel(dX, dY, origin, rows, -1);
        frame[1] = pixel(dX, dY, origin, rows, cellsPerSide - 1);
        frame[2] = pixel(dX, dY, origin, cellsPerSide - 1, 2 * cellsPerSide - 1);
        frame[3] = pixel(dX, dY, origin, -1, 2 * cellsPerSide - 1);
        frame[4] = pixel(dX, dY, origin, -1, cellsPerSide - 1);
        frame[5] = pixel(dX, dY, origin, cellsPerSide - 1, -1);

    }

    @Override
    public int cellSize(Topology topology, int width, int height) {
        int maxFit = Math.min(width / 2, height);
        int marginOuter = maxFit / 12;
        int u = (int) (0.75 * (maxFit - 2 * marginOuter) / (rows + 2)) / 2 * 2;
        // For example, u = 34 gives a size of 56.
        int size = (int) (1.65 * u);
        return size;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology topology, int width, int height, Color lo, Color hi) {
        // NOOP
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology topology, int width, int height, Color lo, Color hi) {

        super.drawGrid(g2dBoard, topology, width, height, lo, hi);

        List<XYZ> pos = createPositions(topology, width, height);
        // Top-left is cellCount + 92 - 1 - 24 = cellCount + 67, row 5 column 7, one column left of
        // and two rows above the block; bottom-right is cellCount + 178 + 1 + 12 = cellCount +
        // 191, row 15 column 11.
        XYZ tl = pos.get(topology.cellCount() + Stack22.OPPT_CELLS[0] - 1 - 2 * Stack22.MAX_ORIENTATIONS);
        XYZ br = pos.get(topology.cellCount() + Stack22.OPPT_CELLS[Stack22.OPPT_CELLS.length - 1] + 1 + Stack22.MAX_ORIENTATIONS);
        g2dBoard.drawRect(tl.x, tl.y + (height / 9 / 2), br.x - tl.x, br.y - tl.y - spacing);
    }

    @Override
    public List<XYZ> createPositions(Topology topology, int width, int height) {
        // Runs first so dX, dY, origin, frame and spacing match this width and height before the
        // inherited positions are built.
        prepare(width, height);
        List<XYZ> positions = super.createPositions(topology, width, height);
        // Each of the 12 columns is width/2/12 wide and each of the 22 rows height/22 tall; slot
        // centres are appended row by row, so slot (x, y) sits y*12 + x entries after the
        // inherited ones.
        int gapX = width / 2 / 12;
        int gapY = height / 22;
        for (int y = 0; y < 22; y++) {
            for (int x = 0; x < 12; x++) {
                positions.add(new XYZ(gapX / 2 + gapX * x, gapY / 2 + gapY * y));
            }
        }
        return positions;
    }

    public Point getSpacing() {
        return new Point(dX, dY);
    }
}
