/*
 * Renders one ring image for each player index from 0 to numPlayers and registers it in imageSets
 * under two keys built by key: the plain image, and for the dead key a copy passed through
 * ImageProcessing.shrimpify.
 */
package game.jmagm.duplohex;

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

    @Override
    public int createGraphics(Topology top, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
            EnumSet<DisplayFlag> flags) {
        // Returned as the spacing once all images are made.
        int spacing = Math.min(width, height);



        // generate a player colour ring skin
        final AgentColour[] agents = AgentColour.values();
        // who runs from 0 up to numPlayers, so AgentColour needs at least numPlayers + 1 values.
        for (int who = 0; who <= numPlayers; who++) {
            BufferedImage imgA = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) (imgA.getGraphics());
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

            AgentColour ac = agents[who];
            Color colorLo = ac.lowlightColour;
            Color colorHi = ac.pieceColour;
            final int r0 = colorLo.getRed();
            final int g0 = colorLo.getGreen();
            final int b0 = colorLo.getBlue();
            final int r1 = colorHi.getRed();
            final int g1 = colorHi.getGreen();
            final int b1 = colorHi.getBlue();
            final int dr = r1-r0;
            final int dg = g1-g0;
            final int db = b1-b0;

            // rd is the ring radius at one third of width; for example, width 60 gives rd 19 and
            // maxStrokeWidth 15.
            int rd = (int) (0.33 * width);
            int maxStrokeWidth = width / 4;
            // Strokes go from widest to narrowest around the same circle, so each narrower stroke
            // covers the middle of the one before.
            for (int w = maxStrokeWidth; w > 0; w--) {

                // t grows as w shrinks. With maxStrokeWidth 15, w = 15 gives 1/16, which becomes
                // 0.5 after the fourth root, and w = 1 gives 15/16, about 0.98, so the ring's
                // centre line sits near pieceColour and its edges sit nearer lowlightColour.
                double t = 1 - ((double) w / (maxStrokeWidth + 1));
                t = Math.pow(t, 0.25); // nice power to put colour mostly on outer edge
                int r = r0 + (int)(t * dr);
                int g = g0 + (int)(t * dg);
                int b = b0 + (int)(t * db);
                Color clr = new Color(r, g, b);

                g2d.setPaint(clr);
                final Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g2d.setStroke(stroke);
                g2d.drawArc(width/2-rd, height/2-rd, 2*rd, 2*rd, 0, 360);
            }

            ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, imgA);
            imageSets.put(key(who, false), imgSetA);
            ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgA, 50));
            imageSets.put(key(who, true), imgSetB);
        }
        return spacing;

    }

    /**
     * Builds the lookup key from the class's simple name, the player index and a trailing x for
     * the dead variant; for example, key(2, true) gives RingSkin#2x.
     */
    public static String key(int who, boolean isDead) {
    	return RingSkin.class.getSimpleName() + "#" + who + (isDead ? "x" : "");
    }

}
