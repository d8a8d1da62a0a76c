/*
 * Loads the piece images for both sides, in a regular and a ship set, scaled to the cell size.
 * Each image is stored in the shared icon map under a string built by key. createGraphics fills
 * the map, and callers later find an image by calling key with the same theme flag, side index and
 * piece kind.
 */
package game.tafl;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class TaflManSkin extends BasePieceSkin 
{
    /**
     * These are row indices into PIECES and SHIP_PIECES, not the player numbers 1 and 2 used by
     * the rules.
     */
    public static final int DEFENDER = 0;
    public static final int ATTACKER = 1;

    /**
     * Indexed [side][kind]; kind 0 is never loaded, and a null entry means that side has no image
     * for that kind.
     */
    private static final String [][]PIECES = 
        {
          {null,"images/king.png","images/def_guard.png", "images/def_soldier.png",  "images/def_hirdman.png", "images/def_commander.png",  "images/def_variegated.png",  "images/def_knight.png"  },
          {null,null,null,              "images/att_soldier.png",  "images/att_hirdman.png", "images/att_commander.png",  "images/att_variegated.png",  "images/att_knight.png"  }
        };
    
    private static final String [][]SHIP_PIECES = 
        {
          { null,   "images/king_ship.png",   null,   "images/def_ship.png"},
          { null,   null, null,   "images/att_ship.png" }
        };

    @Override
    public int createGraphics(Topology t, int cellWidth, int cellHeight, Map<String, ImageSet> icons, int playerNum,
            EnumSet<DisplayFlag> flags) 
    {
        for (int player : new int [] {ATTACKER, DEFENDER})
        {
            for (int kind = 1; kind < PIECES[player].length; ++kind)
            {
                final String name = PIECES[player][kind];
                if (name != null)
                {
                    final URL resource = ResourceUtilities.locateResource(TaflManSkin.class, name);
                    final BufferedImage img = FileImage.loadLocalImage(cellWidth, cellHeight, resource, true);
                    // The negative half-cell offsets make the image's origin the centre of the
                    // cell.
                    final ImageSet imageSet = new ImageSet(-cellWidth / 2, -cellHeight / 2, 16, img);
                    
                    icons.put(key(false, player, kind), imageSet);
                }
            }
        }
        for (int player : new int [] {ATTACKER, DEFENDER})
        {
            for (int kind = 1; kind < SHIP_PIECES[player].length; ++kind)
            {
                final String name = SHIP_PIECES[player][kind];
                if (name != null)
                {
                    final URL resource = ResourceUtilities.locateResource(TaflManSkin.class, name);
                    final BufferedImage img = FileImage.loadLocalImage(cellWidth, cellHeight, resource, true);
                    final ImageSet imageSet = new ImageSet(-cellWidth / 2, -cellHeight / 2, 16, img);
                    
                    icons.put(key(true, player, kind), imageSet);
                }
            }
        }
        
        return cellWidth;
    }
    
    /**
     * For example, key(true, 0, 1) gives "TaflManSkin#0/1-ship"; the theme suffix keeps the two
     * sets apart when side and kind are equal.
     */
    public static String key(boolean isNautical, int player, int kind)
    {
        return TaflManSkin.class.getSimpleName() + "#" + player + "/" + kind + (isNautical ? "-ship" : ""); 
    }

}
