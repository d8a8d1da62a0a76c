package game.nick_bentley.bug;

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

public class XSkin extends BasePieceSkin {

    //  colours
    final Color[] colours;
    {
        colours = new Color[3];
        colours[0] = Colours.GREEN.getColour();
        colours[1] = Colours.RED.getColour();
        colours[2] = Colours.BLACK.getColour();
    }

    /**
     * Create and save the piece images.
     */
    @Override
    public int createGraphics(
        Topology t,
        int width,
        int height,
        Map<String,ImageSet> imageSets,  //  the collection of image sets
        int numPlayers,  //  number of players in this game
        EnumSet<DisplayFlag> flags  //  display flags
    ) {
        // Sizes of one pixel or less cannot hold a glyph, so 1 is returned and no image set is
        // added to the map.
        if (width <= 1 || height <= 1)
            return 1;
        // The glyph image is half the cell width wide, so a cell 100 pixels wide gets a 50 pixel
        // piece.
        BufferedImage x = FontUtilities.glyphToImage(Color.RED, 120, width/2);
        //  create the pieces
        ImageSet imgSetC = new ImageSet(
            -x.getWidth()/2, -x.getHeight()/2, 16, x);
        //  add to map with a unique identifying key
        imageSets.put(key(), imgSetC);
        // The returned width is the cell size the images were built for; 1 signals that nothing
        // was made.
        return width;
    }

    /**
     * Provides the key used in map to access the image set.
     * Avoids hardwired text string at point of use.
     *
     * @return
     */
    public static String key() {
        // The key text is shared by every caller, so changing it changes the map entry they all
        // look up.
        return "Dead";
    }

}
