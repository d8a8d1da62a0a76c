/*
 * Loads each piece bitmap named in IMAGES and stores hex-fitted versions at two sizes, each in a
 * plain and an x-suffixed variant. createGraphics derives a hex spacing from the cell size and
 * calls renderForHex once per image at half spacing (size 0) and once at full spacing (size 1).
 * Callers find the results with key(idx, size).
 */
package world.piece.skin.lbm;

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
 * Piece images scaled to fit a hex cell.
 */
public class LBMPieceSkin extends BasePieceSkin
{
  /**
   * The index constants point into IMAGES and form the idx part of key.
   */
  public static final int IDX_BAD_CELL = 0;

  public static final int IDX_BLACK = 1;

  public static final int IDX_WHITE = 2;
  
  public static final int IDX_BLACK_BUTTON = 3;

  public static final int IDX_WHITE_BUTTON = 4;
  
  public static final int IDX_LAST_BLACK = 5;

  public static final int IDX_LAST_WHITE = 6;
  
  public static final int IDX_BLACK_PASS = 7;
  
  public static final int IDX_WHITE_PASS = 8;
  
  private static final String[] IMAGES =
      {
          "bad_cell.png",
          "black_piece.png",
          "white_piece.png",
          "black_button.png",
          "white_button.png",
          "last_black.png",
          "last_white.png",
          "black_pass.png",
          "white_pass.png"
      };


  /**
   * Load the bitmaps for the pieces, and process for a 6-way grid, at half and full spacing.
   */
  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                            EnumSet<DisplayFlag> flags)
  {
    // Spacing is the smaller cell side scaled by 9/8 in integer arithmetic, so a 40 by 50 cell
    // gives 45; that value is returned to the caller.
    int spacing = Math.min(width, height) * 225 / 200;
    for (int idx = 0; idx < IMAGES.length; idx++)
    {
      renderForHex(imageSets, spacing / 2, idx, 0);
    }
    for (int idx = 0; idx < IMAGES.length; idx++)
    {
      renderForHex(imageSets, spacing, idx, 1);
    }
    return spacing;
  }

  private void renderForHex(Map<String, ImageSet> imageSets, int spacing, int idx, int size)
  {
    double cX = spacing / 2;
    // cX is half the spacing and cY is the spacing over root three; with spacing 45, cX is 22
    // after integer division and the image is scaled to 44 by 37 pixels.
    double cY = spacing / Math.sqrt(3);

    try
    {
      URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
      BufferedImage imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
      ImageProcessing.makeTransparent(imgBitmap);
      BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int) cX * 2, (int) cY * 3 / 2,
                                                      ImageProcessing.Fit.TRANSPARENT_PAD);
      imageSets.put(key(idx, size), new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
      // The x-suffixed entry holds the shrimpify result of the same scaled image; both entries are
      // anchored on the image centre.
      imageSets.put(key(idx, size)+"x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));
    }
    catch (IOException e)
    {
      // A missing or unreadable image is reported and skipped, leaving no entry for that index and
      // size.
      e.printStackTrace();
    }
  }

  public static String key(int idx, int size)
  {
    return LBMPieceSkin.class.getSimpleName() + "#" + idx + "/" + size;
  }
}
