/*
 * Builds one raised square image for each colour in the array and puts it in the shared image-set
 * map, under a key built by key(who). Index 0 of the array is skipped, so colour i is drawn for
 * player i.
 */
package game.rey_alicea.desdemona;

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

    private final Color[] COLOURS;

    public SquareSkin(Color[] colours) {
        COLOURS = colours;
    }

    @Override
    public int createGraphics(Topology t, 
                              int spacing, 
                              int pieceSize, 
                              Map<String, ImageSet> imageSets, 
                              int numPlayers, 
                              EnumSet<DisplayFlag> flags) {

        for (int who = 1; who < COLOURS.length; ++who) {
            BufferedImage imgSquare = squareImage(spacing, COLOURS[who]);
            // The negative half-width and half-height offsets anchor the image on its centre, so a
            // spacing of 40 gives an offset of (-20, -20).
            ImageSet imgSet = new ImageSet(-imgSquare.getWidth() / 2, -imgSquare.getHeight() / 2, 16, imgSquare);
            imageSets.put(key(who), imgSet);
        }
        return spacing;
    }

    /**
     * Keys look like "SquareSkin#2" for player 2, and lookups must build them the same way to find
     * the image.
     */
    public static String key(int who) {
        return SquareSkin.class.getSimpleName() + "#" + who;
    }
    
    private static BufferedImage squareImage(int width, Color baseColour) {
        int size = width;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setPaint(baseColour);
        g2d.fill3DRect(0, 0, width, width, true);
        return img;
    }
}
