/*
 * Builds the drawn-line images. For each player index from 0 to numPlayers it registers a
 * horizontal and a vertical graphite line spanning the cell, centred on it, under key(who, true)
 * and key(who, false). Every player's images look alike, since the colour does not depend on who.
 */
package game.DotsAndBoxes;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class PencilLine extends BasePieceSkin {
  public static String key(int who, boolean isHorizontal) {
    // The "-" or "|" marker keeps one player's horizontal and vertical keys apart.
    return "PencilLine"+(isHorizontal? "-" : "|")+"#"+who;
  }

  @Override
  public int createGraphics(Topology t, int width, int height,
                            Map<String, ImageSet> imageSets,
                            int numPlayers, EnumSet<DisplayFlag> flags) {
    /** One horizontal and one vertical line image per player... */
    for (int who = 0; who <= numPlayers; who++) {
      String key = key(who, true);
      BufferedImage img = new BufferedImage(width, height,
                                            BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Colours.GRAPHITE.getColour());
      // The stroke is a tenth of the width for the horizontal line and a tenth of the height for
      // the vertical one.
      g.setStroke(new BasicStroke((float)width/10));
      g.drawLine(0, height/2, width, height/2);
      imageSets.put(key, new ImageSet(-width/2,-height/2, 16, img));
      
      key = key(who, false);
      img = new BufferedImage(width, height,
                              BufferedImage.TYPE_INT_ARGB);
      g = img.createGraphics();
      g.setColor(Colours.GRAPHITE.getColour());
      g.setStroke(new BasicStroke((float)height/10));
      g.drawLine(width/2, 0, width/2, height);
      imageSets.put(key, new ImageSet(-width/2,-height/2, 16, img));
    }
    return width;
  }
}
