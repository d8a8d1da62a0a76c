/*
 * Paints one disc image per Tintas colour and stores each in the shared image-set map. Each disc
 * is a black oval with the colour filled two pixels inside it. Keys are numbered from 1 in enum
 * order, so colour index i is stored under key i+1, and the same key method lets other code find
 * the images.
 */
package game.dieter_stein.tintas;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Describes the color pieces
 */
public class ColorPieceSkin extends BasePieceSkin
{
  @Override
  public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
  {
    final var colours = TintasColours.values();
    // Keys are 1-based: col runs from 1 to the number of colours and colours[col-1] picks the enum
    // entry, so WHITE is stored as ColorPieceSkin#1.
    for (var col=1; col<=colours.length; col++)
    { final var img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      final var g2d = img_master.createGraphics();

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      g2d.setPaint(Color.BLACK);
      g2d.fillOval(0, 0, width-1, height-1);
      g2d.setPaint(colours[col-1].colour);
      // The colour starts at 2,2 and is 6 pixels smaller, which leaves a black ring; with width 40
      // the outline is 39 wide and the colour 34 wide.
      g2d.fillOval(2, 2, width-6, height-6);

      final var imageSet = new ImageSet(-width/2, -height/2, 16, img_master);
      imageSets.put(ColorPieceSkin.key(col), imageSet);
    }

    return width;
  }

  /**
   * Builds a lookup key from the class name and a number; key(3) gives ColorPieceSkin#3, matching
   * the keys written in createGraphics.
   */
  public static String key(final int who)
  {
    return ColorPieceSkin.class.getSimpleName()+"#"+who;
  }
}
