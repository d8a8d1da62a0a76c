/*
 * Draws one hexagonal zone tile image per player, filled and outlined in ivory for player 1 and
 * dark brown for player 2. Each image is stored in imageSets under key(who), which
 * Seesaw.drawables looks up to show claimed zone cells beneath the pieces.
 */
package game.amundsen.seesaw;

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

/**
 * Game-specific skin backed by image sets: TileSkin.
 * 
 */
public class TileSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology t, int cellWidth, int cellHeight, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // Colours are indexed by player number, with index 0 left unused.
        Colours[] fills = new Colours[3];
        fills[1] = Colours.IVORY;
        fills[2] = Colours.DARK_BROWN;

        Colours[] edges = new Colours[3];
        edges[1] = Colours.IVORY;
        edges[2] = Colours.DARK_BROWN;

        for (int who = 1; who <= numPlayers; who++)
        {
            double width = cellWidth * 1.25;
            double height = cellHeight * 1.25;

            double cw = width / 2.0;
            double ch = height / 2.0;

            // Calculate points
            double dw = (int) (height * Math.sqrt(3.0) / 4.0);

            // Points are (x, y) pairs forming a hexagon pointed at x = 0 and x = height, with flat
            // edges at y = cw ± dw, where dw is height·√3/4 truncated to an int. Example: cells of
            // 40 give width = height = 50, cw = 25 and dw = 21, so the vertices are (12.5, 4), (0,
            // 25), (12.5, 46), (37.5, 46), (50, 25) and (37.5, 4).
            double[][] points = {
                    { height / 4.0, cw - dw },

                    { 0, cw },

                    { height / 4.0, cw + dw },

                    { 3.0 * height / 4.0, cw + dw },

                    { height, cw },

                    { 3.0 * height / 4.0, cw - dw } 
            };

            // Start drawing
            BufferedImage imgMaster = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_ARGB);

            // offset and draw
            Graphics2D g2d = imgMaster.createGraphics();

            // tile shape
            GeneralPath path = new GeneralPath();

            path.moveTo(points[0][0], points[0][1]);
            for (int i = 1; i < points.length; i++)
                path.lineTo(points[i][0], points[i][1]);

            path.closePath();

            g2d.setColor(fills[who].getColour());
            g2d.fill(path);

            g2d.setColor(edges[who].getColour());
            g2d.draw(path);

            // Put into my ImageSet
            ImageSet imgSet = new ImageSet(-(int) cw, -(int) ch, 16, imgMaster);

            imageSets.put(key(who), imgSet);
        }

        return -1;
    }

    public static String key(int who)
    {
        // Yields keys such as TileSkin#1, the same strings Seesaw.drawables passes for zone cells.
        return TileSkin.class.getSimpleName() + "#" + who;
    }
}
