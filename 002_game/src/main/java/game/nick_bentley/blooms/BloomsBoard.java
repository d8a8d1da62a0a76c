package game.nick_bentley.blooms;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.HexHexBoard;

/**
 * Board skin for Blooms, with extra positions for the reserve pieces and the capture piles.
 */
public class BloomsBoard extends HexHexBoard {
    @Override
    public List<XYZ> createPositions(Topology t, final int width, final int height) {
        List<XYZ> pos = super.createPositions(t, width, height);

        // Four reserve positions, one per colour, then the two capture piles
        pos.add(new XYZ(spacing, spacing));
        // spacing * 5 / 2 places the second reserve 1.5 spacings below the first. With spacing 40
        // that gives 100 against 40.
        pos.add(new XYZ(spacing, spacing * 5 / 2));
        pos.add(new XYZ(width - spacing, height - spacing));
        pos.add(new XYZ(width - spacing, height - spacing * 5 / 2));
        pos.add(new XYZ(spacing * 5 / 2, spacing));
        pos.add(new XYZ(width - spacing * 5 / 2, height - spacing));
        return pos;
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, final int width, final int height, final Color lo, final Color hi) {
        // Solid background with tile segments drawn over it
        g2dBoard.setBackground(Colours.WHITE.getColour());
        // Only the background is drawn. Cells appear as PieceSkin tile images instead.
        g2dBoard.fillRect(0, 0, width, height);            // clear the background
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t,  final int width, final int height, final Color lo, final Color hi) {
        // Draw nothing, board will be drawn as hexes
    }
}
