/*
 * Builds one stone image per Muto colour and stores it in the shared image map under a key tied to
 * that colour number; keys already present are left alone, so each map gets each image only once.
 */
package game.nick_bentley.muto;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * PieceSkin for Muto.
 */
public class MutoPieceSkin extends BasePieceSkin {

  private static final Colours[] COLOURS = new Colours[]{
          null,
          Colours.RED, Colours.ORANGE, Colours.GREEN, Colours.BLUE,
  };

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    // A degenerate target size builds nothing and returns 1; otherwise the width is returned.
    if (width <= 1 || height <= 1) return 1;
    // Starts at 1 because COLOURS[0] is the unused null slot.
    for (int who = 1; who < COLOURS.length; ++who) {
      String key = key(who);
      if (!imageSets.containsKey(key)) {
        BufferedImage imgBall = new StoneImage(width, COLOURS[who].getColour());
        imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, imgBall));
      }
    }
    return width;
  }

  /**
   * Joins the class name and colour number, so key(3) gives MutoPieceSkin#3.
   */
  public static String key(int who) {
    return MutoPieceSkin.class.getSimpleName() + "#" + who;
  }
}
