/*
 * Builds the piece images for the three disc colours, indexed 0, 1 and 2 as green, red and black.
 * Each colour is stored under its key from key(who), plus a variant made by
 * ImageProcessing.shrimpify under that key with an "x" appended. A light grey glyph image is
 * stored under "Dead". These are the keys CairoGame's drawables look up.
 */
package game.markus_hagenauer.cairo;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin {

    final Color[] colours = {Colours.GREEN.getColour(), Colours.RED.getColour(), Colours.BLACK.getColour()};

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> map, int nPlayers, EnumSet<DisplayFlag> flags) {
        // For sizes below two pixels no images are made and the spacing returned is 1.
        if (width <= 1 || height <= 1) return 1;
        int who;
        who = 0;
            BufferedImage imgDisc = new DiscImage(width, colours[who]);
            ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, imgDisc);
            map.put(key(who), imgSetA);
            ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgDisc, 50));
            // Appending the char 'x' gives keys such as "DiscSkin#1x", matching the "x" suffix
            // CairoGame adds for stones cut off from the region.
            map.put(key(who)+'x', imgSetB);

        who = 1;
            BufferedImage imgDisc1 = new DiscImage(width, colours[who]);
            ImageSet imgSetC = new ImageSet(-width/2, -height/2, 16, imgDisc1);
            map.put(key(who), imgSetC);
            ImageSet imgSetD = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgDisc1, 50));
            map.put(key(who)+'x', imgSetD);

        who = 2;
            BufferedImage imgDisc2 = new DiscImage(width, colours[who]);
            ImageSet imgSetE = new ImageSet(-width/2, -height/2, 16, imgDisc2);
            map.put(key(who), imgSetE);
            ImageSet imgSetF = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgDisc2, 50));
            map.put(key(who)+'x', imgSetF);

        // The glyph is sized to half the cell width and centred by its own measured size.
        BufferedImage x = FontUtilities.glyphToImage(Color.LIGHT_GRAY, 120, width/2);
        ImageSet imgSetG = new ImageSet(-x.getWidth()/2, -x.getHeight()/2, 16, x);
        map.put("Dead", imgSetG);

        // The cell width is returned as the spacing.
        return width;
    }

    // Supply a key for required image.
    public static String key(int who) {
        // For example, key(2) gives "DiscSkin#2".
        return DiscSkin.class.getSimpleName()+"#"+who;
    }

}
