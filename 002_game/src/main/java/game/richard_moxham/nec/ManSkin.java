/*
 * Builds one disc image for each player colour index and stores it in the shared image map under a
 * per-player key, which the game's drawables use to render stones.
 */
package game.richard_moxham.nec;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ManSkin extends BasePieceSkin {

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {

    // Create the pieces for each player
    for (int who = 1, numWho=AgentColour.values().length; who < numWho; who++) {

      // Create the master bmp for this piece
      BufferedImage img_master = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img_master.createGraphics();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      AgentColour ac = AgentColour.forIndex(who);
      Color borderColour = ac.lowlightColour;
      Color innerColour = ac.pieceColour;
      // Players 1 and 2 get fixed colours: black inside a white rim, and green inside a black rim.
      // Any higher index keeps its AgentColour lowlight rim and piece fill.
      if ( who==1 ) { borderColour = Color.WHITE; innerColour = Color.BLACK; }
      else if ( who==2 ) { borderColour = Color.BLACK; innerColour = Color.GREEN; }
      g2d.setPaint(borderColour);
      g2d.fillOval(1, 1, width-1, height-1);
      g2d.setPaint(innerColour);
      // The inner disc starts one pixel further in and is two pixels smaller, so a one-pixel rim
      // of the border colour shows around it.
      g2d.fillOval(2, 2, width-3, height-3);

      ImageSet man = new ImageSet( -width/2,-height/2, 16, img_master);
      imageSets.put(key(who), man);
    }
    return width;
  }

  /**
   * Keys look like "ManSkin#2", and drawables must build the same string to find the image.
   */
  public static String key(int who) { return ManSkin.class.getSimpleName()+"#"+who; }
}
