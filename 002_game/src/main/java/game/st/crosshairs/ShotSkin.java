/*
 * Registers one "+" shot marker for each player and direction, coloured by player and shifted a
 * quarter tile from the centre toward the heading. createGraphics sizes a square tile and calls
 * loadShots once for each player. key() formats the lookup name.
 */
package game.st.crosshairs;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public final class ShotSkin extends BasePieceSkin
{

    //-------------------------------------------------------------------------

    @Override
    public int createGraphics
        (
         final Topology theTopo,
         final int              width,
         final int              height,
         final Map<String, ImageSet> theImages,
         final int              playerCount,
         final EnumSet<DisplayFlag> flags
        )
    {
        // Follows the same square-tile rule as the plane sprites: the side is the smaller of width
        // and height.
        final int spacing = Math.min(width, height);
        
        for (int who = 1; who <= playerCount; ++who)
            loadShots(theImages, spacing, who);
        
        return spacing;
    }

    private static void loadShots
        (
         final Map<String, ImageSet> theImages, 
         final int size, 
         final int who
        )
    {
        
        // Indexed by player number; index 0 is null and never read, because the player loop starts
        // at 1.
        final Color[] colours = { 
                         null, 
                         Color.GREEN,     // player 1
                         Color.RED,       // player 2
                         Color.YELLOW,    // player 3
                         Color.BLUE,      // player 4
                         Colours.SILVER.getColour(),
                         Colours.SEAGREEN.getColour()
                        };
        
        final double[] angles =
          {
           -2 * Math.PI / 3, // 0. Up/left
           -1 * Math.PI / 3, // 1. Up/right
            0 * Math.PI / 3, // 2. Right
            1 * Math.PI / 3, // 3. Down/right
            2 * Math.PI / 3, // 4. Down/left
            3 * Math.PI / 3  // 5. Left
           };
        
        final Color dodgyColour = new Color(0x1f, 0x29, 0x3b, 0x1a);
        
        // One glyph image is built for each player and shared by all six direction entries; only
        // the offset differs between them.
        final BufferedImage bullet = FontUtilities.createPieceImage(
                0x2b, '+', 0.7, dodgyColour, colours[who], size, size);
        
        for (int d = 0; d < 6; ++d)
        {
            // size/2 is integer division, done before the double arithmetic. For size 48 and
            // direction 2 (angle 0): x = -24 + 12 = -12 and y = -24 + 0 = -24, which places the
            // marker a quarter tile to the right.
            final double x = -size/2 + size * Math.cos(angles[d]) / 4;
            final double y = -size/2 + size * Math.sin(angles[d]) / 4;
            final ImageSet imgSetA = new ImageSet((int) x, (int) y,
                    16, bullet);
            theImages.put(key(who, d), imgSetA);
        }
    }

    public static String key(final int who, final int dirn)
    {
        // For example, key(3, 0) gives "ShotSkin#3/0".
        return ShotSkin.class.getSimpleName() + "#" + who + "/" + dirn;
    }
    
    //-------------------------------------------------------------------------

}
