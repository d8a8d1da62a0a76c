/*
 * Builds disc images in advance for each player, showing counts from 1 up to MAX_COUNT - 1, and
 * stores them in the given map under a key made of player and count. Count 1 is the plain disc,
 * and higher counts draw the number on top in the player's foreground colour. Each image also gets
 * a copy passed through ImageProcessing.shrimpify with 50, stored under the same key plus x.
 */
package game.amundsen.seesaw;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class RoundCounterSkin extends BasePieceSkin {

    private static final int MAX_COUNT = 10;

    public RoundCounterSkin() {}

    @Override
    public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets,
                              final int numPlayers, final EnumSet<DisplayFlag> flags)
    {
        final AgentColour[] agents = AgentColour.values();
        for (int who = 1; who <= numPlayers; who++) {
            final BufferedImage bi = new DiscImage(width, who);
            // Counts stop below MAX_COUNT, so 9 is the largest count drawn.
            for (int ct = 1; ct < MAX_COUNT; ct++) {
                // Each count draws on its own copy, so numbers don't pile up on the shared disc.
                BufferedImage img = ImageProcessing.deepCopy(bi);
                if (ct > 1) {
                    Graphics2D g2d = img.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    BufferedImage number = FontUtilities.createTextImage(ct + "", 0.9,
                                                                         agents[who].fgColour(),
                                                                         width, height);
                    g2d.drawImage(number, 0, 0, null);
                }
                ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, img);
                imageSets.put(key(ct, who), imgSetA);
                ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(img, 50));
                imageSets.put(key(ct, who) + "x", imgSetB);
            }
        }
        return width;
    }

    public static String key(final int countValue, final int co)
    {
        // For example key(3, 2) gives RoundCounterSkin#2@3: the player comes before the count,
        // even though the parameters are in the other order.
        return RoundCounterSkin.class.getSimpleName() + "#" + co + "@" + countValue;
    }
}
