/*
 * Builds the kangaroo piece images into the shared image map. For each height 1 to 3, each count 0
 * to 2 and each of four facing and active variants, it loads a picture, scales it, and stamps the
 * height digit. For counts above zero it also adds a gray "x1" or "x2". It then stores a full
 * image and a shrunk copy. key builds the lookup names, so drawers must call it with a matching
 * height, type and count.
 */
package game.leroy.claude;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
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
 * Piece skin for the kangaroo pieces.
 */
public class KangarooPieceSkin
    extends BasePieceSkin
    {
    static final String ACTIVE = "Active";

    static final String R = "R";
    static final String L = "L";
    static final String[] IMAGES = new String[]{"kangaroo_l.png","kangaroo_r.png","kangaroo_active_l.png","kangaroo_active_r.png"};
    /**
     * TYPES, OFFSETS and IMAGES are parallel by index. The two active variants get 10 added to
     * both their x and y offsets.
     */
    static final String[] TYPES = new String[]{L,R,ACTIVE+L,ACTIVE+R};
    static final int[] OFFSETS = new int[]{0,0,10,10};
    /**
     * Indexed directly by height: height 1 uses 0.7 of the spacing, 2 uses 0.9 and 3 the full
     * spacing. With spacing 77, height 2 gives 69-pixel images.
     */
    static final double[] SCALE = new double[]{0.6,0.7,0.9,1.0};

    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
        {
        final int spacing = Math.min(width, height);
        for (int h=1; h<=3; h++) { render(imageSets, spacing, h); }
        return spacing;
        }

    private void render(final Map<String, ImageSet> imageSets, final int spacing, final int height)
        {
        // An unreadable image ends the rest of this height. Entries already stored stay in the
        // map, and the error is only printed.
        try
            {
            for (int count=0; count<3; count++)
                {

                for (int idx = 0; idx<IMAGES.length; idx++)
                    {
                    final URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
                    final BufferedImage imgBitmap = ImageIO.read(url);
                    final BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int)(spacing * SCALE[height]), (int)(spacing * SCALE[height]), ImageProcessing.Fit.TRANSPARENT_PAD);
                    ImageProcessing.changeLightPixels(img, img.getWidth(), img.getHeight(), new int[]{0, 0, 0, 0});
                    final char label = (char)('0'+height);
                    final BufferedImage number = FontUtilities.createPieceImage(label, label, 0.9, null, Colours.BLACK.getColour(), img.getWidth() / 2, img.getHeight() / 2);
                    // The digit goes in the lower-left quarter of the image and the count text in
                    // the lower-right quarter.
                    img.createGraphics().drawImage(number, 0, img.getHeight() / 2, null);
                    if (count>0)
                        {
                        final String countLabel = "x"+count;
                        final BufferedImage countNumber = FontUtilities.createTextImage(countLabel, 0.9,
                            Colours.GRAY.getColour(), img.getWidth() / 2, img.getHeight() / 2);
                        img.createGraphics().drawImage(countNumber, img.getWidth() / 2, img.getHeight() / 2, null);
                        }
                    // Each of the 36 combinations stores two entries, 72 in all. For example,
                    // key(2,"ActiveL",1) is "KangarooPieceSkin#2/ActiveLx1". The shrunk copy adds
                    // a trailing "x" to that key and leaves out the active offset.
                    imageSets.put(key(height, TYPES[idx], count), new ImageSet(-img.getWidth() / 2 + OFFSETS[idx], -img.getHeight() / 2 + OFFSETS[idx], 16, img));
                    imageSets.put(key(height, TYPES[idx], count)+"x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img,100)));
                    }
                }
            }
        catch (final IOException e)
            { e.printStackTrace(); }
        }

    /**
     * Create a suitable key
     * @param height the piece height
     * @param type the image type
     * @param count the count shown on the piece
     * @return the key
     */
    public static String key(final int height, final String type, final int count)
        {
        return KangarooPieceSkin.class.getSimpleName()+"#" + height+"/"+type+"x"+count;
        }
    }
