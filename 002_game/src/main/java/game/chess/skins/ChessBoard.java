/*
 * Paints the standard board as one checkered image of cols by rows cells, after the inherited
 * prepare sets spacing, size, margins and offsets for the canvas.
 */
package game.chess.skins;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

/**
 * Board skin for the standard checkered chess board.
 *
 */
public final class ChessBoard extends RectangleBoard
{
    @Override
	public final void drawBoard(Graphics2D g2d,Topology t,int width, int height, Color lo,Color hi)
    {
        prepare(t,width, height);
        BufferedImage imgWood = Grids.checkeredBoard(marginX,marginY,sW,sH,cols,rows,spacing,spacing);
        g2d.drawImage(imgWood,offsetX,offsetY,null);
    }
}
