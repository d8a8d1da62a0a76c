/*
 * Builds the piece images used by the drawer: stars for every colour and size, and ships for every
 * colour, size and player. Each image is loaded from a resource, given transparency, scaled to its
 * size class and stored under a key made by key(). A second variant, produced by shrimpify, is
 * stored under the same key plus "x". Ships for the second player are the first player's images
 * rotated half a turn, so only first-player ship files are read.
 */
package game.cooperj.homeworlds;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public final class PieceSkin extends BasePieceSkin {
    
    /**
     * Resource file prefixes indexed by colour 0 to 3. These are separate from the names in
     * Constants that are used to build keys.
     */
    private static final String[] COLOURNAMES = new String[] {"red", "yellow", "green", "blue"};
    private static final String[] TYPE = new String[] {"star_2", "ship"};
    private static final String[] WHO = new String[] {null, "p1", "p2"};

    public PieceSkin() {
    }

    @Override
    public int createGraphics
            (final Topology topology,
             final int width,
             final int height,
             final Map<String, ImageSet> imageSets,
             final int ownerCount,
             final EnumSet<DisplayFlag> flags) {
        // Sizes of 1 or less skip image creation and report 1.
        if (width <= 1 || height <= 1) {
            return 1;
        }

        // Ships are drawn in a quarter-size box and stars in a half-size box. For example, width
        // 200 gives 50 and 100 pixels before the size scale is applied.
        createShips(width / 4, height / 4, imageSets);
        createStars(width / 2, height / 2, imageSets);

        // The reported size is the requested width.
        return width;
    }

    private void createStars(final int width, final int height, final Map<String, ImageSet> imageSets) {
        // All star sizes share one image file per colour. Size is shown by scaling (0.8, 0.9 or
        // 1.0) and by drawing the size digit over the image; with a 100-pixel box, size 1 becomes
        // 80 pixels.
        for (int size = 1; size <= 3; ++size) {
            for (int colour = 0; colour <= 3; ++colour) {
                final String key = key(0, colour, size, 0);
                
                final double scale = (size == 1 ? 0.8 : (size == 2 ? 0.9 : 1.0));

                try {
                    final String filename = COLOURNAMES[colour] + "_" + TYPE[0] + ".png";

                    final URL url = ResourceUtilities.locateResource(getClass(), filename);
                    BufferedImage imgBitmap = ImageIO.read(url);
                    
                    // Make sure the image has been fully loaded!
                    ImageProcessing.awaitLoad(imgBitmap);

                    imgBitmap = ImageProcessing.copyWithAlpha(imgBitmap);
                    ImageProcessing.makeTransparent(imgBitmap);
                   
                    final BufferedImage img = ImageProcessing.scaledImage(
                        imgBitmap,
                        (int)(scale * width),
                        (int)(scale * height),
                        ImageProcessing.Fit.TRANSPARENT_PAD);
                    
                    // The digit image has the same box size as the scaled star and is drawn at its
                    // top-left corner.
                    final BufferedImage txt = FontUtilities.createTextImage(
                        Integer.toString(size),
                        0.5,
                        Color.BLACK,
                        (int)(scale * width),
                        (int)(scale * height));

                    final Graphics2D g2d = img.createGraphics();
                    g2d.drawImage(txt, 0, 0, null);

                    // Negative half-size offsets centre the image on its position.
                    imageSets.put(key, new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
                    imageSets.put(key + "x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));
                } catch (IOException e) {
                    // A failed read skips that one image and the loops go on with the rest; only
                    // IOException is caught here.
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void createShips(final int width, final int height, final Map<String, ImageSet> imageSets) {
        for (int size = 1; size <= 3; ++size) {
            for (int colour = 0; colour <= 3; ++colour) {
                final String key = key(1, colour, size, 1);
                
                final double scale = (size == 1 ? 0.8 : (size == 2 ? 0.9 : 1.0));

                try {
                    // File names follow colour_ship_p1_size.png; only the p1 entry of WHO is used.
                    final String filename = COLOURNAMES[colour]
                        + "_" + TYPE[1]
                        + "_" + WHO[1]
                        + "_" + size
                        + ".png";

                    final URL url = ResourceUtilities.locateResource(getClass(), filename);
                    BufferedImage imgBitmap = ImageIO.read(url);
                    
                    // Make sure the image has been fully loaded!
                    ImageProcessing.awaitLoad(imgBitmap);

                    imgBitmap = ImageProcessing.copyWithAlpha(imgBitmap);
                    ImageProcessing.makeTransparent(imgBitmap);
                   
                    final BufferedImage img = ImageProcessing.scaledImage(
                        imgBitmap,
                        (int)(scale * width),
                        (int)(scale * height),
                        ImageProcessing.Fit.TRANSPARENT_PAD);

                    imageSets.put(key, new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
                    imageSets.put(key + "x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));

                    // Second player's ships are the first player's turned around
                    final String key2 = key(1, colour, size, 2); 
                    // The rotated images keep player one's offsets, and both the plain and the "x"
                    // variants are rotated.
                    imageSets.put(key2, new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.rotate180(img)));
                    imageSets.put(key2 + "x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(ImageProcessing.rotate180(img), 100)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final String key(final int type, final int colour, final int size, final int who) {
        // Ship keys pass cell 0, so pieceName includes the type name, followed by "/" and the
        // player. Star keys pass cell -1, which gives only colour and size followed by "/0". For
        // example, key(0, c, 2, 0) is Constants.COLOURNAMES[c] + "2/0".
        return Utils.pieceName((type == 1 ? 0 : -1), type, colour, size) + "/" + (type == 1 ? who : 0);
    }
    
}
