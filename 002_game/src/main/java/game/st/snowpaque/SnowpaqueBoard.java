/*
 * Board skin that ignores the supplied colours, filling the table with a black-to-dark-blue felt
 * background.
 */
package game.st.snowpaque;

import aiai.core.graphics.FeltTexture;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

public class SnowpaqueBoard extends HexHexBoard
{


    @Override
    public BufferedImage drawTable(Topology t, int width, int height, Color xlo, Color xhi) {
        Color hi = new Color(0,0,80);
        Color lo = Color.BLACK;
        return FeltTexture.createArbitraryBackground(lo,hi,width,height);
    }


    /**
     * Left empty, so no cell outlines are painted over the table.
     */
    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {

    }

}
