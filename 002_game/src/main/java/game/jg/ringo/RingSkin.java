/*
 * Builds Ringo ring images for every player index from 0 to numPlayers and stores a normal and a
 * dead version of each under keys from key. Each ring is a circle outline drawn many times with
 * narrowing round-capped strokes, so colour rises from the lowlight at the edges to the piece
 * colour along the centre line. The dead version is the normal one passed through
 * ImageProcessing.shrimpify at 50. The agents table has three entries, grey for index 0, so
 * numPlayers must be at most 2.
 */
package game.jg.ringo;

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

import world.piece.skin.BasePieceSkin;

public class RingSkin extends BasePieceSkin {


    private static final AgentColour[] agents = {AgentColour.GREY, AgentColour.RED, AgentColour.BLUE};


    @Override
    public int createGraphics(Topology top, int width, int height,
            Map<String, ImageSet> imageSets, int numPlayers,
            EnumSet<DisplayFlag> flags) {

        int spacing = Math.min(width, height);

        for (int who = 0; who <= numPlayers; who++) {
            BufferedImage imgA = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) imgA.getGraphics();

            g2d.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);

            AgentColour ac = agents[who];
            Color colorLo = ac.lowlightColour;
            Color colorHi = ac.pieceColour;
            int r0 = colorLo.getRed();
            int g0 = colorLo.getGreen();
            int b0 = colorLo.getBlue();
            int r1 = colorHi.getRed();
            int g1 = colorHi.getGreen();
            int b1 = colorHi.getBlue();
            int dr = r1 - r0;
            int dg = g1 - g0;
            int db = b1 - b0;

            // rd is the ring radius here, not a diameter; e.g. width 40 gives rd 13 and stroke
            // widths up to 10, so the outer edge reaches 13 + 5 = 18 pixels from the centre and
            // stays inside the 20-pixel half width.
            int rd = (int) (0.33 * width);
            int maxStrokeWidth = width / 4;

            // The widest, darkest stroke goes down first and each narrower, brighter stroke is
            // laid on top, which leaves the brightest colour in the middle of the ring; with max
            // 10, t runs from about 0.55 to about 0.98.
            for (int w = maxStrokeWidth; w > 0; w--) {
                double t = 1.0 - (double) w / (maxStrokeWidth + 1);
                t = Math.pow(t, 0.25);
                int r = r0 + (int) (t * dr);
                int g = g0 + (int) (t * dg);
                int b = b0 + (int) (t * db);
                Color clr = new Color(r, g, b);

                g2d.setPaint(clr);

                // A new stroke of width w is needed each pass, since only the stroke width changes
                // the band drawn.
                Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g2d.setStroke(stroke);

                g2d.drawArc(width/2 - rd, height/2 - rd, 2*rd, 2*rd, 0, 360);
            }

            // Offsets of minus half the width and height centre the image on the cell's point.
            ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgA);
            imageSets.put(key(who, false), imgSetA);

            ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgA, 50));
            imageSets.put(key(who, true), imgSetB);
        }

        return spacing;
    }


    /**
     * Keys read as RingSkin#who, with an x suffix for the dead image.
     */
    public static String key(int who, boolean isDead) {
        return RingSkin.class.getSimpleName() + "#" + who + (isDead ? "x" : "");
    }

}
