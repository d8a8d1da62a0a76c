/*
 * Draws each particle for both players as a column of stacked elliptical layers, one layer per
 * component, with a cap on top, and stores the images in the supplied map under key(player,
 * particle). Layer colours depend on the player and on the component value. Separate tables hold
 * the face, outline and cap colours. Particles without components, PHOTON and CARBON, are drawn
 * instead as a small gold dot with a glowing outline, the same for both players.
 */
package game.BigBang;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class SimpleParticleSkin implements PieceSkin {
  /**
   * All three tables are indexed [player][component value], with row 0 left empty. For player 2,
   * value 0 maps to silver and 1 to black, the reverse of ParticleSkin's order.
   */
  private static final Color[][] COMP_COLS = new Color[][]{{}, {Colours.BLUE.getColour(), Colours.RED.getColour()}, {Colours.SILVER.getColour(), Colours.BLACK.getColour()}};
  private static final Color[][] EDGE_COLS = new Color[][]{{}, {Colours.SLATEBLUE.getColour(), Colours.CARROT.getColour().darker()}, {Colours.COLD_GREY.getColour(), Colours.COLD_GREY.getColour().darker()}};
  private static final Color[][] TOP_COLS = new Color[][]{{}, {Colours.BLUE.getColour().darker(), Colours.RED.getColour().darker()}, {Colours.SILVER.getColour().darker(), Colours.GRAPHITE.getColour()}};

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    int spacing = Math.min(width, height);
    for (int player = 1; player <= 2; ++player) {
      for (Particle p : Particle.values()) {
        int[] composition = p.components();
        BufferedImage piece = new BufferedImage(spacing, spacing, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();
        // Layer height. For example, spacing 60 gives dh 10.
        int dh = spacing / 6;
        if (composition.length == 0) {
          g2d.setColor(Colours.GOLD.getColour());
          // The dot has diameter dh and is centred horizontally, with its bottom dh/2 + 2 pixels
          // above the image's bottom edge.
          g2d.fillOval((spacing - dh) / 2, spacing - dh - dh / 2 - 2, dh, dh);
          ImageProcessing.drawWithGlowingOutline(g2d, Colours.GOLD.getColour(), new Ellipse2D.Double((spacing - dh) / 2, spacing - dh - dh / 2 - 2, dh, dh), 1, dh, 2);          
        } else {
          Color top = null;
          Color edge = null;
          for (int c = 0; c < composition.length; ++c) {
            Color fill = COMP_COLS[player][composition[c]];
            top = TOP_COLS[player][composition[c]];
            edge = EDGE_COLS[player][composition[c]];
            // Layer c's ellipse sits c*dh above the bottom one. The rectangle then paints over its
            // upper half, so only the lower curve and outline stay visible and the layers join
            // into a column. With spacing 60, layer 0's ellipse spans y 48 to 58 and its rectangle
            // spans 43 to 53.
            g2d.setColor(fill);
            g2d.fillOval(0, spacing - (c * dh) - dh - 2, spacing, dh);
            g2d.setColor(edge);
            g2d.drawOval(0, spacing - (c * dh) - dh - 2, spacing, dh);
            g2d.setColor(fill);
            g2d.fillRect(0, spacing - (c * dh) - dh - (dh / 2) - 2, spacing, dh);
          }
          // top and edge still hold the colours of the last, uppermost component. The cap is
          // centred on the top edge of the last rectangle, e.g. y 28 to 38 for a two-layer stack
          // at spacing 60.
          g2d.setColor(top);
          g2d.fillOval(0, spacing - (composition.length * dh) - dh - 2, spacing, dh);
          g2d.setColor(edge);
          g2d.drawOval(0, spacing - (composition.length * dh) - dh - 2, spacing, dh);
        }
        ImageSet ps = new ImageSet(-spacing / 2, -spacing / 2, 16, piece);
        // PHOTON and CARBON both have a null symbol, so they share the key ending in /null.
        // CARBON's image, put later, replaces PHOTON's, and the two images are drawn identically.
        imageSets.put(key(player, p), ps);
      }
    }
    return width;
  }

  public static final String key(int player, Particle p) {
    // The class's canonical name keeps these keys distinct from ParticleSkin's for the same player
    // and particle.
    return SimpleParticleSkin.class.getCanonicalName() + "#" + player + "/" + p.symbol();
  }
  
  @Override
  public String[] displayKeys(Object state) {
    return null;
  }

}
