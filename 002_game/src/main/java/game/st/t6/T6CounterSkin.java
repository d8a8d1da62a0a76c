/*
 * Builds the counter and energy-token images for the two-player hex game, stores each in the
 * shared imageSets map under a string made by key(), and returns the cell width it was given. For
 * each player, createGraphics makes a disc in that player's colour. It copies the disc once per
 * count, rings each copy with tick marks in the other player's colour through decorate, and stamps
 * the count from 0 to 24 on it. It then loads one energy picture at half and at double size.
 * T7.drawables looks these images up with the same key, using a piece's age or -2 as the count.
 */
package game.st.t6;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Counters for the T7 game
 */
public class T6CounterSkin extends BasePieceSkin {

    /**
     * One numbered image is made for each value from 0 to MAX_COUNT - 1, for each player.
     */
    private final static int MAX_COUNT = 25;
    private final static Color[] COLOURS;

    static {
        // Indexed by player number; slot 0 stays null and is never read, since the player loop
        // starts at 1 and who ^ 0x3 turns 1 into 2 and 2 into 1.
        COLOURS = new Color[3];
        COLOURS[1] = Colours.ANTIQUE_WHITE.getColour();
        COLOURS[2] = Colours.GRAPHITE.getColour();
    }

    /**
     * @see Skin#createGraphics(Topology, int, int, Map, int, EnumSet)
     */
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        for (int who = 1; who <= numPlayers; ++who) {
            BufferedImage base = new DiscImage(width, COLOURS[who]);
            for (int ct = 0; ct < MAX_COUNT; ++ct) {
                // Each count starts from a fresh copy of the plain disc, so ticks and digits drawn
                // for one count never show on another.
                BufferedImage imgSquare = ImageProcessing.deepCopy(base);
                Graphics2D g2d = (Graphics2D) imgSquare.getGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                decorate(g2d, width, who);

                // The number is drawn three times, black shifted one pixel down-right, white one
                // pixel up-left, then orange on top, giving an embossed edge; "%2d" pads single
                // digits, so 5 becomes " 5".
                BufferedImage lowlight = FontUtilities.createTextImage(String.format("%2d", ct), 0.9, Colours.BLACK.getColour(), width, height);
                g2d.drawImage(lowlight, 1, 1, null);
                BufferedImage highlight = FontUtilities.createTextImage(String.format("%2d", ct), 0.9, Colours.WHITE.getColour(), width, height);
                g2d.drawImage(highlight, -1, -1, null);

                BufferedImage number = FontUtilities.createTextImage(String.format("%2d", ct), 0.9, Colours.ORANGE.getColour(), width, height);
                g2d.drawImage(number, 0, 0, null);

                // Offsets of minus half the width and height centre the image on the cell's
                // position.
                ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgSquare);
                imageSets.put(key(ct, who), imgSetA);
            }

            // Both players get the same energy picture: key -1 is the half-size token and key -2
            // the double-size one, which the offsets -width and -height centre.
            BufferedImage small = FileImage.loadScaledImage(width / 2, height / 2, "energy200.png");
            ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, small);
            imageSets.put(key(-1, who), imgSetA);

            BufferedImage big = FileImage.loadScaledImage(width * 2, height * 2, "energy200.png");
            ImageSet imgSetB = new ImageSet(-width, -height, 16, big);
            imageSets.put(key(-2, who), imgSetB);
        }

        return width;
    }

    /**
     * Draws twelve ticks at 30 degree steps around the rim of a disc of diameter width, in the
     * opposing player's colour. Every third tick (0, 90, 180 and 270 degrees) starts at radius 3/8
     * width, the others at 7/16, and all end at the rim. For width 48, the long ticks run from
     * radius 18 to 24 and the short ones from 21 to 24, with a glow width of 48 / 24 = 2.
     */
    private static void decorate(Graphics2D g2d, int width, int who) {
        double rad = Math.PI / 6;
        for (int a = 0; a < 12; ++a) {
            double angle = rad * a;
            g2d.setColor(COLOURS[who ^ 0x3]);
            if (a % 3 == 0) {
                Line2D line = new Line2D.Double(
                        width / 2 + Math.cos(angle) * width * 3 / 8, width / 2 + Math.sin(angle) * width * 3 / 8,
                        width / 2 + Math.cos(angle) * width / 2, width / 2 + Math.sin(angle) * width / 2);
                ImageProcessing.drawWithGlowingOutline(g2d, COLOURS[who ^ 0x3], line, 1, width / 24, 2);
            } else {
                Line2D line = new Line2D.Double(
                        width / 2 + Math.cos(angle) * width * 7 / 16, width / 2 + Math.sin(angle) * width * 7 / 16,
                        width / 2 + Math.cos(angle) * width / 2, width / 2 + Math.sin(angle) * width / 2);
                ImageProcessing.drawWithGlowingOutline(g2d, COLOURS[who ^ 0x3], line, 1, width / 24, 2);
            }
        }
    }

    /**
     * The key for counters
     *
     * @param countValue The value of the counter, -1 for a small energy token, -2 for a large energy token
     * @param player     The player whose counter it is
     * @return The key for the counter
     */
    public static String key(int countValue, int player) {
        // For example, key(5, 2) gives "T6CounterSkin#2@5"; the class-name prefix marks the entry
        // as one of this skin's images in the shared map.
        return T6CounterSkin.class.getSimpleName() + "#" + player + "@" + countValue;
    }
}
