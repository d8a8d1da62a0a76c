package game.jli.tabulatrivium;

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

/** Constructs the pawn pieces from bitmap images, at full size and shrimpified. */

public class PieceSkin extends BasePieceSkin {

  /**
   * Index matches the player number; slot 0 is null because there is no player 0, so the loop
   * starts at 1.
   */
  static final String[] IMAGES = {null, "pawn_red.png", "pawn_green.png"};

  @Override
  public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
          final EnumSet<DisplayFlag> flags) {
    final int spacing = Math.min(width, height);

    for (int idx = 1; idx < IMAGES.length; idx++) {
      renderForHex(imageSets, spacing, idx);
    }
    return spacing;
  }

  private void renderForHex(final Map<String, ImageSet> imageSets, final int spacing, final int idx) {
    // Integer division happens before widening, so an odd spacing loses half a pixel; cY is
    // spacing over root three, e.g. 60 gives about 34.6.
    final double cX = spacing/2, cY = spacing/Math.sqrt(3);
    try {
      final URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);
      final BufferedImage imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
      ImageProcessing.makeTransparent(imgBitmap); // nb mutates the image

      // resize to match the Hex's Y-centred mesh - it's now ready for use
      final BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int)cX*2, (int)cY*3/2, ImageProcessing.Fit.TRANSPARENT_PAD);

      imageSets.put(key(idx), new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img));
      imageSets.put(PieceSkin.key(idx) + "x", new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, ImageProcessing.shrimpify(img, 100)));
    }
    catch (final IOException e) {
      e.printStackTrace();
    }
  }

  /** @return string to lookup the piece image for the given player index. */
  public static String key(final int idx) {
    return PieceSkin.class.getSimpleName() + '#' + idx;
  }
}
