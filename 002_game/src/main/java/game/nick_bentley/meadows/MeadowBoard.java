/*
 * Draws the Meadow board as a plain white hexagonal layout without grid lines, and adds six
 * off-board points for the colour surrogates and capture counters.
 */
package game.nick_bentley.meadows;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.HexHexBoard;

public class MeadowBoard extends HexHexBoard {

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        // The six points follow the board's own positions in the order Meadow numbers cells
        // cellCount to cellCount+5: player 1's two surrogates and counter near the top-left
        // corner, and player 2's near the bottom-right.
        List<XYZ> pos = super.createPositions(t, width, height);

        pos.add(new XYZ(spacing,spacing));
        pos.add(new XYZ(spacing,5*spacing/2));
        pos.add(new XYZ(width-spacing,height-spacing));
        pos.add(new XYZ(width-spacing,height-5*spacing/2));
        pos.add(new XYZ(5*spacing/2,spacing));
        pos.add(new XYZ(width-5*spacing/2,height-spacing));
        return pos;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        g2dBoard.setBackground(Colours.WHITE.getColour());
        g2dBoard.fillRect(0, 0, width, height);

    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        return;
    }
}
