package game.st.slg;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.List;

import world.board.skin.RectangleBoard;

/**
 * Rectangle board drawn with diamond dots at the grid corners, with extra positions for the edges between cells.
 */
public class SLGBoard extends RectangleBoard
{

    /**
     * Herein we draw the board with a general colour, then a diamond dot at each grid corner.
     */
    @Override
    public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
    {
        prepare(t, width, height);

        // prepare blank context of general colour
        g2d.setColor( Colours.ALICE_BLUE.getColour());
        g2d.fillRect(0, 0, width, height);
        // darken the background
        Color dark = new Color(0, 0, 0, 100);
        g2d.setColor(dark);
        g2d.fillRect(0, 0, width, height);

        int ROWS = t.dimensions()[1];
        int COLS = t.dimensions()[0];

        int r = spacing/8;

        for(int row = 0;row <= ROWS;row++)
        {
            for(int col=0;col<=COLS;col++)
            {
                int x = marginX + col*spacing;
                int y = marginY+ row*spacing;
                GeneralPath p = new GeneralPath();
                p.moveTo(offsetX+x-r,offsetY+ y);
                p.lineTo(offsetX+ x,offsetY+ y+r);
                p.lineTo(offsetX+x+r,offsetY+ y);
                p.lineTo(offsetX+ x,offsetY+ y-r);
                p.closePath();

                g2d.fill(p);
            }
        }

    }

    /**
     * Adds to the cell positions the midpoints between neighbouring cells: first the vertical edges row by row,
     * then the horizontal edges.
     */
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        List<XYZ> positions = super.createPositions(t,width,height);

        int ROWS = t.dimensions()[1];
        int COLS = t.dimensions()[0];

        for(int row = 0;row < ROWS;row++)
        {
            // Starting at col -1 includes the left outer edge, giving COLS + 1 vertical edges per
            // row.
            for(int col=-1;col<COLS;col++)
            {
                XYZ pos1 = calcPos(width, height,col,row);
                XYZ pos2 = calcPos(width, height,col+1,row);
                // in the middle
                positions.add(new XYZ((pos1.x+pos2.x)/2, (pos1.y+pos2.y)/2));

            }
        }

        // Starting at row -1 includes the top outer edge, giving ROWS + 1 horizontal edges per
        // column.
        for(int row = -1;row < ROWS;row++)
        {
            for(int col=0;col<COLS;col++)
            {
                XYZ pos1 = calcPos(width, height,col,row);
                XYZ pos2 = calcPos(width, height,col,row+1);
                // in the middle
                positions.add(new XYZ((pos1.x+pos2.x)/2, (pos1.y+pos2.y)/2));

            }
        }

        return positions;
    }

    /**
     * Maps one side of a cell to the display position of that edge.
     * Directions 1 and 3 use the vertical edge positions, 0 and 2 the horizontal ones.
     */
    public static int internalToDisplay(Topology t,int cell,int dirn)
    {
        int[] coords = t.getCell(cell).gridPos;
        int ROWS = t.dimensions()[1];
        int COLS = t.dimensions()[0];

        switch (dirn)
        {
            case 0:
                // Offsets skip the cells and then the ROWS*(COLS+1) vertical edges, with COLS
                // horizontal edges per row; e.g. a 3x3 board puts cell (1,1) side 0 at
                // 9 + 12 + 6 + 1 = 28.
                return t.cellCount() + ROWS*(COLS+1) + COLS*(coords[1]+1) +coords[0];
            case 1:
                // Vertical edges sit after the cells, COLS + 1 per row. Side 1 is the edge to the
                // right of the cell, so coords[0] + 1.
                return t.cellCount() + coords[1]*(COLS+1) + coords[0]+1;
            case 2:
                return t.cellCount() + (ROWS*(COLS+1)) +  COLS*coords[1] +coords[0];
            case 3:
                return t.cellCount() + (coords[1]*(COLS+1)) + coords[0];
            default:
                return -1;
        }
    }

    /**
     * @return offset past the cell and edge positions.
     */
    public static int dotStart(Topology t)
    {
        int ROWS = t.dimensions()[1];
        int COLS = t.dimensions()[0];
        // Cells, then vertical edges, then horizontal edges; any further positions start here.
        return t.cellCount() + (ROWS*(COLS+1) + +COLS*(ROWS+1));
    }
}
