package game.jli.tabulatrivium;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/** Creates the pieces, as colour discs. */

public class DiscSkin extends BasePieceSkin {

  /**
   * Index is the colour index used by key(); index 0 (black) has no owning player, so only indices
   * 1 and 2 are drawn for players.
   */
  private static final Color[] PIECE_COLS = new Color[] {
                                                         Colours.BLACK.getColour(), Colours.RED.getColour(),
                                                         Colours.GREEN.getColour()};

  @Override
  public int createGraphics(final Topology top, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags) {
    // Discs fill 80% of the smaller cell dimension, e.g. a 50x60 cell gives a 40-pixel disc.
    final int spacing = Math.min(width, height)*8/10;
    for (int colour = 0; colour < PIECE_COLS.length; ++colour) {
      // the disc image in this colour
      final BufferedImage imgDisc = new DiscImage(spacing, PIECE_COLS[colour]);
      // the full-size disc piece
      final ImageSet imgSetA = new ImageSet(-spacing/2, -spacing/2, 16, imgDisc);
      imageSets.put(key(colour), imgSetA);
      // publish a shrimpified version under the "x" suffixed key
      final ImageSet imgSetB = new ImageSet(-spacing/2, -spacing/2, 16, ImageProcessing.shrimpify(imgDisc, 50));
      imageSets.put(key(colour) + "x", imgSetB);
    }
    // Callers take the returned value as the piece spacing.
    return spacing;
  }

  /** @return string to lookup the piece image for the given colour index. */
  public static String key(final int colour) {
    return DiscSkin.class.getSimpleName() + '#' + colour;
  }


}
