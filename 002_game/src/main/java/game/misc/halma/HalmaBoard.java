/*
 * Renders the Halma board as a four-colour pattern chosen by the parity of each cell's grid x and
 * y, and darkens every cell named in the game's start entries with a black overlay. init reads
 * those cells from the game's config, so the resolver must be a Halma whose config holds a start
 * list.
 */
package game.misc.halma;

import aiai.core.graphics.Colours;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.BitSet;
import java.util.List;

import world.board.skin.NewBoardSkin;

/**
 * Draws a chequered board with the starting cells shaded
 */
public class HalmaBoard extends NewBoardSkin {
    /**
     * Union of all players' starting cells, which are also the goal cells.
     */
    private BitSet goals;

    @SuppressWarnings("unchecked")
    @Override
    public void init(final Object resolver, final Object json) {
        super.init(resolver, json);
        final Halma game = (Halma) resolver;
        final List<Object> start = (List<Object>) JSONUtilities.searchValueForKey(game.config(), "start");

        goals = new BitSet(game.topology().cellCount());

        for (final Object element : start) {
            final String[] where = JSONUtilities.findStringArray(element, "where");
            for (final String s : where) {
                Cell cid = game.topology().descriptionToCell(s);
                if (cid == null) {
                    throw new IllegalArgumentException("Can't find " + s);
                }
                final int cell = cid.cellId;
                goals.set(cell);
            }
        }
    }

    private static final Color ec = new Color(237, 117, 22);
    private static final Color oc = new Color(253, 161, 67);
    private static final Color le = new Color(205, 68, 0);
    private static final Color lo = new Color(255, 194, 122);

    /**
     * Indexed by x parity plus twice y parity: even/even lo, odd/even le, even/odd ec, odd/odd oc.
     */
    private static final Color[] colours = new Color[]{lo, le, ec, oc};

    @Override
    protected void drawBoard(final Graphics2D g2dBoard, final Topology t,
                             final int width, final int height, final Color lo, final Color hi, final Object json) {
        final int numCells = t.cellCount();
        // Centres the cols by rows grid in the image; y is flipped so grid row 0 is drawn at the
        // bottom.
        final int offsetX = (width - cellSize * cols) / 2;
        final int offsetY = (height - cellSize * rows) / 2;

        for (int cell = 0; cell < numCells; ++cell) {
            final int[] coords = t.getCell(cell).gridPos;
            // Colour cell
            g2dBoard.setColor(colours[(coords[0] & 1) + (2 * (coords[1] & 1))]);
            g2dBoard.fillRect(offsetX + cellSize * coords[0],
                    height - (offsetY + cellSize * (coords[1] + 1)),
                    cellSize, cellSize);
            // Start cells get a second fill over their pattern colour.
            if (goals.get(cell)) {
                g2dBoard.setColor(Colours.BLACK.getColour(128));
                g2dBoard.fillRect(offsetX + cellSize * coords[0],
                        height - (offsetY + cellSize * (coords[1] + 1)),
                        cellSize, cellSize);
            }
        }
    }
}
