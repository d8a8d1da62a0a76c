/*
 * Loads the turtle and egg images for indices 1 to 3, fits them to a hexagonal cell, and stores
 * two versions of each in imageSets. The second version has an "x" added to its key. Index 0 has
 * no image and is skipped. The size used is the smaller of width and height, and createGraphics
 * returns it.
 */
package game.VincentEveraert.tortuga;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * Tortuga skin
 *
 */
public class PieceSkin extends BasePieceSkin
{
    final static String[] IMAGES = new String[]{null,"green_turtle.png","red_turtle.png","turtle_egg.png"};

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {

        int spacing = Math.min(width, height);

        for (int idx = 1; idx< IMAGES.length; idx++)
            renderForHex(imageSets, spacing, idx);

        return spacing;
    }

    private void renderForHex(Map<String, ImageSet> imageSets, int spacing, int idx) {

        // spacing/2 is integer division before widening to double. cY is the hexagon's
        // half-height, spacing/sqrt(3).
        double cX = spacing/2;
        double cY = spacing/Math.sqrt(3);


        try {
            URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
            BufferedImage imgBitmap = ImageIO.read(url);
            // Light pixels are recoloured and an outline is added before scaling.
            ImageProcessing.changeLightPixels(imgBitmap,imgBitmap.getWidth(),imgBitmap.getHeight(), new int[]{0, 0, 0, 0});

            ImageProcessing.outline(imgBitmap,0,0,0,255);

            // scale and pad to the same size as the hexagon

            final BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int)cX*2, (int)cY*3/2, ImageProcessing.Fit.TRANSPARENT_PAD);

            imageSets.put(key(idx), new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img));
            // shrimped version

            final BufferedImage imgShrimp = ImageProcessing.shrimpify(img, 100);
            // The "x" version reuses the offsets of the unshrimped image, so both centre on the
            // same point.
            imageSets.put(key(idx)+"x", new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, imgShrimp));

        } catch (IOException e) {
            // A failed read is printed and leaves out only this index's two images. The remaining
            // indices are still loaded.
            e.printStackTrace();
        }
    }



    public static String key(int idx) {
        return PieceSkin.class.getSimpleName() + "#" + idx;
    }

}
