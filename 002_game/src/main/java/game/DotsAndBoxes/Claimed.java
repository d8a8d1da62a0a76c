/*
 * Builds the image for a claimed box. For each player index from 0 to numPlayers it draws one
 * zigzag scribble in that player's piece colour, at 80% of the cell size, and registers it under
 * key(who) centred on the cell. The scribble runs through the paired scribbleX/scribbleY
 * fractions, so the two arrays must keep the same length.
 */
package game.DotsAndBoxes;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class Claimed extends BasePieceSkin {
  public static String key(int who) {
    return "Claimed#"+who;
  }

  @Override
  public int createGraphics(Topology t, int w, int h,
                            Map<String, ImageSet> imageSets,
                            int numPlayers, EnumSet<DisplayFlag> flags) {
    // Points are fractions of the image size. On an 80-pixel image, (0.6f, 0) becomes x 48, y 0,
    // and y 80 once flipped for players other than 1.
    float [] scribbleX = { 0, 0.2f, 0, 0.6f, 0, 0.9f,
                           0.3f, 1, 0.6f, 1, 0.9f };
    float [] scribbleY = { 0.2f, 0, 0.4f, 0, 0.8f, 0,
                           1, 0.4f, 1, 0.8f, 1 };

    int width = (int)(w*0.8);
    int height = (int)(h*0.8);

    /** Flip Y-coords top-down for every player except player 1... */
    for (int who = 0; who <= numPlayers; who++) {
      String key = key(who);
      BufferedImage img = new BufferedImage(width, height,
                                            BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setColor(AgentColour.forIndex(who+2).pieceColour);
      g.setStroke(new BasicStroke((float)width/10));
      for (int i=1; i<scribbleX.length; i++) {
        int x0 = (int)(scribbleX[i-1]*width);
        int y0 = (int)(scribbleY[i-1]*height);
        int x1 = (int)(scribbleX[i]*width);
        int y1 = (int)(scribbleY[i]*height);
        if (who == 1)
          g.drawLine(x0, y0, x1, y1);
        else
          g.drawLine(x0, height-y0, x1, height-y1);
      }
      // Offsets of minus half the image size centre the scribble on the cell.
      imageSets.put(key, new ImageSet(-width/2,-height/2, 16, img));
    }
    return w;
  }
}
