/*
 * Draws one raised square tile per player, player 1 in graphite and player 2 in ivory, each sized
 * to the smaller cell dimension. The tiles are stored in the shared image map under keys that
 * Othellito.drawables looks up by owner.
 */
package game.jli.othellito;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SquareSkin extends BasePieceSkin {

    @Override
    public int createGraphics(Topology top, int width, int height, Map<String, ImageSet> imageSets,
                              int numPlayers, EnumSet<DisplayFlag> flags) {
        // Tiles are square, so the smaller dimension is used: width 50 and height 40 give 40-pixel
        // tiles.
        int size = Math.min(width, height);
        BufferedImage p1tile = squareImage(size, Colours.GRAPHITE.getColour());
        // Offsets of -size/2 centre the tile on the draw point.
        ImageSet imgSetFrom = new ImageSet(-size/2, -size/2, 16, p1tile);
        imageSets.put(key(1), imgSetFrom);

        BufferedImage p2tile = squareImage(size, Colours.IVORY.getColour());
        ImageSet imgSetTo = new ImageSet(-size/2, -size/2, 16, p2tile);
        imageSets.put(key(2), imgSetTo);

        return size;
    }

    // ----- static methods ------------------------------------------------------------------------

    public static String key(int who) {
        // Keys look like "SquareSkin#1"; the caller passes the owner number 1 or 2.
        return SquareSkin.class.getSimpleName() + "#" + who;
    }

    private static BufferedImage squareImage(int width, Color baseColour) {
        int sz_master = width;
        // ARGB means that pixels left unpainted stay transparent.
        BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = img_master.createGraphics();

        g2d_master.setPaint(baseColour);
        // The one-pixel inset leaves a transparent margin: for width 40 the filled square is 38×38
        // starting at (1,1). The last argument, true, draws it with a raised 3D edge.
        g2d_master.fill3DRect(1, 1, width - 2, width - 2, true);
        return img_master;
    }

}
