/*
 * Builds one disc image per player, red for 1 and black for 2, and stores each under a key of the
 * form DiscSkin#player. The negative half-size offsets centre each disc on its cell.
 */
package game.nestor.squ;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {
  /**
   * Slot 0 is empty so player numbers index the array directly.
   */
  private static final Colours[] COLOURS = new Colours[]{null, Colours.RED, Colours.BLACK};

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    // For a width or height of 1 or less, no images are made and 1 is returned.
    if (width > 1 && height > 1) {
      for (int who = 1; who < COLOURS.length; who++) {
        final BufferedImage imgDisc = new DiscImage(width, COLOURS[who].getColour());
        final ImageSet imgSet = new ImageSet(-width / 2, -height / 2, 16, imgDisc);
        imageSets.put(key(who), imgSet);
      }
      return width;
    }

    return 1;
  }

  public static String key(int who) {
    return extkey(String.valueOf(who));
  }

  public static String extkey(String who) {
    return DiscSkin.class.getSimpleName() + "#" + who;
  }
}
