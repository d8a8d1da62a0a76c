/*
 * Pre-renders counter images for a piece skin: one coloured disc for each colour index 0 to 2 and
 * each stack height 0 to 12. Every height except 1 is printed on its disc as a number, while
 * height 1 stays a plain disc. createGraphics stores each image in the shared map under the string
 * built by key, which the game's drawables look up by owner and height.
 */
package game.st.furl;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class FurlCounter extends BasePieceSkin {
    /**
     * Text colour for each who, paired by index with the disc colour in discColor.
     */
    private static final Color[] penColor = new Color[]{Color.BLACK, Color.BLACK, Color.WHITE};
    private static final Color[] discColor = new Color[]{Colours.GHASTLY_PINK.getColour(), Colours.IVORY.getColour(), Colours.GRAPHITE.getColour()};

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // Square images take the smaller cell dimension so the disc fits either way, and this size
        // is also returned to the caller.
        int spacing = Math.min(width, height);
        for (int who=0; who<discColor.length; who++) {
            for (int piece=0; piece<=12; piece++) {
                final BufferedImage imgPiece = createPieceImage(piece, who, spacing, spacing);
                final ImageSet imgSetA = new ImageSet(-spacing / 2, -spacing / 2, 16, imgPiece);
                imageSets.put(key(who,piece), imgSetA);
            }
        }
        return spacing;
    }

    public static String key(int who, int count) {

        return FurlCounter.class.getSimpleName() + "#" + who + "/" + count;
    }

    public static BufferedImage createPieceImage(final int display, int who, final int width, final int height) {
        BufferedImage imgPiece = new DiscImage(width, discColor[who]);
        // Height 1 is a lone stone and gets no label, while every other height, including 0, is
        // printed.
        if (display != 1) {
            // Sizing the font for the two-character text "10" gives every label up to 12 the same
            // font, so one- and two-digit counts look alike.
            final Font font = FontUtilities.bestFontForLinearText("10", width, height);

            BufferedImage number = FontUtilities.createTextImage(Integer.toString(display), font, penColor[who]);
            // Trimming strips blank margins, so the centring below works from the glyphs' own
            // bounds.
            number = ImageProcessing.trim(number);
            final Graphics2D gfx = (Graphics2D) imgPiece.getGraphics();
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Half the leftover space on each side centres the label: a 40-pixel disc with
            // 14-pixel-wide text gives an x offset of 13.
            gfx.drawImage(number, (imgPiece.getWidth() - number.getWidth()) / 2, (imgPiece.getHeight() - number.getHeight()) / 2, null);
        }
        return imgPiece;
    }
}
