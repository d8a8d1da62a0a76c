/*
 * Builds one centred disc image per player for drawing roamers, stored under key(who), the same
 * key the game's drawables use.
 */
package game.Entrapment;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class EntrapmentPieceSkin extends BasePieceSkin {

  @Override
  public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    // A cell of one pixel or less gets no images and reports width 1.
    if (w <= 1 || h <= 1)
      return 1;

    final AgentColour[] agents = AgentColour.values();
    // With numPlayers 0 the loop covers every AgentColour index.
    final int maxAgents = numPlayers > 0 ? numPlayers : agents.length - 1;

    for (int who = 0; who <= maxAgents; who++) {
      BufferedImage imgDisc = new DiscImage(5 * w / 6, who);
      // Negative half-size offsets centre the disc on the cell point.
      ImageSet imageSet = new ImageSet(-imgDisc.getWidth() / 2, -imgDisc.getHeight() / 2, 16, imgDisc);
      imageSets.put(key(who), imageSet);
    }
    return w;
  }

  public static String key(int who) {
    // Players above 2 share player 0's key.
    return EntrapmentPieceSkin.class.getSimpleName() + "#" + (who <= 2 ? who : 0);
  }
}
