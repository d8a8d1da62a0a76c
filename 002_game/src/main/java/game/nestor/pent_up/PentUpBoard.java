/*
 * Lays out the Pent Up board, with nine cell columns reserved on the left for off-board pieces.
 * prepare sizes the grid and centres it in the space that is left. createPositions adds 96
 * off-board positions after the board cells, numbered as PentUp numbers them. drawGrid frames the
 * opponent block.
 */
package game.nestor.pent_up;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import world.board.skin.RectangleBoard;

public class PentUpBoard extends RectangleBoard
{
    @Override
    protected void prepare(Topology t, int width, int height)
    {
        spacing = cellSize(t, width, height);
        sW = spacing * cols + spacing / 2;
        sH = spacing * rows + spacing / 2;

        // Matches the nine extra columns that cellSize counts.
        int reserved = spacing * 9;

        // The shift binds after the subtraction, so it halves the spare width to centre the grid
        // to the right of the reserved strip.
        offsetX = reserved + ((width - reserved) - sW >> 1);
        offsetY = (height - sH) >> 1;
        marginX = spacing / 4;
        marginY = spacing / 4;
    }

    @Override
    public int cellSize(Topology topology, int width, int height)
    {
        int rs = topology.dimensions()[1];
        int cs = topology.dimensions()[0] + 9;

        int marginX = marginX(topology, width, height);
        int marginY = marginY(topology, width, height);

        // Rounds down to an even number, then adds one, so spacing is always odd. For example, 800
        // / 19.5 gives 41, then 40, then 41.
        int spacingX = (int)((width  - marginX) / (cs + 0.5)) / 2 * 2 + 1;
        int spacingY = (int)((height - marginY) / (rs + 0.5)) / 2 * 2 + 1;

        return Math.min(spacingX, spacingY);
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        // Deliberately left empty.
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        super.drawGrid(g2dBoard, t, width, height, lo, hi);

        List<XYZ> pos = createPositions(t, width, height);
        // Starts one row (eight slots) above the first opponent cell, so the frame also covers the
        // title row.
        XYZ tl = pos.get(t.cellCount() + PentUp.OPPT_CELLS[0] - PentUp.MAX_ORIENTATIONS);
        XYZ br = pos.get(t.cellCount() + PentUp.OPPT_CELLS[PentUp.OPPT_CELLS.length - 1]);

        // The frame extends half a cell to the left, top and right, and a full cell below the last
        // cell's centre.
        g2dBoard.drawRect(tl.x - spacing / 2, tl.y - spacing / 2, br.x - tl.x + spacing, br.y - tl.y + spacing * 3 / 2);
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        List<XYZ> positions = super.createPositions(t, width, height);

        int gapX = spacing;
        // Rows step by height / 12 whatever the spacing. Columns step by spacing, starting 1.5
        // cells in.
        int gapY = height / 12;

        // Index y * 8 + x after the board cells matches PentUp's row * MAX_ORIENTATIONS + column
        // numbering.
        for (int y = 0; y < 12; ++y)
            for (int x = 0; x < 8; ++x)
                positions.add(new XYZ(gapX + gapX / 2 + (gapX * x), gapY / 2 + (gapY * y)));

        return positions;
    }

    public Point getSpacing()
    {
        return new Point(spacing, spacing);
    }
}
