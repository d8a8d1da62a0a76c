/*
 * Draws the piece images for the game: each is a coloured disc with the piece's digit drawn over
 * it, one image per side and number. The images are stored in the shared map under the string
 * built by key, and SumOnGame.drawables builds the same key to say which image goes on each cell.
 */
package game.markus_hagenauer.sumon;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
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

public class SumOnCounter extends BasePieceSkin {

    /**
     * Render the skin to all the game components
     * and add skin objects to be retrieved later
     * 
     * Return the piece width 
     * Piece image will be centered over board position (0,0)
     */
    public int createGraphics(Topology t, int w, int h, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // Pieces are square, so the smaller of the cell width and height sets their size; the same
        // value is returned as the piece width.
        int cellSize = Math.min(w,h);
        
        for(int who = 1; who <= 2; who++) {
            for(int piece= 1; piece <= 9; piece++) {
            
                BufferedImage imgPiece = SumOnCounter.createPieceImage(piece,who,cellSize,cellSize);
                // The negative half-size offsets centre the image over the board position, so a
                // 40-pixel piece is drawn from -20,-20.
                ImageSet imgSetA = new ImageSet(-cellSize/2, -cellSize/2, 16, imgPiece);
                imageSets.put(key(who, piece), imgSetA);
            }
        }

        return cellSize;
    }

    /**
     * Builds map keys such as "SumOnCounter#2/5" for Black's 5; anything looking up an image must
     * build the key the same way.
     */
    public static String key(int who, int count) {
        return SumOnCounter.class.getSimpleName() + "#" + who + "/" + count;
    }
    
    public static BufferedImage createPieceImage(int display, int who, int w, int h) {
        
        // Both colour tables are indexed by side, so who must be 1 to 5; slot 0 is never used.
        Color []penColor = new Color[] {
                null,
                Color.WHITE,
                Color.BLACK, 
                Color.YELLOW,
                Color.BLUE,
                Color.GRAY,
        };
        
        Color []discColor = new Color[] {
                null,
                Color.ORANGE,
                Color.BLUE.brighter(),
                Color.GREEN,
                Color.RED,
                Color.YELLOW,                    
        };
                
        BufferedImage imgPiece = new DiscImage(w,discColor[who]);
        // The character is '0' plus display, so only values 0 to 9 give a single digit; its
        // background is the disc colour, so only the figure stands out.
        BufferedImage number = FontUtilities.createPieceImage(48+display,(char)('0' + display),0.9,discColor[who],penColor[who],w,h);
        Graphics2D gfx = (Graphics2D)imgPiece.getGraphics();
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The number image is laid over the disc at the same origin, and both are built from the
        // same width w.
        gfx.drawImage(number, 0, 0, null);
        
        return imgPiece;
    }
    
}
