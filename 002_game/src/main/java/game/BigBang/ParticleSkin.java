/*
 * Draws one square image per particle for each of players 1 and 2 and stores it in the supplied
 * map under key(player, particle). Each tile has the player's background colour and a row of dots
 * along the bottom, coloured by the particle's component values, with the symbol in the middle.
 * The second player's tiles also get a bar above the symbol. Particles with no components get no
 * image.
 */
package game.BigBang;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class ParticleSkin implements PieceSkin {
  /**
   * Indexed [player][component value], with row 0 left empty so the player number can be used
   * directly.
   */
  private static final Color[][] COMP_COLS = new Color[][]{{}, {Colours.BLUE.getColour(), Colours.RED.getColour()}, {Colours.BLACK.getColour(), Colours.SILVER.getColour()}};
  private static final Color[] PLAYER_COLS = new Color[]{null, Colours.PURPLE.getColour(), Colours.GRAY.getColour()};

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    // Tiles are square, so a non-square cell uses its shorter side.
    int spacing = Math.min(width, height);
    for (int player = 1; player <= 2; ++player) {
      for (Particle p : Particle.values()) {
        int[] composition = p.components();
        if (composition.length == 0) {
          continue;
        }
        BufferedImage piece = new BufferedImage(spacing, spacing, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();
        g2d.setColor(PLAYER_COLS[player]);
        g2d.fillRect(1, 1, spacing - 2, spacing - 2);
        g2d.setColor(Color.WHITE);
        g2d.drawRect(0, 0, spacing - 1, spacing - 1);
        g2d.setColor(Color.BLACK);
        g2d.drawRect(1, 1, spacing - 1, spacing - 1);

        // Dot diameter. With spacing 64, pr is 10, and HELIUM_4's four dots span 40 pixels, so
        // xoff is 12 and the row is centred horizontally, sitting 3 pixels above the bottom edge.
        int pr = spacing / 4 - 6;
        int xoff = (spacing - composition.length * pr) / 2;
        for (int c = 0; c < composition.length; ++c) {
          int y = spacing - pr - 3;
          int x = xoff + (c * pr);
          g2d.setColor(COMP_COLS[player][composition[c]]);
          g2d.fillOval(x + 1, y + 1, pr - 2, pr - 2);
          g2d.setColor(Color.WHITE);
          g2d.drawOval(x, y, pr - 1, pr - 1);
          g2d.setColor(Color.BLACK);
          g2d.drawOval(x + 1, y + 1, pr - 1, pr - 1);
        }

        g2d.setColor(Color.WHITE);
        BufferedImage text = FontUtilities.createShadowedText(p.symbol(), 0.7, Color.WHITE, spacing - 6, spacing / 3);
        // The text image is centred using its own measured width and height.
        g2d.drawImage(text, (spacing - text.getWidth()) / 2, (spacing - text.getHeight()) / 2, null);
        // second player's pieces get a bar above the symbol
        if (player == 2) {
          g2d.setColor(Color.WHITE);
          // The bar is spacing/20 pixels high, spans the text's width and ends 2 pixels above the
          // text's top edge.
          g2d.fillRect((spacing - text.getWidth()) / 2, ((spacing - text.getHeight()) / 2) - (spacing / 20) - 2, text.getWidth(), spacing / 20);
        }
        ImageSet ps = new ImageSet(-spacing / 2, -spacing / 2, 16, piece);
        imageSets.put(key(player, p), ps);
      }
    }
    return width;
  }

  public static final String key(int player, Particle p) {
    // Produces keys such as game.BigBang.ParticleSkin#2/He4, which cannot clash with
    // SimpleParticleSkin's keys because the class name differs.
    return ParticleSkin.class.getCanonicalName() + "#" + player + "/" + p.symbol();
  }
  
  @Override
  public String[] displayKeys(Object state) {
    return null;
  }

}
