/*
 * Renders two plain black domino images, a horizontal one two cells wide and a vertical one two
 * cells tall, and stores them under key(1) and key(2).
 */
package world.piece.skin;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class BlankDominoSkin extends BasePieceSkin
    {
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;

    @Override
    public int createGraphics(final Topology t,
                              final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
                              final EnumSet<DisplayFlag> flags)
        {
        // With width = height = 20, the horizontal image is 40 × 20 with offsets (-10, -12), and
        // the vertical image is 20 × 40 with offsets (-10, -32).
        drawOnePiece(-width, -height, -width / 2, -2 - height / 2, width * 2, height, imageSets, key(HORIZONTAL));
        drawOnePiece(-width, -height, -width / 2, -2 - 3 * height / 2, width, height * 2, imageSets, key(VERTICAL));
        
        return width;
        }

    public static void drawOnePiece(final int shadX, final int shadY, final int offX, final int offY, final int width, final int height, final Map<String, ImageSet> imageSets, final String key)
        {
        BufferedImage imgMaster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2dMaster    = (Graphics2D)imgMaster.getGraphics();
        
        g2dMaster.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dMaster.setRenderingHint(RenderingHints.KEY_RENDERING,    RenderingHints.VALUE_RENDER_QUALITY);
        g2dMaster.setPaint(Color.BLACK);
        // Filling from (1, 1) leaves the top row and left column of pixels transparent, and the
        // part past the image edge is clipped.
        g2dMaster.fillRect(1, 1, width, height);
        
        ImageSet imgSetA = new ImageSet(offX, offY, 16, imgMaster);
        imageSets.put(key, imgSetA);
        }
    
    /**
     * Orientation 1 means horizontal and 2 means vertical, as set by the constants above.
     */
    public static final String key(int orientation)
        {
        return BlankDominoSkin.class.getSimpleName() + "#" + orientation;
        }
    }
