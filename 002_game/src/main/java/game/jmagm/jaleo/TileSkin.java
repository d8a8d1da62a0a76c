/*
 * Draws one filled, outlined hexagon image sized to the cell and registers it under key(), centred
 * on its anchor by offsets of half the width and half the height.
 */
package game.jmagm.jaleo;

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

public class TileSkin extends BasePieceSkin {

    @Override
    public int createGraphics(Topology t, int cellWidth, int cellHeight, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        int width = cellWidth;
        int height = cellHeight;

        int cw = width / 2;
        int ch = height / 2;
        // This is the half-width of a regular hexagon whose point-to-point height is height; with
        // height 40, dw = 17, so the hexagon spans 34 pixels across.
        int dw = (int)(height * Math.sqrt(3)/4);
        // The vertices run clockwise on screen from the upper left, with points at top centre and
        // bottom centre, so the hexagon is pointy-topped.
        int[][] points = new int[][]{
                {cw - dw, height/4}, {cw, 0}, {cw + dw, height/4},
                {cw + dw, 3*height/4}, {cw, height}, {cw - dw, 3*height/4}
        };
        BufferedImage imgMaster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = imgMaster.createGraphics();

        GeneralPath path = new GeneralPath();
        path.moveTo(points[0][0], points[0][1]);
        for (int i = 1; i < points.length; ++i) {
            path.lineTo(points[i][0], points[i][1]);
        }
        path.closePath();
        g2d.setColor(Colours.BRICK.getColour());
        g2d.fill(path);
        g2d.setColor(Colours.DARK_RED.getColour());
        g2d.draw(path);
        ImageSet imgSet = new ImageSet(-cw, -ch, 16, imgMaster);
        imageSets.put(key(), imgSet);
        return -1;
    }

    public static String key() { return TileSkin.class.getSimpleName(); }
}
