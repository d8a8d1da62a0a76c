/*
 * Builds the disc piece images for the flower counters. `createGraphics` makes one image per entry
 * in the colour tables and registers each under `key(colour)`. `createPieceImage` fills a disc in
 * `discColor[who]` and centres a trimmed glyph drawn in `penColor[who]` on it, so `who` must be 0,
 * 1 or 2. WizardsGarden draws colours 1 and 2 through these keys.
 */
package game.schutz;

import aiai.core.graphics.Colours;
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

public class FlowerCounter extends BasePieceSkin {

    /**
     * Indexed by the same colour number as `discColor`; the two arrays must stay the same length.
     */
    private static final Color[] penColor = new Color[]{Color.BLACK, Color.BLACK, Color.WHITE};
    private static final Color[] discColor = new Color[]{Colours.GHASTLY_PINK.getColour(), Colours.IVORY.getColour(), Colours.GRAPHITE.getColour()};
    
    @Override
    public int createGraphics(Topology tinfo, int width, int height, Map<String, ImageSet> images, int players, EnumSet<DisplayFlag> flags) {
        // Square images sized to the smaller side, with an offset of -spacing/2 so that each image
        // centres on its cell.
        int spacing = Math.min(width, height);
        for (int colour = 0; colour < discColor.length; colour++) {
            BufferedImage imgPiece = createPieceImage(colour, spacing, spacing);
        
            ImageSet imgSetA = new ImageSet(-spacing / 2, -spacing / 2, 16, imgPiece);
            images.put(key(colour), imgSetA);
        }
        
        return spacing;
    }
    
    public static String key(int colour) {
        return FlowerCounter.class.getSimpleName() + "#" + colour;
    }

    public static BufferedImage createPieceImage(int who, int width, int height) {
        BufferedImage imgPiece = new DiscImage(width, discColor[who]);
        BufferedImage number = FontUtilities.glyphToImage(penColor[who], 0x2740, width);
        // Trimming removes the glyph's empty border before centring; for example, a 40-pixel disc
        // with a 20-pixel trimmed glyph places it at offset 10.
        number = ImageProcessing.trim(number);

        Graphics2D gfx = (Graphics2D) imgPiece.getGraphics();
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        gfx.drawImage(number, (imgPiece.getWidth() - number.getWidth()) / 2, (imgPiece.getHeight() - number.getHeight()) / 2, null);
        
        return imgPiece;
    }
    
}
