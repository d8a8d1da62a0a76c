/*
 * Piece skin that loads one bitmap per player and strength from IMAGES, scales it to the cell
 * spacing and registers it under key(who, power), plus a variant under the same key with an x
 * appended. Arimaa looks up these keys when drawing each occupied cell.
 */
package game.arimaa;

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

public class PieceSkin extends BasePieceSkin {
  static final String[][] IMAGES = { null,
      {null, "w_rabbit200.png", "w_cat200.png", "w_dog200.png", "w_horse200.png", "w_camel200.png", "w_elephant200.png" },
      {null, "b_rabbit200.png", "b_cat200.png", "b_dog200.png", "b_horse200.png", "b_camel200.png", "b_elephant200.png" }
  };

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    // The smaller side sets the spacing, which is also returned to the caller.
    int spacing = Math.min(width, height);
    for (int who = 1; who <= 2; who++)
      for (int power = 1; power < IMAGES[who].length; power++)
      renderForHex(imageSets, spacing, who, power);
    return spacing;
  }

  private void renderForHex(Map<String, ImageSet> imageSets, int spacing, int who, int power) {
    double cX = spacing/2;
    double cY = spacing/Math.sqrt(3);
    try {
      URL url = ResourceUtilities.locateResource(getClass(), IMAGES[who][power]);
      BufferedImage imgBitmap = ImageIO.read(url);
      // The image is fitted with transparent padding into a box derived from cX and cY; for
      // spacing 100, cX is 50 and cY about 57.7, giving a box of 100 by 85.
      BufferedImage img = ImageProcessing.scaledImage(imgBitmap, (int) cX*2, (int) cY*3/2, ImageProcessing.Fit.TRANSPARENT_PAD);
      // The negative half-size offsets centre the image on the cell's anchor point.
      imageSets.put(key(who, power), new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img));
      imageSets.put(key(who, power) + "x", new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, ImageProcessing.shrimpify(img, 100)));
    } catch (IOException e) { 
      e.printStackTrace(); 
    }
  }

  /**
   * For example, player 2's Elephant gets the key PieceSkin#2/6.
   */
  public static String key(int who, int power) {
    return PieceSkin.class.getSimpleName() + "#" + who + "/" + power;
  }
}
