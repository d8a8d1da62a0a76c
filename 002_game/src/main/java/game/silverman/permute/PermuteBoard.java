/*
 * Draws the board in three parts: a black background filling the whole image, a sand-coloured
 * rectangle for the playing area, and a grid of cols by rows cells inset by the margins. The board
 * and grid methods each call prepare with the current topology and size before they read the
 * inherited layout fields.
 */
package game.silverman.permute;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class PermuteBoard extends RectangleBoard
{
    private static final Color BASE_COLOUR = Colours.BLACK.getColour();
    private static final Color BOARD_COLOUR = Colours.SAND_DUNE.getColour();
	
    public PermuteBoard()
        {
        }
    
    @Override
    protected void drawBoard(final Graphics2D g2d,final Topology t,final int width, final int height, final Color lo, final Color hi)
        {
        prepare(t,width,height);
        
        g2d.setColor(BOARD_COLOUR);
        g2d.fillRect(offsetX, offsetY, sW, sH);
        }
    
    @Override
    protected void drawGrid(final Graphics2D g2d,final Topology t,final int width, final int height, final Color lo, final Color hi)
        {
        prepare(t,width,height);
        
        // The grid starts at the board offset plus its margin and uses one spacing value for both
        // column and row pitch.
        Grids.rectangleGrid
            (
            g2d,
            width,
            height,
            offsetX+marginX,offsetY+marginY,
            cols,rows,
            spacing,spacing,
            null,
            lo,hi,
            false
            );
        }
    
    @Override
    protected BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo, final Color hi)
        {
        BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();    
        g2d.setColor(BASE_COLOUR);
        g2d.fillRect(0,0,width,height);
        // dispose frees the graphics context, but the image stays valid for the caller.
        g2d.dispose();
        return bi;
        }
}
