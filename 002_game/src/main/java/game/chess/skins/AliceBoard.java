/*
 * Lays out two rectangular half-boards of cols/2 columns each, side by side with a one-cell gap,
 * and maps cells to pixel centres. prepare derives spacing, board size, centring offsets and
 * margins from the canvas size into shared fields, so every drawing and position method calls it
 * before using them. calcPos adds the gap for right-half columns, and createPositions lists
 * centres in cell order.
 */
package game.chess.skins;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

/**
 * Board skin for Alice Chess: two half-boards side by side with a gap between them.
 *
 */
public final class AliceBoard extends RectangleBoard
{
    /**
     * Counts one extra column for the gap, divides each free dimension by cells plus half a cell,
     * then rounds down to even and adds one so spacing is odd; 760 free pixels over 9 columns
     * gives 760/9.5 = 80, then 81. The smaller result fits both ways.
     */
    @Override
	public int cellSize(Topology topology, int width, int height)
    {
        int rs = topology.dimensions()[1];
        int cs = topology.dimensions()[0] + 1;
        int mx = marginX(topology, width, height);
        int my = marginY(topology, width, height);
        int spacingX = (int)((width - mx) / (cs + 0.5))/2*2 + 1;
        int spacingY = (int)((height - my) / (rs + 0.5))/2*2 + 1;
        return Math.min(spacingX, spacingY);
    }

    @Override
    protected void prepare(Topology t,int width, int height)
    {
        spacing = cellSize(t,width, height);
        sW = spacing*cols + spacing/2;
        sH = spacing*rows + spacing/2;
        // Centres the width of both halves plus the one-cell gap; the shift halves the leftover
        // space.
        offsetX = (width - sW - spacing)>>1;
        offsetY = (height - sH)>>1;
        marginX = spacing/4;
        marginY = spacing/4;
    }

    @Override
	public final void drawBoard(Graphics2D g2d,Topology t,int width, int height,Color lo, Color hi)
    {
        prepare(t,width, height);
        // One checkered image, half the columns wide, is drawn twice, the second copy cols/2 + 1
        // cells further right, leaving exactly one empty cell between halves.
        BufferedImage imgWood = Grids.checkeredBoard(marginX, marginY, sW - spacing*cols/2, sH,
                                           cols/2, rows, spacing, spacing);
        g2d.drawImage(imgWood, offsetX, offsetY, null);
        g2d.drawImage(imgWood, offsetX + spacing*(1+cols/2), offsetY, null);
    }

    @Override
	protected void drawGrid(Graphics2D g2d,Topology t,int width, int height,Color lo, Color hi)
    {
        prepare(t,width, height);
        Grids.rectangleGrid(g2d, width, height, offsetX + marginX, offsetY + marginY,
                             cols/2, rows, spacing, spacing, null, lo, hi, false);
        Grids.rectangleGrid(g2d, width, height, offsetX + marginX + spacing*(1 + cols/2), offsetY + marginY,
                cols/2, rows, spacing, spacing, null,lo, hi,false);
    }

    @Override
	protected void drawLabels(Graphics2D g2d,Topology t,int width, int height,Color lo, Color hi)
    {
    }

    @Override
	protected XYZ calcPos(int width, int height,int col, int row)
    {
        // Columns from cols/2 upward skip one spacing for the gap; y counts up from the bottom, so
        // row 0 is lowest.
        int x = offsetX + marginX + col*spacing + spacing/2 + (col>=cols/2?spacing:0);
        int y = height - offsetY - marginY - row*spacing - spacing/2 - 1;
        return new XYZ(x,y);
    }

    @Override
	protected List<XYZ> createPositions(Topology t, int width, int height)
    {
        List<XYZ> positions = new ArrayList<XYZ>();
        prepare(t,width, height);
        for (int cell=0;cell<t.cellCount();cell++)
        {
            // Cells run row by row, so list index equals cell number.
            int col = cell%cols;
            int row = cell/cols;
            positions.add(calcPos(width,height,col,row));
        }
        return positions;
    }
}
