/*
 * Draws the four handicap dots on a Shogi-style board, placed a number of columns and rows in from
 * the edges, with both counts read from the skin's JSON (3 by default). Each dot is a small filled
 * circle centred half the cell spacing away from a cell's stored position in both x and y. The
 * four cells, and the signs of their offsets, mirror one another across the board using the
 * topology's dimensions.
 */
package game.chess.skins;

import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.RectangleBoard;

public final class ShogiBoard extends RectangleBoard {

    private int handicapCols, handicapRows;

    @Override
    public final void init(Object resolver, Object json) {
        super.init(resolver, json);
        handicapCols = JSONUtilities.findInt(json, "handicapCols", 3);
        handicapRows = JSONUtilities.findInt(json, "handicapRows", 3);
    }

    @Override
    public final void drawHandicaps(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        // A zero or negative count turns off all four dots.
        if (handicapCols > 0 && handicapRows > 0) {
            prepare(t, width, height);
            // The radius is one sixteenth of the spacing. For example, a spacing of 64 gives r = 4
            // and a 9-pixel circle; the +1 keeps the odd width centred on the point.
            int r = spacing/16;
            g2dBoard.setPaint(lo);
            // Uses cell (handicapCols-1, handicapRows-1), which is (2, 2) with the defaults; the
            // other three calls mirror the column and/or row via dimensions() minus the count.
            XYZ pos = getPositions().get(t.calcCellId(handicapCols - 1, handicapRows - 1));
            g2dBoard.fillArc(pos.x + (spacing/2) - r, pos.y - (spacing/2) - r, (2*r) + 1, (2*r) + 1, 0, 360);
            pos = getPositions().get(t.calcCellId(handicapCols - 1, t.dimensions()[1] - handicapRows));
            g2dBoard.fillArc(pos.x + (spacing/2) - r, pos.y + (spacing/2) - r, (2*r) + 1, (2*r) + 1, 0, 360);
            pos = getPositions().get(t.calcCellId(t.dimensions()[0] - handicapCols, handicapRows - 1));
            g2dBoard.fillArc(pos.x - (spacing/2) - r, pos.y - (spacing/2) - r, (2*r) + 1, (2*r) + 1, 0, 360);
            pos = getPositions().get(t.calcCellId(t.dimensions()[0] - handicapCols, t.dimensions()[1] - handicapRows));
            g2dBoard.fillArc(pos.x - (spacing/2) - r, pos.y + (spacing/2) - r, (2*r) + 1, (2*r) + 1, 0, 360);
        }
    }
}
