/*
 * Builds the single graphite disc image used to draw stones and registers it under two lookup
 * keys; Hong draws each stone through key(0).
 */
package game.nestor.hong;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin
{

  /** Create the graphite disc used for stones. */
  @Override public int createGraphics(final Topology topology, final int width, final int height,
      final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
    {
    // A size of one pixel or less builds no image and returns 1.
    if (width<=1 || height<=1) return 1;

    BufferedImage imgDisc;
    ImageSet imgSet;

    // Graphite
    imgDisc = new DiscImage(width, Colours.GRAPHITE.getColour());
    // The negative half-width and half-height offsets centre the disc on its cell.
    imgSet = new ImageSet(-width/2,-height/2,16,imgDisc);
    imageSets.put(key(0),imgSet);
    // The same image set is also reachable by the display name of the first agent colour.
    imageSets.put(extkey(AgentColour.forIndex(0).displayName),imgSet);

    return width;
    }


  /** Return key string for given key player. */
  public static String key(final int who)
    {
    return DiscSkin.class.getSimpleName() + "#" + who;
    }

    
  /** Return key string for given key player. */
  public static String extkey(final String who)
    {
    return DiscSkin.class.getSimpleName() + "#" + who;
    }

}
