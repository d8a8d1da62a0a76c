/*
 * Draws three flat disc images, one per colour index 0 to 2, and stores each under key(index) so
 * they can be looked up by that string; index 0 (silver) is the marker SlydeGame draws over fixed
 * counters.
 */
package game.zapawa.slyde;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {

  private static final Color[] COLOURS = {Colours.SILVER.getColour(), Colours.IVORY.getColour(), Colours.OUTER_SPACE.getColour()};

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    for (int who = 0; who < COLOURS.length; ++who) {
      // Discs are half the cell width across, so they fit inside the full-width square counters.
      BufferedImage imgDisc = new DiscImage(width / 2, COLOURS[who]);
      ImageSet imgSetA = new ImageSet(-imgDisc.getWidth() / 2, -imgDisc.getHeight() / 2, 16, imgDisc);
      imageSets.put(key(who), imgSetA);
    }
    return -1;
  }

  public static String key(int who) {
    return DiscSkin.class.getSimpleName() + "#" + who;
  }

}
