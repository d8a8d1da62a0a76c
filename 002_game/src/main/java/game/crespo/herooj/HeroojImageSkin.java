package game.crespo.herooj;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class HeroojImageSkin extends BasePieceSkin
{
    /**
     * Piece type numbers, which also order the three images for each player in PIECES.
     */
    static final int PAWN = 0, MASTER = 1, HEROO = 2;
    /**
     * White images are the first three, Black the last three; createGraphics relies on this order.
     */
    private static final String[] PIECES = new String[]
        {"HeroojWhitePawn.jpg", "HeroojWhiteMaster.jpg", "HeroojWhiteHero.jpg", "HeroojBlackPawn.jpg", "HeroojBlackMaster.jpg", "HeroojBlackHero.jpg"};

    /**
     * Loads an image for each piece type of each player, scales it to the
     * given size and adds it to {@code imageSets}.
     *
     * @param t topology of the board
     * @param width (scaled) width of the image
     * @param height (scaled) height of the image
     * @param imageSets {@link ImageSet}s object being constructed
     * @param numPlayers The number of players
     * @param flags display flags
     * @return the width used, or 1 if the size is too small to draw
     */
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // Sizes of 1 or less draw nothing and report a width of 1.
        if (width > 1 && height > 1)
        {
            for (int i = 0; i < PIECES.length; i++)
            {
                // Calculate which player and piece type we are drawing
                int who = i / 3 + 1;
                int type = i % 3;
                try {
                    URL url = ResourceUtilities.locateResource(HeroojImageSkin.class, PIECES[i]);
                    BufferedImage original = ImageIO.read(url);
                    // The image must be fully loaded before it is copied below.
                    ImageProcessing.awaitLoad(original);

                    // Make a copy with an alpha channel
                    BufferedImage img = new BufferedImage(
                                        original.getWidth(),
                                        original.getHeight(),
                                        BufferedImage.TYPE_INT_ARGB);
                    // Copied into an ARGB image so the green background can become transparent.
                    img.createGraphics().drawImage(original, 0, 0, null);
                    // The green background becomes transparent
                    ImageProcessing.makeGreenTransparent(img);
                    // Trim away the transparent border
                    img = ImageProcessing.trim(img);
                    // Make the piece fit most of the cell
                    img = ImageProcessing.scaledImage(img,
                            width * 9 / 10,
                            height * 9 / 10, ImageProcessing.Fit.TRANSPARENT_PAD);
                    String key = key(who, type);
                    // The offsets centre the image on the cell, e.g. a 40-wide image is drawn 20
                    // to its left.
                    imageSets.put(key, new ImageSet(-(img.getWidth() / 2), -(img.getHeight() / 2), 16, img));
                }
                catch (Exception e) {e.printStackTrace();}
            }
            return width;
        }
        return 1;
    }

    /**
     * The key that indexes the ImageSet of a piece.
     * @param who The player owning the piece
     * @param type The piece type ({@code PAWN}, {@code MASTER} or {@code HEROO})
     * @return A key which maps to an {@link ImageSet}
     */
    public static String key(int who, int type)
    { return HeroojImageSkin.class.getSimpleName() + "#" + who + "/" + type; }
}
