/*
 * Draws one flat disc image per player and stores it in the shared image-set map under a
 * per-player key, which is how game code picks the disc for a cell.
 */
package game.panades.kuniumi;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Disc pieces for the two sides.
 */
public class DiscSkin extends BasePieceSkin
{
    /**
     * Indexed by player number, with slot 0 unused: player 1 gets a brightened blue and player 2
     * green.
     */
    private static final Color[] discColor = new Color[]{null, Color.BLUE.brighter(), Color.GREEN};

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The disc fits the smaller side of the cell, and this size is also the value returned.
        int spacing = Math.min(width, height);
        // add disc graphics
        for (int who = 1; who <= 2; ++who)
        {
            BufferedImage imgPiece = new DiscImage(spacing, discColor[who]);
            // Negative offsets of half the size centre the disc on the cell point.
            ImageSet imgSetA = new ImageSet(-spacing/2, -spacing/2, 16, imgPiece);
            imageSets.put(key(who), imgSetA);
        }

        return spacing;
    }

    static public String key(int who)
    {
        return DiscSkin.class.getSimpleName()+"#"+who;
    }
}
