package game.zapawa.tumbleweed;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Draws a stack with different levels.
 */
public class TumbleweedPieceSkin extends BasePieceSkin {
    
    // Parameters
    private static final int MAX_COUNT = 7;
    /**
     * Index 0 is the small "x" marker, 1 is white, 2 is black, and 3 is the neutral stack colour.
     */
    private static final Color[] COLOUR_MAP = new Color[] {
        Color.DARK_GRAY,
        new Color(255, 250, 220),
        new Color(80, 40, 0),
        Color.GREEN
    };
    /**
     * Text colour for each index, chosen to contrast with COLOUR_MAP at the same index.
     */
    private static final Color[] PEN_MAP = new Color[] {
        Color.WHITE,
        Color.BLACK,
        Color.WHITE,
        Color.BLACK
    };

    // Constructors
    public TumbleweedPieceSkin() {
    }
    
    // Operation
    
    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags) {
        
        // Generate the images for our piece
        for(int who = 1; who <= 3; who++) {
            numberedDiscs(imageSets, who, width, "");
        }
        // The legal-move markers are half-width discs; their keys end in "x", matching the key
        // drawn in the game.
        numberedDiscs(imageSets, 0, width * 5 / 10, "x");
        
        return width;
    }
    
    private static final void numberedDiscs(final Map<String, ImageSet> imageSets, final int who, final int width, final String modifier) {
        BufferedImage bi = new DiscImage(width, COLOUR_MAP[who]);
        // Heights 1 to 6 get images; drawing height 0 or 7 and above would request a key that has
        // no image.
        for(int ht = 1; ht < MAX_COUNT; ht++) {
        
            // Stamp current 'ring'
            BufferedImage discImage = ImageProcessing.deepCopy(bi);
            Graphics2D g2d = (Graphics2D)discImage.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            BufferedImage number = FontUtilities.createTextImage("" + ht, 0.90D, PEN_MAP[who], width, width);
            g2d.drawImage(number, 0, 0, null);
        
            // Create the ImageSet
            ImageSet imgSetA = new ImageSet(-(discImage.getWidth() / 2), -(discImage.getHeight() / 2), 16, discImage);
            imageSets.put(key(ht, who) + modifier, imgSetA);
        }
    }
    

    /**
     * Create an image-encoding key that represents the current 'ring' (= stack-height) of the disc.
     * @param numRings Current number of rings to display
     * @param who Who owns this disc
     * @return Key that represents this 'state'.
     */
    public static String key(final int numRings, final int who) {
        // Example: key(3, 2) yields "TumbleweedPieceSkin#2@3".
        return TumbleweedPieceSkin.class.getSimpleName() + "#" + who + "@" + numRings;
    }

}
