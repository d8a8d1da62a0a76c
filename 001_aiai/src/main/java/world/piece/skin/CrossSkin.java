/*
 * Draws a diagonal cross for each player colour index from 1, as layered strokes shading from a
 * dark outer colour to a light core. Each cross is stored twice: at full size under ClassName#who,
 * and after ImageProcessing.shrimpify with 50 under the same key plus "x".
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class CrossSkin extends BasePieceSkin
    {
    @Override
    public int createGraphics(final Topology topology,
                              final int width,
                              final int height,
                              final Map<String, ImageSet> imageSets,
                              final int numPlayers,
                              final EnumSet<DisplayFlag> flags)
        {
        AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : (agents.length - 1);
        for (int who = 1; who <= maxAgents; who++)
            {
            BufferedImage imgA = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D) imgA.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // Player 2 gets a brown ramp, and every other player gets the blue one.
            Color colorLo = who == 2 ? new Color(40, 20, 0) : new Color(0, 0, 255);
            Color colorHi = who == 2 ? new Color(140, 100, 30) : new Color(100, 200, 255);
            int r0 = colorLo.getRed();
            int g0 = colorLo.getGreen();
            int b0 = colorLo.getBlue();
            int r1 = colorHi.getRed();
            int g1 = colorHi.getGreen();
            int b1 = colorHi.getBlue();
            int dr = r1 - r0;
            int dg = g1 - g0;
            int db = b1 - b0;

            // The arms reach 0.33 × width from the centre along both diagonals, so a 40 × 40 image
            // gives rd = 13 and arm ends at 7 and 33.
            int rd = (int)(0.33 * width);
            int x0 = width/2 - rd;
            int y0 = height/2 - rd;
            int x1 = width/2 + rd;
            int y1 = height/2 + rd;

            final int maxStrokeWidth = width / 4;
            // Strokes run from widest to 1 pixel, each painted over the last, so the inner lines
            // are lighter. t = 1 - w / (max + 1), then square-rooted: for width 40 (max 10), w =
            // 10 gives t about 0.30 and w = 1 about 0.95. Below width 4 the loop never runs and
            // the image stays transparent.
            for (int w = maxStrokeWidth; w > 0; w--)
                {
                double t = 1.0 - w / (double)(maxStrokeWidth+1);
                t = Math.pow(t, 0.5);
                int r = r0 + (int)(t * dr);
                int g = g0 + (int)(t * dg);
                int b = b0 + (int)(t * db);
                Color clr = new Color(r, g, b);

                g2d.setPaint(clr);

                // Round caps extend each arm by half the stroke width past its end point.
                Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g2d.setStroke(stroke);
                g2d.drawLine(x0, y0, x1, y1);
                g2d.drawLine(x0, y1, x1, y0);
                }

            ImageSet imgSetA = new ImageSet(0 - width/2, 0 - height/2, 16, imgA);
            // The key is built from getClass(), so for a subclass it differs from what the static
            // key(who) returns.
            imageSets.put(getClass().getSimpleName() + "#" + who, imgSetA);

            ImageSet imgSetB = new ImageSet(0 - width / 2, 0 - height / 2, 16, ImageProcessing.shrimpify(imgA, 50));
            imageSets.put(getClass().getSimpleName() + "#" + who + "x", imgSetB);
            }

        return width;
        }

    public static String key(int who)
        {
        return CrossSkin.class.getSimpleName() + "#" + who;
        }
    }
