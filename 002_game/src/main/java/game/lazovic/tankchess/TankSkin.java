/*
 * Builds rotated tank images for each player and unit type and stores them in the shared image
 * map. Each picture is loaded once per player and unit and scaled to the cell. It is then drawn
 * eight times onto a larger transparent canvas through precomputed rotation transforms. UnitMove
 * and UnitBack build the same keys to pick a destination image.
 */
package game.lazovic.tankchess;

import aiai.core.graphics.ImageProcessing.Fit;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

import static aiai.core.graphics.ImageProcessing.awaitLoad;
import static aiai.core.graphics.ImageProcessing.makeTransparent;
import static aiai.core.graphics.ImageProcessing.scaledImage;
import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static java.lang.Math.PI;
import static java.lang.Math.min;

public class TankSkin extends BasePieceSkin
{
    /**
     * Indexed by player number, so index 0 is never read and only players 1 and 2 have a file; a
     * numPlayers above 2 runs past the end of the array.
     */
    private final String[] POSTFIX = { "", "_White.png", "_Black.png" };

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        int spacing = min(width, height);

        // A square turned 45 degrees needs about 1.414 times its side, so 3/2 leaves room. Integer
        // math gives 60 for a spacing of 40 and 61 for 41.
        int expanded = spacing * 3/2;

        // Cache the affine transforms upfront, one per rotation
        AffineTransform ats[] = new AffineTransform[8];
        for(int i=0; i < ats.length; i++)
        {
            // Steps of 45 degrees start at -45, so index 2 is 45 and index 7 is 270.
            double radians = PI * i / 4 - PI / 4;
            ats[i] = new AffineTransform();
            ats[i].translate(expanded/2, expanded/2);
            ats[i].rotate(radians);
            // Applied in reverse order, these moves the master's centre to the origin, rotate it,
            // and then place it at the centre of the larger canvas.
            ats[i].translate(-spacing/2, -spacing/2);
        }

        for(int who=1; who<=numPlayers; who++)
            for(Units u : Units.VALUES)
            {
                // For example, player 1 and MediumTank give MT_White.png.
                String filename = u.abbreviation + POSTFIX[who];
                BufferedImage       master = loadImage(filename, spacing, spacing);
                for (int rotation = 0; rotation < 8; rotation++)
                {
                    BufferedImage img = new BufferedImage(expanded, expanded, TYPE_INT_ARGB);
                    Graphics2D g2d = img.createGraphics();
                    g2d.drawImage(master, ats[rotation], null);

                    ImageSet imgSet = new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, img);
                    imageSets.put(key(who,u.ordinal(),rotation), imgSet);
                }
            }

        return spacing;
    }

    /**
     * Finds the file next to this class, waits for it to load, makes it transparent in place, and
     * scales it with transparent padding. An IOException is printed and null is returned.
     */
    private final BufferedImage loadImage(String path, int width, int height)
    {
        try
        {
            URL url = ResourceUtilities.locateResource(this.getClass(), path);
            BufferedImage imgBitmap = awaitLoad( ImageIO.read(url) );
            makeTransparent(imgBitmap);
            return scaledImage(imgBitmap, width, height, Fit.TRANSPARENT_PAD);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces keys such as TankSkin#1/MT@3; ptype must be an ordinal from 0 to 5.
     */
    public static String key(int who, int ptype, int dirn) { return TankSkin.class.getSimpleName() + "#" + who + "/" + Units.VALUES[ptype].abbreviation + "@" + dirn; }
}
