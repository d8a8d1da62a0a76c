/*
 * Draws a round piece image for each agent colour index from 1 upward, plus a copy marked with an
 * M that the game shows on the centre cell, and puts both in the shared image map. Player 1 is
 * white with a black rim and player 2 black with a white rim; other players use their agent
 * colours.
 */
package game.richard_moxham.morelli;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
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

public class MorelliMan extends BasePieceSkin {

    @Override
    public int createGraphics(Topology t,
                              int spacing,
                              int pieceSize,
                              Map<String, ImageSet> imageSets,
                              int numPlayers,
                              EnumSet<DisplayFlag> flags) {

        final AgentColour[] agents = AgentColour.values();

        for (int who = 1; who < agents.length; ++who) {

            // High quality image anti-aliasing
            BufferedImage imgMaster = new BufferedImage(spacing, pieceSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = imgMaster.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            AgentColour ac = AgentColour.forIndex(who);
            Color borderColour = ac.lowlightColour;
            Color innerColour = ac.pieceColour;

            // Customise colours for the first two players
            if (who == 1) {
                borderColour = Color.BLACK;
                innerColour = Color.WHITE;
            } else if (who == 2) {
                borderColour = Color.WHITE;
                innerColour = Color.BLACK;
            }

            g2d.setPaint(borderColour);
            // The rim oval is filled first and the inner oval, inset by one pixel on each side, is
            // painted over it. With spacing 40 this gives a 39-wide outer oval and a 37-wide inner
            // one.
            g2d.fillOval(1, 1, spacing - 1, pieceSize - 1);
            g2d.setPaint(innerColour);
            g2d.fillOval(2, 2, spacing - 3, pieceSize - 3);

            ImageSet man = new ImageSet(-spacing / 2, -pieceSize / 2, 16, imgMaster);
            imageSets.put(key(who, false), man);

            // Add an M to the centre cell piece
            BufferedImage imgCentre = new BufferedImage(spacing, pieceSize, BufferedImage.TYPE_INT_ARGB);
            // A new Graphics2D is needed because the old one still draws on imgMaster.
            g2d = imgCentre.createGraphics(); // re-init image
            g2d.drawImage(imgMaster, 0, 0, null);

            final BufferedImage img = FontUtilities.createTextImage("M", 0.5, borderColour, spacing, pieceSize);
            // Halving the leftover width and height centres the letter, which is drawn in the rim
            // colour.
            g2d.drawImage(img, (spacing - img.getWidth()) / 2, (pieceSize - img.getHeight()) / 2, null);

            ImageSet centre = new ImageSet(-spacing / 2, -pieceSize / 2, 16, imgCentre);
            imageSets.put(key(who, true), centre);
        }

        return spacing;
    }

    /**
     * Keys look like "MorelliMan#2", with "MorelliMan#2M" for the centre version.
     */
    public static String key(int who, boolean isCentre) {
        return MorelliMan.class.getSimpleName() + "#" + who + (isCentre ? "M" : "");
    }
}
