/*
 * Extends the hex-hex board layout with four extra positions appended after the base positions,
 * used as off-board reserve spots.
 */
package game.jmagm.duplohex;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

import world.board.skin.HexHexBoard;

public class DuploBoard extends HexHexBoard {
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> pos = super.createPositions(t, width, height);
        
        // Add in the dip rings
        pos.add(new XYZ( spacing, spacing ));
        // The spots sit one spacing in from the top-left and bottom-right corners, each pair
        // stacked one spacing apart vertically.
        pos.add(new XYZ( spacing, 2*spacing ));
        pos.add(new XYZ( width-spacing, height-spacing ));
        pos.add(new XYZ( width-spacing, height-2*spacing ));
        
        return pos;
    }
}
