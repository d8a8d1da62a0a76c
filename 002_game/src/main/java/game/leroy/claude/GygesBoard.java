/*
 * Lays out and draws the board for this game: a plain rectangular grid centred in the view, with
 * two columns of off-board places on each side for pieces not yet placed. cellSize derives an odd
 * cell spacing that leaves room for those columns. prepare turns that spacing into the shared
 * size, offset and margin fields. drawGrid and createPositions both call prepare first, so those
 * fields match the width and height being used. The board, label, handicap and side layers draw
 * nothing.
 */
package game.leroy.claude;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Grids;

/**
 * Enforces specific formatting for this particular game
 */
@SuppressWarnings({ "unused", "MagicNumber" })
public class GygesBoard
        extends BaseBoardSkin
    {
    protected int  spacing;
    protected int  sW,sH;
    protected int  offsetX;
    protected int  offsetY;
    protected int  marginX;
    protected int  marginY;

    @Override
    public int cellSize(final Topology topology, final int width, final int height)
        {
        final int rs = topology.dimensions()[1];
        final int cs = topology.dimensions()[0]+4;
        final int mX = marginX(topology, width, height);
        final int mY = marginY(topology, width, height);

        // Worked example with zero margins, a 6x6 topology and an 800x600 view: cs is 10, so
        // 800/10.5 gives 76, made odd as 77. The rows give 600/6.5, which is 92, then 93. The
        // smaller value, 77, wins. The /2*2+1 step always yields an odd spacing.
        final int spacingX = (int)((width-mX)/(cs+0.5))/2*2+1;
        final int spacingY = (int)((height-mY)/(rs+0.5))/2*2+1;
        return Math.min(spacingX, spacingY);
        }

    protected void prepare(final Topology t, final int width, final int height)
        {
        spacing = cellSize(t,width,height);
        sW = spacing *cols+spacing/2; // overall border each side
        sH = spacing *rows+spacing/2;
        // This centres the grid. With spacing 77 and 6 columns, sW is 462+38=500 and offsetX is
        // (800-500)/2=150.
        offsetX = (width-sW)>>1;
        offsetY = (height-sH)>>1;
        marginX = spacing /4;
        marginY = spacing /4;
        }

    @Override
    protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        // no can do
        }

    @Override
    protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        prepare(t,width,height);
        Grids.rectangleGrid(g2d, width, height, offsetX+marginX, offsetY+marginY, cols, rows, spacing, spacing, null, lo, hi, false);
        }

    @Override
    protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        // no can do
        }

    @Override
    protected void drawHandicaps(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        // no can do
        }

    @Override
    protected void drawSides(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        // no can do
        }

    @Override
    protected List<XYZ> createPositions(final Topology t, final int width, final int height)
        {
        final List<XYZ> positions = new ArrayList<>();

        prepare(t, width, height);
        for (int c=0;c<t.cellCount();c++)
            {
            // Cells run row by row, using column c%cols and row c/cols. y is measured up from the
            // bottom edge, so row 0 sits lowest.
            final int i = c%cols;
            final int j = c/cols;
            final int x = offsetX+marginX+i* spacing + spacing /2;
            final int y = height-offsetY-marginY-j* spacing - spacing /2 - 1;
            positions.add(new XYZ(x,y));
            }
        // place kangaroos
        for (int who=1;who<=2;who++)
            {
            final int x = offsetX + marginX + -1* spacing;
            final int y = height/2;
            positions.add(new XYZ(who==1?x:width-x,y));
            for (int h=1;h<=3;h++)
                {
                final int x2 = offsetX + marginX + -2* spacing + spacing /2;
                final int y2 = height/2 - spacing + spacing*(h-1);
                positions.add(new XYZ(who==1?x2:width-x2,y2));
                }
            final int x2 = offsetX + marginX + -2* spacing + spacing /2;
            final int y2 = height - offsetY - marginY - spacing/2;
            positions.add(new XYZ(who==1?x2:width-x2,y2));
            }
        return positions;
        }
    }
