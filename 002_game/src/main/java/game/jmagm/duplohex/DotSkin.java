/*
 * Renders one dot image per player index from 0 up to numPlayers and a second, shrimpified variant
 * of each, then files both in the shared image-set map under keys built by key. Each dot is a
 * filled circle centred in the image, coloured by blending the agent's lowlight colour toward its
 * piece colour.
 */
package game.jmagm.duplohex;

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
    @Override
    public int createGraphics(Topology top, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        int spacing = Math.min(width, height);
        AgentColour[] agents = AgentColour.values();
        // The bound is inclusive, so index 0 gets an image too, which needs AgentColour to have at
        // least numPlayers + 1 values.
        for(int who = 0; who <= numPlayers; ++who) {
            BufferedImage imgA = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) imgA.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            AgentColour ac = agents[who];
            Color colorLo = ac.lowlightColour;
            Color colorHi = ac.pieceColour;
            
            int r0 = colorLo.getRed(), g0 = colorLo.getGreen(), b0 = colorLo.getBlue();
            int r1 = colorHi.getRed(), g1 = colorHi.getGreen(), b1 = colorHi.getBlue();
            int dr = r1 - r0, dg = g1 - g0, db = b1 - b0;
            
            // The dot's diameter is a third of the image width, e.g. 21 pixels for a width of 64.
            int rd = (int) (0.33 * width);
            
            int maxStrokeWidth = width / 4;
            for(int w = maxStrokeWidth; w > 0; --w) {
                // t rises toward 1 as w falls: with width 64, maxStrokeWidth is 16, so w = 16
                // gives t = 1/17 ≈ 0.059, lifted by the fourth root to about 0.49, and w = 1 gives
                // 16/17, lifted to about 0.985.
                double t = 1 - ((double)w) / (maxStrokeWidth + 1);
                t = Math.pow(t, 0.25);
                
                int r = r0 + (int)(t * dr), g = g0 + (int)(t*dg), b = b0 + (int)(t*db);
                Color clr = new Color(r, g, b);
                g2d.setPaint(clr);
                g2d.fillArc(width/2 - rd/2, height/2 - rd/2, rd, rd, 0, 360);
            }
            
            ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, imgA);
            imageSets.put(key(who, false), imgSetA);
            
            ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, 
                    ImageProcessing.shrimpify(imgA, 50));
            imageSets.put(key(who, true), imgSetB);
            
            
        }
        return spacing;
    }
    
    /**
     * Faded variants get an "x" suffix, e.g. player 2 maps to "DotSkin#2" and "DotSkin#2x".
     */
    public static String key(int who, boolean isDead) {
        return DotSkin.class.getSimpleName() + "#" + who + (isDead ? "x" : "");
    }
    
}
