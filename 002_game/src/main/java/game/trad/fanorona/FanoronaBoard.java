/*
 * Draws the board lines as 2-pixel round-capped strokes in a fixed brown, one segment for each
 * existing link of each live cell in directions 0 to 3.
 */
package game.trad.fanorona;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import world.board.skin.GoBoard;

public class FanoronaBoard extends GoBoard
{
    @Override public void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
    {
        prepare(t, width, height); Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); g2d.setStroke(stroke);
        final Color boardColour = new Color(125, 110, 84); g2d.setPaint(boardColour);
        for (final int cellId : t.liveCells()) 
        { 
            final XYZ p1 = posns.get(cellId); 
            // Directions 0 to 3 are enough because each link in 4 to 7 is the same link seen from
            // its other end. Diagonals removed by FanTopology have adjacency -1 and are skipped.
            for (int d=0, to; d<4; d++) 
                if ((to=t.adjacencies()[cellId][d]) >= 0) {final XYZ p2 = posns.get(to); g2d.drawLine(p1.x, p1.y, p2.x, p2.y);} 
        }

    }

}
