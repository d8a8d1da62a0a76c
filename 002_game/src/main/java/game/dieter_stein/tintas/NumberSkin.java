/*
 * Creates white digit images 0 to 7 on each of three backgrounds (black, silver and gold) and adds
 * them to the shared image-set map, keyed by count and background index. Keys already in the map
 * are kept, so a repeated call does not redraw them. NEUTRAL, LOSS and WIN are the background
 * indices 0, 1 and 2, in the order of the colour array.
 */
package game.dieter_stein.tintas;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Describes the pieces that indicate number of colors in stack
 */
public class NumberSkin extends BasePieceSkin
{
  public static final int NEUTRAL = 0;
  public static final int WIN = 2;
  public static final int LOSS = 1;

  @Override
  public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
  {
    final Color colours[] = { Colours.BLACK.getColour(), Colours.SILVER.getColour(), Colours.GOLD.getColour() };

    for (var col=0; col<colours.length; col++)
    { for (var count=0; count<=7; count++)
      { final var key = NumberSkin.key(count, col);
        if (!imageSets.containsKey(key))
        { final var img = FontUtilities.createPieceImage(48+count, (char)(48+count), 0.9, Color.WHITE, colours[col], width, height);
          imageSets.put(key, new ImageSet(-width/2, -height/2, 16, img));
        }
      }
    }

    return width;
  }

  /**
   * Combines count and background index; key(5, WIN) gives NumberSkin#5/2.
   */
  public static String key(final int count, final int colour)
  {
    return NumberSkin.class.getSimpleName()+"#"+count+"/"+colour;
  }
}
