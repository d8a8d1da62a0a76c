/*
 * Draws one solid black square for barrier cells and stores it in the shared image map under the
 * class's simple name, which key() returns so other code can find the image.
 */
package game.lazovic.tankchess;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static java.lang.Math.min;

public class BarrierSkin extends BasePieceSkin
{
    @Override public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The side is the smaller cell dimension, so a 60 by 40 cell gives a 40 by 40 image with
        // both offsets at -20.
        int spacing = min(width, height);
        BufferedImage img = new BufferedImage(spacing, spacing, TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();

        g2d.setColor(Color.BLACK);
        g2d.fillRect(0,0, spacing,spacing);

        ImageSet imgSet = new ImageSet(-spacing/2,-spacing/2, 16, img);
        imageSets.put(key(), imgSet);
        return spacing;
    }


    public static String key() { return BarrierSkin.class.getSimpleName(); }
}
