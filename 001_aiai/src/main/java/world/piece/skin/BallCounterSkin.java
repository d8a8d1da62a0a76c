/*
 * Builds thirty ball images for each player colour, numbered 0 to 29, and stores them in the
 * shared image map under keys from key(count, who).
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.BallImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class BallCounterSkin extends BasePieceSkin
    {
    private static final int MAX_COUNT = 30;

    @Override
    public int createGraphics(final Topology t,
                              final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
                              final EnumSet<DisplayFlag> flags)
        {
        AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : (agents.length - 1);
        // Starts at colour index 0 and runs to maxAgents inclusive, so numPlayers must be less
        // than the number of AgentColour values.
        for (int who = 0; who <= maxAgents; who++)
            {
            BufferedImage bi = new BallImage(width, agents[who].pieceColour);

            for (int ct = 0; ct < MAX_COUNT; ct++)
                {
                // Create each base ball image
                BufferedImage imgBall = ImageProcessing.deepCopy(bi);
                Graphics2D g2d = (Graphics2D) imgBall.getGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                FontMetrics fm = g2d.getFontMetrics();

                Color contrast = agents[who].fgColour();
                g2d.setColor(contrast);
                String s = ct + "";
                Rectangle2D rect = fm.getStringBounds(s, g2d);
                // Centres the digits by their bounds, using width / 2 on both axes with y as the
                // baseline. For width 40 and text 14 wide, x is 20 - 7 = 13.
                g2d.drawString(s, (width / 2) - (int) (rect.getWidth() / 2.0), (width / 2) - (int) (rect.getHeight() / 2.0));

                ImageSet imgSetA = new ImageSet(0 - width / 2, 0 - height / 2, 16, imgBall);
                imageSets.put(key(ct, who), imgSetA);
                }
            }

        return width;
        }

    /**
     * Keys take the form ClassName#who@count, so every count has its own entry.
     */
    public static String key(int countValue, int who)
        {
        return BallCounterSkin.class.getSimpleName() + "#" + who + "@" + countValue;
        }
    }
