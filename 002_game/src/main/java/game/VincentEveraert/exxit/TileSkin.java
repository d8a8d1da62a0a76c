/*
 * Draws three hexagon tile images, one each for indices 0, 1 and 2, and stores them under key(who)
 * in imageSets. Each index pairs a fill colour with an edge colour from two parallel arrays. The
 * hexagon has its points at the top and bottom and fills the full cell height. createGraphics
 * returns -1.
 */
package game.VincentEveraert.exxit;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class TileSkin extends BasePieceSkin
{
    /**
     * This is the render method.
     * Modify as appropriate to change the board graphics.
     */
    @Override
    public int createGraphics(Topology t, int cellWidth, int cellHeight, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // Both arrays must stay the same length as the loop range of 0..2.
        final Colours[] fills = new Colours[] {Colours.SILVER,Colours.BLACK,Colours.RED};
        final Colours[] edges = new Colours[] {Colours.SILVER,Colours.GRAPHITE,Colours.MAROON};
        for (int who=0;who<=2;who++)
        {
            int width = cellWidth;
            int height = cellHeight;
            int cw = width/2;
            int ch = height/2;
            // dw is half the width of a regular hexagon whose point-to-point height equals height.
            // For height=80, dw=34, so the vertices span x=6..74 around cw=40.
            int dw = (int)(height * Math.sqrt(3)/4);
            // The vertices run clockwise from the upper left: upper left, top, upper right, lower
            // right, bottom, lower left.
            int[][] points=new int[][] {{cw-dw,height/4},{cw,0},{cw+dw,height/4},{cw+dw,3*height/4},{cw,height},{cw-dw, 3*height/4}};

            final BufferedImage imgMaster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // fill and outline the hexagon
            final Graphics2D g2d = imgMaster.createGraphics();
            GeneralPath path = new GeneralPath();
            path.moveTo(points[0][0], points[0][1]);
            for(int i = 1; i < points.length; i++)
            {
                path.lineTo(points[i][0], points[i][1]);
            }
            path.closePath();
            g2d.setColor(fills[who].getColour());
            g2d.fill(path);
            g2d.setColor(edges[who].getColour());
            g2d.draw(path);

            // centred on the cell
            final ImageSet imgSet = new ImageSet(-cw, -ch, 16, imgMaster);
            imageSets.put(key(who), imgSet);
        }
        return -1;
    }

    public static String key(int who)
    {
        // For example who=2 gives "TileSkin#2".
        return TileSkin.class.getSimpleName() + "#"+who;
    }


}
