/*
 * Draws the Gess overlays on top of the base game drawer: a drag image when a piece is picked up,
 * rings and arrows on reachable destinations, and squares on the last move. Cells are numbered row
 * * 20 + column. Moves are found by scanning domain.generateActions(), and cells are placed on
 * screen with posAfterFlip. Any exception is printed and swallowed, so a failure leaves the
 * overlay partly drawn instead of reaching the caller.
 */
package game.gess;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;

public class GessDrawer extends AbstractGameDrawer {


    public GessDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        super(game, w, h, flags);
    }

    @Override
    public ImageSet getDraggableImage(Domain domain, Controller controller, int cell, int clickX, int clickY, boolean isFlip) {
        // The image is three cells square so it can hold the 3x3 block centred on the picked cell,
        // over a translucent background.
        BufferedImage img = new BufferedImage(3 * cellSize, 3 * cellSize, BufferedImage.TYPE_INT_ARGB);
        // For example, cell 45 gives r = 2 and c = 5.
        int r = cell / 20;
        int c = cell % 20;
        Graphics2D g = img.createGraphics();
        g.setColor(Colours.TRANSLUCENT_50.getColour());
        g.fillRect(0, 0, 3 * cellSize, 3 * cellSize);
        try {
            // No image is built once the game is over, or unless some legal action starts at this
            // cell. The loop returns on the first such action, so the block is drawn at most once.
            if (domain.isTerminal()) return null;
            for (ActionInstance ai : domain.generateActions()) {
                int from = ai.fromCell(domain);
                if (from != cell) continue;
                // Copy the 3x3 block of pieces around the picked cell into the drag image
                List<DrawableItem> items = ((Game) domain).drawables(this);
                // Walks the drawables from last to first, skips those with a negative cellId, and
                // copies each one lying within one row and one column of the picked cell.
                for (int index = items.size() - 1; index >= 0; index--) {
                    DrawableItem d = items.get(index);
                    if (d.cellId < 0) continue;
                    int r1 = d.cellId / 20;
                    int c1 = d.cellId % 20;
                    if ((Math.abs(r1 - r) <= 1) && (Math.abs(c1 - c) <= 1)) {
                        // Columns run left to right but rows are inverted. With r = 2 and c = 5, a
                        // piece at row 3, column 4 lands at x = 0, y = 0, the top-left slot.
                        int newX = (c1 + 1 - c) * cellSize;
                        int newY = (r + 1 - r1) * cellSize;
                        g.drawImage(imageSets.get(d.key).getImage(), newX, newY, null);
                    }
                }
                // When the board is flipped, the image is turned 180 degrees before it is returned
                // with its half-size negative offsets.
                return new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, isFlip ? ImageProcessing.rotate180(img) : img);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Draws a translucent orange arrow with an opaque orange outline from the source cell to the
     * destination. Nothing is drawn if either cell has no screen position.
     */
    private void highlightMove(Graphics2D g2d, int from, int to, boolean isFlip) {
        XYZ p1 = posAfterFlip(from, isFlip);
        if (p1 == null) return;
        XYZ p2 = posAfterFlip(to, isFlip);
        if (p2 == null) return;
        Stroke stroke = new BasicStroke(5.f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g2d.setStroke(stroke);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        dx *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        dy *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        g2d.setColor(Colours.ORANGE.getColour(150));
        g2d.fill(Shapes.createArrowShape(cellSize, p1.x, p1.y, p2.x, p2.y));
        g2d.setColor(Colours.ORANGE.getColour());
        g2d.draw(Shapes.createArrowShape(cellSize, p1.x, p1.y, p2.x, p2.y));
    }

    /**
     * Gives a square three cells wide centred on posn, the same block the drag image copies; with
     * size 40, it spans posn minus 60 to posn plus 60.
     */
    private static Rectangle2D rect(XYZ posn, int size) {
        return new Rectangle2D.Double(posn.x - 3 * size / 2, posn.y - 3 * size / 2, 3 * size, 3 * size);

    }

    private static Ellipse2D circle(XYZ posn, int size) {
        return new Ellipse2D.Double(posn.x - size / 2, posn.y - size / 2, size, size);

    }


    @Override
    public void highlightDestinations(Domain dom, Graphics2D g2d, int from, boolean isFlip) {
        try {
            if (dom.isTerminal()) return;
            for (ActionInstance ai : dom.generateActions()) {
                if (ai.fromCell(dom) != from) continue;
                int to = ai.toCell(dom);
                if (to < 0) continue;
                XYZ posn = posAfterFlip(to, isFlip);
                int thickness = cellSize / 20;
                int size = cellSize - thickness;
                Shape s = circle(posn, size);
                ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(), s, 1, thickness + 4, 2);
                g2d.setColor(Colours.TRANSLUCENT_25.getColour());
                g2d.fill(s);
                ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(), s, 1, thickness, 2);
                highlightMove(g2d, from, to, isFlip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void renderActionsForPiece(Graphics2D g2d, int w, int h, Domain dom, EnumSet<DisplayFlag> flags, int from, boolean isFlip) {
        highlightDestinations(dom, g2d, from, isFlip);
    }

    @Override
    public void highlightLastMove(Domain dom, Graphics2D g2d, EnumSet<DisplayFlag> flags, int moveId, boolean isFlip) {
        Colours[][] HIGHLIGHTS = {
                {Colours.GRAPHITE, Colours.BLUE},
                {Colours.GRAPHITE, Colours.GREEN},
                {Colours.GRAPHITE, Colours.RED},
        };
        // The colour pair is picked by owner modulo 3; owner 4 gives index 1, which means a
        // graphite source and a green target.
        int pIdx = dom.getOwner() % HIGHLIGHTS.length;
        try {
            ActionInstance last = dom.generateActions().get(moveId);
            int from = last.fromCell(dom);
            int to = last.toCell(dom);
            // Cells outside posns are skipped. The source gets only an outline, and the target
            // gets a translucent fill plus an outline; both use width 3 * cellSize / 20, which is
            // 9 for cellSize 60.
            if ((from >= 0) && (from < posns.size())) {
                XYZ posn = posAfterFlip(from, isFlip);
                Shape s = rect(posn, cellSize);
                ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][0].getColour(), s, 1, 3 * cellSize / 20, 2);
            }
            if ((to >= 0) && (to < posns.size())) {
                XYZ posn = posAfterFlip(to, isFlip);
                Shape s = rect(posn, cellSize);
                g2d.setColor(Colours.TRANSLUCENT_25.getColour());
                g2d.fill(s);
                ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][1].getColour(), s, 1, 3 * cellSize / 20, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
