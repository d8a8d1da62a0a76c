/*
 * Draws four translucent silver bars, one for each direction 0 to 3, each a tenth of the cell
 * thick, and stores them under key(d). The offsets make each bar start at the drawing point:
 * direction 0 extends up, 1 right, 2 down and 3 left. createGraphics returns the smaller of width
 * and height.
 */
package game.leroy.claude;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Piece skin for path segments in each direction.
 */
public class PathSkin
    extends BasePieceSkin
    {

    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
        {
        final int spacing = Math.min(width, height);
        for (int d=0;d<=3;d++)
            {
            // Each image spans the full cell. In a 77-pixel cell a vertical bar starts at
            // x=38-3=35 and is 7 pixels wide.
            final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2d = img.createGraphics();
            g2d.setColor(Colours.SILVER.getColour(100));
            switch (d)
                {
                case 0:
                    {
                    g2d.fillRect(width / 2 - width / 20, 0, width / 10, height);
                    // An offset of -height puts the image wholly above the point, so direction 0
                    // rises from it.
                    imageSets.put(key(d), new ImageSet(-img.getWidth() / 2, -img.getHeight(), 16, img));
                    break;
                    }
                case 2:
                    {
                    g2d.fillRect(width / 2 - width / 20, 0, width / 10, height);
                    imageSets.put(key(d), new ImageSet(-img.getWidth() / 2, 0, 16, img));
                    break;
                    }
                case 1:
                    {
                    g2d.fillRect(0, height/2 - height / 20, width, height / 10);
                    imageSets.put(key(d), new ImageSet(0, -img.getHeight() / 2, 16, img));
                    break;
                    }
                case 3:
                    {
                    g2d.fillRect(0, height/2 - height / 20, width, height / 10);
                    imageSets.put(key(d), new ImageSet(-img.getWidth(), -img.getHeight() / 2, 16, img));
                    break;
                    }
                }
            }
        return spacing;
        }

    public static String key(final int dirn)
        {
        return PathSkin.class.getSimpleName()+"#"+dirn;
        }
    }
