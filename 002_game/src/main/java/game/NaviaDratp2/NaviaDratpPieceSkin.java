/*
 * Draws square piece tiles and wider summary cards for the pieces with Java2D. makeImage wraps the
 * tile from makeBufferedImage in an ImageSet; the tile draws a coloured body, then a grid or
 * portrait through renderGrid, a name strip, cost numbers and optional gear and shield icons.
 * makeSummary picks one of three layouts from the width-to-height ratio, and bestFontSize tests
 * the same thresholds, so a caller can compute one font size and pass it into makeSummary for
 * matching text. key builds a string from the dratped flag, piece and owner.
 */
package game.NaviaDratp2;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.grid.Grid;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class NaviaDratpPieceSkin extends BasePieceSkin {

    /**
     * Returns the given width without building any images.
     */
    @Override
    public int createGraphics(Topology t, int w, int h, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        return w;
    }

    /**
     * The tile is laid out on a five-by-five lattice with cell size/5. For size 100: inset 20,
     * grid at (17,3) sized 80x80, name strip 80x20 on the bottom edge, dratp cost in cell (0,80),
     * invoke cost in cell (0,0), shield in cell (0,40).
     */
    private static BufferedImage makeBufferedImage(int size, PieceDefinitions piece, int owner, boolean isDratped) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The dratped check comes first, so a dratped RedGulled piece is gold, not red.
        if (isDratped) {
            g2d.setColor(Colours.GOLD.getColour());
        }
        else if (piece == PieceDefinitions.RedGulled) {
            g2d.setColor(Colours.RED.getColour());
        }
        else {
            g2d.setColor(Colours.BLACK.getColour());
        }
        // Leaves a 3-pixel transparent margin around the body.
        g2d.fillRect(3, 3, size - 6, size - 6);

        int inset = size / 5;

        // ((size - inset) / 5) * 5 floors the grid side to a multiple of five; for size 102 it is
        // 82 floored to 80.
        renderGrid(g2d, piece, isDratped, size / 5 - 3, 3, ((size - inset) / 5) * 5, ((size - inset) / 5) * 5);

        // Text is black on the gold dratped body and white on the red or black one.
        BufferedImage name = FontUtilities.createTextImage(piece.tilename.toUpperCase(), 1.2, isDratped ? Colours.BLACK.getColour() : Colours.WHITE.getColour(), ((size - inset) / 5) * 5, size / 5);
        g2d.drawImage(name, inset - 3, size - name.getHeight(), null);

        BufferedImage dratp = FontUtilities.createTextImage(""+piece.dratpCost, 1.0, isDratped ? Colours.BLACK.getColour() : Colours.WHITE.getColour(), size / 5, size / 5);
        g2d.drawImage(dratp, 0, 4 * (size / 5), null);
        // A negative invokeCost means the piece has no invoke cost, so no gear or number is drawn.
        if (piece.invokeCost >= 0) {
            BufferedImage shield = FileImage.loadScaledImage(size / 5, size / 5, "nd/Gear200.png");
            g2d.drawImage(shield, 0, 0, null);
            BufferedImage invoke = FontUtilities.createTextImage(""+piece.invokeCost, 1.0, Colours.BLACK.getColour(), size / 5, size / 5);
            g2d.drawImage(invoke, 0, 0, null);
        }
        if (piece.isGuard) {
            BufferedImage shield = FileImage.loadScaledImage(size / 5, size / 5, "nd/Shield200.png");
            g2d.drawImage(shield, 0, 2 * (size / 5), null);
        }
        // Rotation happens after all drawing, so owner 2 sees the whole tile, text included,
        // turned upside down.
        if (owner == 2) {
            img = ImageProcessing.rotate180(img);
        }

        return img;
    }

    /**
     * Only three piece types draw anything: Gulled always shows its pre grid, Navia shows a
     * portrait picked by piece, Maseitai shows its post grid when dratped and its pre grid
     * otherwise.
     */
    public static void renderGrid(Graphics2D g2d, PieceDefinitions piece, boolean isDratped, int x, int y, int w, int h) {
        switch (piece.type) {
        case Gulled:
            g2d.setColor(Constants.C_GRID_BG);
            g2d.fillRect(x, y, w, h);
            // Flooring to multiples of three keeps the cells of the pre grid equal; w = 80 becomes
            // 78.
            piece.pre.render(g2d, x, y, (w / 3) * 3, (h / 3) * 3);
            break;
        case Navia: {
            String navia = null;
            switch (piece) {
            case Estelle: navia = "nd/Estelle127.png"; break;
            case Debora: navia = "nd/Debora228.png"; break;
            case Io: navia = "nd/io118.png"; break;
            case Krra: navia = "nd/Krra130.png"; break;
            case Chakrapicky: navia = "nd/Chakrapicky113.png"; break;
            case Hillgao: navia = "nd/Hillgao114.png"; break;
            case Persephone: navia = "nd/Persephone128.png"; break;
            default:
                break;
            }
            // A Navia piece not listed above leaves the area blank.
            if (navia != null) {
                BufferedImage nimg = FileImage.loadScaledImage(w, h, navia);
                g2d.drawImage(nimg, x, y, null);
            }
            break;
        }
        case Maseitai: {
            Grid g = isDratped ? piece.post : piece.pre;
            // With no grid for the current state, a skull image fills the area instead.
            if (g == null) {
                BufferedImage nimg = FileImage.loadScaledImage(w, h, "nd/Skull200.png");
                g2d.drawImage(nimg, x, y, null);
            }
            else {
                g2d.setColor(Constants.C_GRID_BG);
                g2d.fillRect(x, y, w, h);
                g.render(g2d, x, y, w, h);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * The image is size pixels tall, so both offsets equal -size/2 and centre the tile on its
     * anchor point.
     */
    public static ImageSet makeImage(int size, PieceDefinitions piece, int owner, boolean isDratped) {
        BufferedImage img = makeBufferedImage(size, piece, owner, isDratped);
        return new ImageSet(-size / 2, -img.getHeight() + (size / 2), 16, img);
    }

    /**
     * Lays out an undratped panel on black at x 0 and a dratped panel on gold at x height, then a
     * text box from 2*height. For 500x100 the grids are 95 pixels square and the text box is 300
     * wide, with a 20-pixel title strip over an 80-pixel detail area.
     */
    private static void makeLongSummary(Graphics2D g2d, int bestFontSize, int width, int height, PieceDefinitions piece, int owner) {
        g2d.setColor(Colours.BLACK.getColour());
        g2d.fillRect(0, 0, width, height);
        renderGrid(g2d, piece, false, 2, 2, ((height - 4) / 5) * 5, ((height - 4) / 5) * 5);
        g2d.setColor(Colours.GOLD.getColour());
        g2d.fillRect(height, 0, height, height);
        renderGrid(g2d, piece, true, height + 2, 2, ((height - 4) / 5) * 5, ((height - 4) / 5) * 5);

        String title = piece.name() + (piece.isGuard ? " (Guard)" : "");

        int w = width - (2 * height);
        int off = 2 * height;
        g2d.setColor(Constants.C_GRID_BG);
        g2d.fillRoundRect(off, 0, w, height, height / 20, height / 20);
        g2d.setColor(Colours.BLACK.getColour());
        g2d.drawRoundRect(off, 0, w, height, height / 20, height / 20);

        // Serial text on the left, title in the centre and "dratp/invoke" on the right share the
        // top strip; the invoke part shows "-" when the cost is negative.
        FontUtilities.renderForSmallSpace(g2d, piece.sno, bestFontSize * 11 / 10, Colours.ORANGE.getColour(), off + 10, 0, w, height / 5, FontUtilities.Justification.LEFT);

        FontUtilities.renderForSmallSpace(g2d, title, bestFontSize * 11 / 10, Colours.ORANGE.getColour(), off, 0, w, height / 5, FontUtilities.Justification.CENTRE_X);
        FontUtilities.renderForSmallSpace(g2d, piece.dratpCost + "/" + (piece.invokeCost >= 0 ? piece.invokeCost : "-"), bestFontSize * 11 / 10, Colours.ORANGE.getColour(), off, 0, w - 10, height / 5, FontUtilities.Justification.RIGHT);
        // The detail area starts at height minus four fifths of it, which is y 20 for height 100.
        FontUtilities.renderForSmallSpace(g2d, piece.detail, bestFontSize, Colours.BLACK.getColour(), off, height - (height * 4 / 5), w, height * 4 / 5, FontUtilities.Justification.CENTRE_X);
    }

    /**
     * Stacks the undratped and dratped tiles at half height on the left, so for owner 2 both come
     * out rotated, and puts the text to their right.
     */
    private static void makeSquashedSummary(Graphics2D g2d, int bestFontSize, int width, int height, PieceDefinitions piece, int owner) {
        g2d.drawImage(makeBufferedImage(height / 2, piece, owner, false), 0, 0, null);
        g2d.drawImage(makeBufferedImage(height / 2, piece, owner, true), 0, height / 2, null);

        String title = piece.name() + (piece.isGuard ? " (Guard)" : "");

        int w = width - height / 2;
        int off = height / 2;
        FontUtilities.renderForSmallSpace(g2d, title, bestFontSize * 11 / 10, Colours.ORANGE.getColour(), off, 0, w, height / 5, FontUtilities.Justification.CENTRE_X);
        FontUtilities.renderForSmallSpace(g2d, piece.detail, bestFontSize, Colours.BLACK.getColour(), off, height - (height * 4 / 5), w, height * 4 / 5, FontUtilities.Justification.CENTRE_X);
    }

    /**
     * Text only, across the full width.
     */
    private static void makeMinimalSummary(Graphics2D g2d, int bestFontSize, int w, int height, PieceDefinitions piece, int owner) {
        String title = piece.name() + (piece.isGuard ? " (Guard)" : "");
        FontUtilities.renderForSmallSpace(g2d, title, (bestFontSize * 11) / 10, Colours.ORANGE.getColour(), 0, 0, w, height / 5, FontUtilities.Justification.CENTRE_X);
        FontUtilities.renderForSmallSpace(g2d, piece.detail, bestFontSize, Colours.BLACK.getColour(), 0, height - (height * 4 / 5), w, height * 4 / 5, FontUtilities.Justification.CENTRE_X);
    }

    /**
     * Sizes a font so a fixed long sentence fits the detail area of the layout makeSummary would
     * choose: width - 2*height for long cards, width - height/2 for squashed ones, full width
     * otherwise, all by 4/5 of the height. For 500x100 the area is 300x80. best starts at
     * MAX_VALUE, so the min just yields the computed size.
     */
    public static int bestFontSize(int width, int height) {
        int best = Integer.MAX_VALUE;
        if (width > 3 * height) {
            best = Math.min(best, (int)FontUtilities.bestFontForWrappedText("Move to any open enemy summoning square. Oriondober can’t be taken. Ban summoning in diamond spaces (except guards).", width - (2 * height), height * 4 / 5).getSize2D());
        }
        else if (width > 2 * height) {
            best = Math.min(best, (int)FontUtilities.bestFontForWrappedText("Move to any open enemy summoning square. Oriondober can’t be taken. Ban summoning in diamond spaces (except guards).", width - (height / 2), height * 4 / 5).getSize2D());
        }
        else {
            best = Math.min(best, (int)FontUtilities.bestFontForWrappedText("Move to any open enemy summoning square. Oriondober can’t be taken. Ban summoning in diamond spaces (except guards).", width, height * 4 / 5).getSize2D());
        }
        return best;
    }

    /**
     * Both ratio tests are strict, so a card exactly three heights wide, such as 300x100, takes
     * the squashed layout.
     */
    public static BufferedImage makeSummary(int width, int height, PieceDefinitions piece, int owner, int bestFontSize) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setColor(Constants.C_GRID_BG);
        g2d.fillRoundRect(0, 0, width, height, width / 20, height / 20);
        if (width > 3 * height) {
            makeLongSummary(g2d, bestFontSize, width, height, piece, owner);
        }
        else if (width > 2 * height) {
            makeSquashedSummary(g2d, bestFontSize, width, height, piece, owner);
        }
        else {
            makeMinimalSummary(g2d, bestFontSize, width, height, piece, owner);
        }
        return img;
    }


    /**
     * The "D/" prefix appears only when dratped, so the plain and dratped versions of one piece
     * and owner give different strings.
     */
    public static String key(PieceDefinitions piece, int owner, boolean isDratped) {
        return (isDratped ? "D/" : "")+piece+"@"+owner;
    }

}
