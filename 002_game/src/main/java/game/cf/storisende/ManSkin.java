/*
 * Builds the images for stacks of one to seven men for players 1 and 2. createGraphics loads two
 * bitmaps per player, makes them transparent, scales and outlines them, then composes each count
 * onto its own canvas. Each canvas is stored in the caller's imageSets map under key(who, count),
 * which callers use to look the image up again.
 */
package game.cf.storisende;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class ManSkin extends BasePieceSkin
{
    /**
     * Highest stack drawn; createGraphics builds one image for each count from 1 up to this.
     */
    public static final int MAX_MEN_PER_TILE = 7;
    /**
     * Indexed by player number, as are IMAGES_W and OUTLINES; slot 0 is null and never read
     * because the loop starts at 1.
     */
    private static final String[] IMAGES = new String[] { null, "m_w.png", "m_b.png" };
    private static final String[] IMAGES_W = new String[] { null, "mf_w200.png", "mf_b200.png" };
    private static final int[][] OUTLINES = new int[][] { null, new int[] { 0, 0, 0, 255 }, new int[] { 255, 255, 255, 255 } };

    public ManSkin()
    {
        super();
    }

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The canvas is spacing wide and spacing*2/sqrt(3) tall, truncated: spacing 60 gives a 60
        // by 69 canvas.
        int spacing = Math.min(width, height);
        try
        {
            // create the W,B images
            for(int who = 1; who < IMAGES.length; who++)
            {
                // The base image and the second image below go through the same steps: located
                // beside this class, made transparent, padded to width by height, and outlined
                // with the player's outline values.
                URL url = ResourceUtilities.locateResource(getClass(), IMAGES[who]);
                BufferedImage imgBitmap = ImageIO.read(url);
                ImageProcessing.makeTransparent(imgBitmap);
                BufferedImage scaled = ImageProcessing.scaledImage(imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
                ImageProcessing.outline(scaled, OUTLINES[who]);

                URL urlW = ResourceUtilities.locateResource(getClass(), IMAGES_W[who]);
                BufferedImage imgBitmapW = ImageIO.read(urlW);
                ImageProcessing.makeTransparent(imgBitmapW);
                BufferedImage scaledW = ImageProcessing.scaledImage(imgBitmapW, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
                ImageProcessing.outline(scaledW, OUTLINES[who]);

                // Count 1 draws the base image once and count 2 draws the second image once. From
                // 3 on, the base image is drawn exactly count times, at offsets taken from
                // fractions of its own width and height.
                for(int count = 1; count <= MAX_MEN_PER_TILE; count++)
                {
                    BufferedImage img = new BufferedImage(spacing, (int) (2 * spacing / Math.sqrt(3)), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = img.createGraphics();
                    switch(count)
                    {
                        case 1:
                            g2d.drawImage(scaled, 0, 0, null);
                            break;
                        case 2:
                            g2d.drawImage(scaledW, 0, 0, null);
                            break;
                        case 3:
                            g2d.drawImage(scaled, 0, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, -scaled.getWidth() / 4, 0, null);
                            g2d.drawImage(scaled, scaled.getWidth() / 4, 0, null);
                            break;
                        case 4:
                            g2d.drawImage(scaled, -scaled.getHeight() / 10, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, -scaled.getWidth() / 4, 0, null);
                            g2d.drawImage(scaled, scaled.getWidth() / 4, 0, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 10, scaled.getHeight() / 10, null);
                            break;
                        case 5:
                            g2d.drawImage(scaled, -scaled.getHeight() / 10, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 10, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, -scaled.getWidth() / 4, 0, null);
                            g2d.drawImage(scaled, scaled.getWidth() / 4, 0, null);
                            g2d.drawImage(scaled, 0, scaled.getHeight() / 10, null);
                            break;
                        case 6:
                            g2d.drawImage(scaled, -scaled.getHeight() / 3, 0, null);
                            g2d.drawImage(scaled, -scaled.getHeight() / 8, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 8, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 3, 0, null);
                            g2d.drawImage(scaled, -scaled.getWidth() / 6, scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getWidth() / 6, scaled.getHeight() / 10, null);
                            break;
                        case 7:
                            g2d.drawImage(scaled, -scaled.getHeight() / 3, 0, null);
                            g2d.drawImage(scaled, -scaled.getHeight() / 8, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 8, -scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getHeight() / 3, 0, null);
                            g2d.drawImage(scaled, -scaled.getWidth() / 6, scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, scaled.getWidth() / 6, scaled.getHeight() / 10, null);
                            g2d.drawImage(scaled, 0, scaled.getHeight() / 5, null);
                            break;
                    }
                    // Offsets the set by minus half the canvas, which is -30 and -34 for a 60 by
                    // 69 canvas, and replaces any earlier entry under the same key.
                    ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
                    imageSets.put(key(who, count), imgSetC);
                }
            }
        }
        catch(Exception e)
        {
            // A failed load is only printed. Sets put before the failure stay, later ones are
            // missing, and spacing is still returned.
            e.printStackTrace();
        }
        return spacing;
    }

    /**
     * Builds the lookup key, e.g. key(2, 5) is "ManSkin#2/5"; the same who and count must be used
     * to find that image.
     */
    public static String key(int who, int count)
    {
        return ManSkin.class.getSimpleName() + "#" + who + "/" + count;
    }
}
