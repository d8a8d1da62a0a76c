/*
 * Renders a token image for every piece type, each of the two players and every colour, and stores
 * it in the supplied map under a key built by key(). Player 1 gets a black-rimmed oval and player
 * 2 a black-rimmed rectangle. Each is filled with the colour's base colour and overlaid with the
 * type's abbreviation.
 */
package game.st.cheaoss.pieces;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import game.st.cheaoss.Colours;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class PieceSkin extends BasePieceSkin {
  final PieceType[] activePieces;

  public PieceSkin(PieceType[] activePieces) {
    this.activePieces = activePieces;
  }

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    Colours[] colours = Colours.values();

    // Example: a width of 100 gives a 35-point font.
    int fontSize = (int) ((0.7*width)/2);
    Font font = new Font("Symbola", Font.PLAIN, fontSize);

    for (PieceType type : PieceType.values()) {
      // Color(int) ignores the top byte, so this gold is opaque; the black copy is drawn one pixel
      // up and left as a shadow.
      BufferedImage glyph = FontUtilities.createTextImage(type.abbr, font, new Color(0x00FFD700));
      BufferedImage glyphS = FontUtilities.createTextImage(type.abbr, font, Color.BLACK);

      for (int player = 1; player <= 2; player++) {
        for (Colours colour : colours) {
          // Each image is 80% of the cell; the coloured fill starts 2 pixels in at 70% size,
          // leaving a black rim.
          BufferedImage img_master = new java.awt.image.BufferedImage(width*8/10, height*8/10, BufferedImage.TYPE_INT_ARGB);
          Graphics2D g2d = img_master.createGraphics();
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

          if (player == 1) {
            g2d.setPaint(Color.BLACK);
            g2d.fillOval(0, 0,
                    width*8/10, height*8/10);
            g2d.setPaint(colour.baseColour);
            g2d.fillOval(2, 2,
                    width*7/10, height*7/10);
          }
          else {
            g2d.setPaint(Color.BLACK);
            g2d.fillRect(0, 0,
                    width*8/10, height*8/10);
            g2d.setPaint(colour.baseColour);
            g2d.fillRect(2, 2,
                    width*7/10, height*7/10);
          }

          int dx = (img_master.getWidth() - glyph.getWidth())/2;
          int dy = (img_master.getHeight() - glyph.getHeight())/2;
          g2d.drawImage(glyphS, dx - 1, dy - 1, null);
          g2d.drawImage(glyph, dx, dy, null);

          // The offsets are minus half the image size, e.g. -40 for a width of 100.
          ImageSet man = new ImageSet(-width*8/20, -height*8/20, 16, img_master);
          imageSets.put(key(player, type, colour), man);
        }
      }
    }

    return width;
  }

  public static String key(int who, PieceType type, Colours colour) {
    // The key is the colour name, then "Square" for player 1 or "Circle" otherwise, then the
    // type's name.
    return colour.name() + (who == 1 ? "Square" : "Circle") + type.name;
  }
}
