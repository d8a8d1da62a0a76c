/*
 * Extends the hex-hex board layout with two extra positions after the board's own positions: one
 * at `pixel(dX, dY, origin, 8, -3)` and its mirror at `width - x`. Rukuni draws its two score
 * labels at the ids just past its cells.
 */
package game.rukuni;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Point;
import java.util.List;

import world.board.skin.HexHexBoard;

public class RukuniBoard extends HexHexBoard {

    @Override
    public List<XYZ> createPositions(Topology tinfo, int width, int height) {
        List<XYZ> positions = super.createPositions(tinfo, width, height);

        Point pixel = pixel(dX, dY, origin, 8, -3);
        positions.add(new XYZ(pixel.x, pixel.y));

        positions.add(new XYZ(width - pixel.x, pixel.y));

        return positions;
    }
}
