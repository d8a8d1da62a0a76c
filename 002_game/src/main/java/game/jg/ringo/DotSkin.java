/*
 * Builds Ringo dot images for every player index from 0 to numPlayers and stores each in the map
 * under two keys. A normal image holds a disc shaded from the player's lowlight colour toward the
 * piece colour, and a dead image is the same disc passed through ImageProcessing.shrimpify at 50.
 * The agents table has three entries, grey for index 0, so numPlayers must be at most 2. The
 * returned spacing is the smaller side of the cell.
 */
package game.jg.ringo;

import aiai.core.graphics.AgentColour;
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

public class DotSkin extends BasePieceSkin {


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

            // The disc's diameter is a third of the width; e.g. width 40 gives rd 13, placed from
            // x 14 so it is centred.
            int rd = (int) (0.33 * width);
            int maxStrokeWidth = width / 4;

            // t grows as w shrinks and the fourth root pushes it toward 1; with width 40 (max 10)
            // w 10 gives t of about 0.55 and w 1 about 0.98. Since t stays between 0 and 1, every
            // channel stays between its two end values and is a valid colour. Each pass fills the
            // same circle, so the w 1 colour, close to the full piece colour, is the one left
            // showing.
            for (int w = maxStrokeWidth; w > 0; w--) {
                double t = 1.0 - (double) w / (maxStrokeWidth + 1);
                t = Math.pow(t, 0.25);
                int r = r0 + (int) (t * dr);
                int g = g0 + (int) (t * dg);
                int b = b0 + (int) (t * db);
                Color clr = new Color(r, g, b);

                g2d.setPaint(clr);
                g2d.fillArc(width / 2 - rd / 2, height / 2 - rd / 2, rd, rd, 0, 360);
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
     * Keys read as DotSkin#who, with an x suffix for the dead image.
     */
    public static String key(int who, boolean isDead) {
        return DotSkin.class.getSimpleName() + "#" + who + (isDead ? "x" : "");
    }

}
