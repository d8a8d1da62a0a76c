/*
 * Builds the piece images for Naja. One resource image is loaded, given a transparent background,
 * scaled to twice the cell size and mirrored. It is then turned into the eight orientations listed
 * in NajaConstants. addImageCopies stores each orientation for players 1 to 4, once plain and once
 * with a red drag marker, under names from key(). createGraphics returns the cell size it used.
 */
package game.nestor.naja;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class NajaSkin extends BasePieceSkin
{
    private static final String IMAGE = "serpientes.png";

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The source image is scaled to a square of twice this size.
        int spacing = Math.min(width, height);

        try
        {
            BufferedImage master = loadImage(IMAGE, spacing * 2, spacing * 2);
            BufferedImage mirror = ImageProcessing.mirrorH(master);

            // One orientation per NAJA_NAME entry, built from the master image and its mirror.
            addImageCopies(imageSets, ImageProcessing.rotateClockwise90(mirror), 0, spacing);

            addImageCopies(imageSets, ImageProcessing.rotate180(mirror), 1, spacing);

            addImageCopies(imageSets, ImageProcessing.rotateAnticlockwise90(mirror), 2, spacing);

            addImageCopies(imageSets, mirror, 3, spacing);

            addImageCopies(imageSets, ImageProcessing.rotateAnticlockwise90(master), 4, spacing);

            addImageCopies(imageSets, master, 5, spacing);

            addImageCopies(imageSets, ImageProcessing.rotateClockwise90(master), 6, spacing);

            addImageCopies(imageSets, ImageProcessing.rotate180(master), 7, spacing);
        }
        catch (Exception e)
        {
            // Any failure while loading or processing is only printed, so the map may be left
            // partly filled and spacing is still returned.
            e.printStackTrace();
        }

        return spacing;
    }

    /**
     * Puts eight map entries for the orientation nidx: a plain and a draggable image for each of
     * players 1 to 4.
     */
    private final static void addImageCopies(Map<String, ImageSet> imageSets, BufferedImage master, int nidx, int spacing)
    {
        for (int who = 1; who <= 4; ++who)
        {
            BufferedImage img = ImageProcessing.deepCopy(master);

            if (who != 4) // Player 4 keeps the original image colours.
                ImageProcessing.changeOpaquePixels(img, img.getWidth(), img.getHeight(), new int[] { NajaConstants.COLOURS[who].getRed(), NajaConstants.COLOURS[who].getGreen(), NajaConstants.COLOURS[who].getBlue(), NajaConstants.COLOURS[who].getAlpha() });

            // Offsets are in half cells. With spacing 40 and nidx 2 (OFF_X -4, OFF_Y -1), dx = -80
            // and dy = -20.
            int dx = NajaConstants.OFF_X[nidx] * spacing / 2;
            int dy = NajaConstants.OFF_Y[nidx] * spacing / 2;
            ImageSet imgSetA = new ImageSet(dx, dy, 16, img);

            imageSets.put(key(who, nidx, false), imgSetA);

            // Marker radius; spacing 40 gives r = 4 and an 8-pixel circle.
            int r = spacing / 10;

            // Create draggable version with a red marker:
            img = ImageProcessing.deepCopy(img);

            Graphics2D g2d = img.createGraphics();

            g2d.setColor(Colours.RED.getColour());
            // Continuing the example (spacing 40, nidx 2, r 4), the circle's box starts at x = 80
            // - 8 = 72 and y = 20 + 4 = 24 inside the image.
            g2d.fillOval(-dx - NajaConstants.OFF_DX[nidx] * r, -dy - NajaConstants.OFF_DY[nidx] * r, 2 * r, 2 * r);

            ImageSet imgSetB = new ImageSet(dx, dy, 16, img);

            imageSets.put(key(who, nidx, true), imgSetB);
        }
    }

    /**
     * Reads the resource, redraws it as ARGB, clears the background, then scales it to width by
     * height with transparent padding.
     */
    private final BufferedImage loadImage(String path, int width, int height) throws IOException
    {
        URL url = ResourceUtilities.locateResource(getClass(), path);
        BufferedImage img = ImageProcessing.awaitLoad(ImageIO.read(url));

        // Redraw into a known ARGB format before making the background transparent.
        BufferedImage fixed = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = fixed.createGraphics();

        g2d.drawImage(img, 0, 0, null);
        g2d.dispose();
        ImageProcessing.makeTransparent(fixed);

        return ImageProcessing.scaledImage(fixed, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
    }

    /**
     * For example, key(2, 5, true) gives "NajaSkin#2/5/o". The plain version ends in "/" with no
     * suffix.
     */
    public static String key(int who, int nidx, boolean isDraggable)
    {
        return new StringBuilder(NajaSkin.class.getSimpleName()).append("#").append(who).append("/").append(nidx).append("/").append(isDraggable ? "o" : "").toString();
    }
}
