/*
 * Draws one ringed disc image for each of the two Trig players and registers it under the key that
 * Trig's drawables look up.
 */
package game.richard_moxham.trig;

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

/**
 * Draws the pieces on the Trig board
 */
public class TrigPieceSkin extends BasePieceSkin {

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    
    // Create the pieces for each player
    int r = Math.min(width,height)/3;
    for ( int who = 1; who <= 2; who++ ) {

      // Create the master bmp for this piece
      BufferedImage img_master = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img_master.createGraphics();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      Color borderColour = null;
      Color innerColour = null;
      // Player 2 is white with a black ring; player 1 is black with a white ring.
      if ( who==2 ) { borderColour = Color.BLACK; innerColour = Color.WHITE; }
      else { borderColour = Color.WHITE; innerColour = Color.BLACK; }
      g2d.setPaint(borderColour);
      g2d.fillOval(width/2-r, height/2-r, 2*r, 2*r);
      g2d.setPaint(innerColour);
      // The inner disc is inset 2 pixels on each side, leaving a 2-pixel ring of the border
      // colour.
      g2d.fillOval(width/2-r+2, height/2-r+2, 2*r-4, 2*r-4);

      ImageSet man = new ImageSet( -width/2,-height/2, 16, img_master);
      imageSets.put(key(who), man);
    }
    return width;
  }
  
  public static String key(int who) { return TrigPieceSkin.class.getSimpleName()+"#"+who; }
}
