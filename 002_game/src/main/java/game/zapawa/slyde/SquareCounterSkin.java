/*
 * Builds a raised square counter image for players 1 and 2, in ivory and outer-space colours, each
 * the full cell width and stored under key(player); the game draws these for both mobile and fixed
 * pieces.
 */
package game.zapawa.slyde;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SquareCounterSkin extends BasePieceSkin {

	/**
	 * Index 0 is null because players are numbered from 1, and only indices 1 and 2 are read.
	 */
	private static final Color[] COLOURS = { null, Colours.IVORY.getColour(), Colours.OUTER_SPACE.getColour() };

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
    for (int who = 1; who <= 2; ++who) {
      BufferedImage imgSquare = squareImage(width, COLOURS[who]);
      // Negative half-size offsets centre the image on the cell's drawing point.
      ImageSet imgSetA = new ImageSet(-imgSquare.getWidth() / 2, -imgSquare.getHeight() / 2, 16, imgSquare);
      imageSets.put(key(who), imgSetA);
    }
    return width;
  }

  public static String key(int who) {
    return SquareCounterSkin.class.getSimpleName() + "#" + who;
  }

  private static BufferedImage squareImage(int width, Color baseColour) {
    int sz_master = width;
		BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();
		g2d_master.setPaint(baseColour);
		g2d_master.fill3DRect(0, 0, width, width, true);

    return img_master;
  }

}
