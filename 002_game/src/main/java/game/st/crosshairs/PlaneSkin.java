/*
 * Builds every plane sprite the board draws: one image per player, height 0 to 6 and direction 0
 * to 5, plus a second variant of each stored under the same key with "x" appended. Each player's
 * picture is loaded once and rotated into six headings. A rotated height digit is then drawn over
 * a copy of it for each height. key() is the one place that formats the lookup names, and
 * Plane.imageKey relies on it, so both sides agree on the format.
 */
package game.st.crosshairs;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public final class PlaneSkin extends BasePieceSkin
{

    //-------------------------------------------------------------------------

    final static String[] IMAGES =
        {
            "",
            "graphics/sopwith.png",     // player 1
            "graphics/fokker.png",      // player 2
            "graphics/ansaldo.png",     // player 3
            "graphics/spad.png",        // player 4
            "graphics/nieuport.png",    // player 5
            "graphics/gotha.png"        // player 6
        };
    
    /**
     * Highest plane height; the height loops below run from 0 to 6 inclusive, giving seven levels.
     */
    final static int MAX_HEIGHT = 6;
    
    @Override
    public int createGraphics
        (
         final Topology theTopo,
         final int width,
         final int height,
         final Map<String, ImageSet> theImages,
         final int playerCount,
         final EnumSet<DisplayFlag> flags
        )
    {
        // Tiles are square, with a side equal to the smaller dimension: width 60 and height 52
        // give 52-pixel sprites.
        final int spacing = Math.min(width, height);
        
        // one rotation per hex direction
        final AffineTransform[] ats = new AffineTransform[6];
        for (int i = 0; i < ats.length; i++)
        {
            // Headings are 60 degrees apart and start at -30 degrees: i = 0 gives -π/6, i = 1
            // gives π/6, and i = 5 gives 3π/2.
            final double radians = -Math.PI / 6 + 
                    i * Math.PI / 3;
            
            ats[i] = new AffineTransform();
            // Translating to the centre, rotating, then translating back turns the image about the
            // tile centre instead of its top-left corner, so the rotated sprite stays over its
            // tile.
            ats[i].translate(spacing/2, spacing/2);
            ats[i].rotate(radians);
            ats[i].translate(-spacing/2, -spacing/2);
        }
        
        // Rows are indexed by player number, so row 0, which matches the empty first IMAGES entry,
        // is left unused.
        final BufferedImage[][] planes = new BufferedImage[IMAGES.length][ats.length];
        for (int who = 1; who <= playerCount; ++who)
        {
            try
            {
                final BufferedImage planeImg = loadImage(IMAGES[who], spacing, spacing);
                
                for (int d = 0; d < 6; ++d)
                {
                    // Each heading gets its own ARGB canvas, so the corners left uncovered by the
                    // rotation stay transparent.
                    planes[who][d] = new BufferedImage(spacing, spacing,
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = planes[who][d].createGraphics();
                    g2d.drawImage(planeImg, ats[d], null);
                }
            } catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        
        final BufferedImage[][] shrimps = new BufferedImage[IMAGES.length][ats.length];
        for (int who = 1; who <= playerCount; ++who)
        {
            for (int d = 0; d < 6; ++d)
            {
                // Derives the second sprite variant for each player and heading; these become the
                // images stored under the "x"-suffixed keys.
                shrimps[who][d] = ImageProcessing.shrimpify(planes[who][d], 50);
            }
        }
        
        final Color dodgyColour = new Color(0x1f, 0x29, 0x3b, 0x1a);
        
        final BufferedImage[][] numbers = new BufferedImage[7][ats.length];
        for (int h = 0; h <= 6; ++h)
        {
            // Draws the digit for height h (character code 0x30 + h) as a tile-sized glyph. It is
            // then rotated with the same transforms, so the number turns with the plane.
            final BufferedImage himg = FontUtilities.createPieceImage(0x30 + h, (char)(0x30 + h), 
                    0.7, dodgyColour, Color.BLACK, spacing, spacing);
            for (int d = 0; d < 6; ++d)
            {
                numbers[h][d] = new BufferedImage(spacing, spacing,
                            BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = numbers[h][d].createGraphics();
                g2d.drawImage(himg, ats[d], null);
            }
        }
        
        for (int who = 1; who <= playerCount; ++who)
        {
            for (int h = 0; h <= 6; ++h)
            {
                for (int d = 0; d < 6; ++d)
                {
                    final String key = key(who, h, d);
                    // The rotated base is reused for all seven heights, so the digit goes onto a
                    // deep copy. Drawing straight onto planes[who][d] would stack every digit onto
                    // one shared image.
                    BufferedImage img = ImageProcessing.deepCopy(planes[who][d]);
                    Graphics2D g2d = img.createGraphics();
                    g2d.drawImage(numbers[h][d], 0, 0, null);
                    // Every sprite is anchored with offsets of minus half the tile in both x and
                    // y.
                    final ImageSet imgSetA = new ImageSet(-spacing/2, -spacing/2,
                            16, img);
                    theImages.put(key, imgSetA);
                    
                    img = ImageProcessing.deepCopy(shrimps[who][d]);
                    g2d = img.createGraphics();
                    g2d.drawImage(numbers[h][d], 0, 0, null);
                    final ImageSet imgSetC = new ImageSet(-spacing/2, -spacing/2,
                            16, img);
                    // The variant uses the plain key plus "x", for example "PlaneSkin#1/0@3x".
                    theImages.put(key + "x", imgSetC);
                }
            }
        }
        
        return spacing;
    }
    
    //-------------------------------------------------------------------------
    
    private final BufferedImage loadImage
        (
         final String theFilePath, 
         final int theWidth, 
         final int theHeight
        ) throws IOException
    {
        // Resolves the path relative to this class and makes the bitmap transparent. It then
        // scales the bitmap to the requested size, padding any leftover area with transparency.
        final URL url = ResourceUtilities.locateResource(getClass(), theFilePath);
        final BufferedImage imgBitmap = ImageIO.read(url);
        ImageProcessing.makeTransparent(imgBitmap);
        final BufferedImage res = ImageProcessing.scaledImage(imgBitmap, 
                theWidth,
                theHeight, ImageProcessing.Fit.TRANSPARENT_PAD);
        
        return res;
    }
    
    //-------------------------------------------------------------------------
    
    public static String key(final int who, final int h, final int dirn)
    {
        // Keys take the form class-name#player/height@direction, so key(2, 3, 5) gives
        // "PlaneSkin#2/3@5". Plane.imageKey, Add, Climb and LevelFlight all build their lookups
        // through this method.
        return PlaneSkin.class.getSimpleName() + "#" + who + "/" + h + "@" + dirn;
    }
    
    //-------------------------------------------------------------------------

}
