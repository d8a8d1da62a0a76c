/*
 * Draws the tower images for both owners at heights 1 to 3 and registers them under the keys that
 * the game's drawables look up. Each image is a square of the smaller requested dimension. It
 * shows one rectangle per level, stacked upwards from the bottom.
 */
package game.ty_bomba;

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

public final class BoomZoomPiece extends BasePieceSkin {
  /**
   * Outline and fill colours are indexed by owner − 1, giving player 1 white blocks and player 2
   * black ones.
   */
  static final Color[] TOWER_EDGE = new Color[] { Color.BLACK, Color.LIGHT_GRAY };

  static final Color[] TOWER_BG = new Color[] { Color.WHITE, Color.BLACK };  
  
  public static final boolean WALL         = true;

  public static final boolean CAP          = true;

  public static final boolean NO_WALL      = !WALL;

  public static final boolean NO_CAP       = !CAP;
  
  @Override
  public int createGraphics(final Topology t,
                            final int width, final int height,
                            final Map<String, ImageSet> imageSets,
                            final int numPlayers,
                            final EnumSet<DisplayFlag> flags) 
  {
    final int size = Math.min(width, height);
    
    for (int who = 1; who <= 2; who++) {
      for (int ht = 1; ht <= 3; ht++) {
        final BufferedImage img_master =  new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
        
        g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

        g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING,
                                    RenderingHints.VALUE_RENDER_QUALITY);

        // Each level is a quarter of the image high, so a height-3 tower fills three quarters;
        // with size 80 the lowest block starts at y = 58.
        final int dh = size / 4;
        final int margin = size / 20;
        
        if (ht > 0) {
          for (int i = 0; i < ht; i++) {
            g2d_master.setColor(TOWER_BG[who - 1]);
            g2d_master.fillRect(margin / 2, size - i * dh - dh - 2, size - margin, dh);
            g2d_master.setColor(TOWER_EDGE[who - 1]);
            g2d_master.drawRect(margin / 2, size - i * dh - dh - 2, size - margin, dh);
          }
        }

        final ImageSet imgSetA = new ImageSet(-size / 2, -size / 2, 16, img_master);

        imageSets.put(key(who, ht), imgSetA);
      }
    }
    
    return size;
  }
  
  /**
   * Builds a key from the class simple name, the owner and the height, separated by slashes; the
   * game uses the same call when drawing, so both sides match.
   */
  public static String key(final int owner, final int stackHt) {
    return BoomZoomPiece.class.getSimpleName() + '/' + owner + '/' + stackHt;
  }
}
