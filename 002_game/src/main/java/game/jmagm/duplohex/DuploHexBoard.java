/*
 * Extends the hex board layout with four extra positions appended after the base positions, used
 * as off-board reserve spots.
 */
package game.jmagm.duplohex;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

import world.board.skin.HexBoard;

public class DuploHexBoard extends HexBoard {
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> pos = super.createPositions(t, width, height);
        
        // Add in the dip rings
        pos.add(new XYZ( cellSize, cellSize ));
        // The spots sit one cellSize in from the top-left and bottom-right corners, each pair
        // stacked one cellSize apart vertically.
        pos.add(new XYZ( cellSize, 2*cellSize ));
        pos.add(new XYZ( width-cellSize, height-cellSize ));
        pos.add(new XYZ( width-cellSize, height-2*cellSize ));
        
        return pos;
    }
}
