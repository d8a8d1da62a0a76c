/*
 * Paints the static board image in two passes. First it fills each hexagon from Constants in its
 * owner's colour. Then it draws a glowing line for each pair of neighbouring cells. Both passes
 * rely on the inherited posns map for the screen position of each cell id.
 */
package game.Kensington;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import world.board.skin.NewBoardSkin;

public class KBoard extends NewBoardSkin {
    
    private static final int HEX_SIDES = 6;
    
    @Override
    protected void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json) {
        // The black background goes down first, so the hexagons and lines are painted over it.
        g2dBoard.setColor(Color.BLACK);
        g2dBoard.fillRect(0, 0, width, height);
        int[] x = new int[HEX_SIDES];
        int[] y = new int[HEX_SIDES];
        for (int h = 0; h < Constants.HEXAGONS.length; ++h)
        {
            String[] cellNames = Constants.HEXAGONS[h];
            for (int i = 0; i < HEX_SIDES; ++i)
            {
                // Names from Constants become cell ids through the topology. The polygon corners
                // follow the order of the names, so a shuffled list would make a crossed shape.
                int cell = t.descriptionToCell(cellNames[i]).cellId;
                x[i] = posns.get(cell).x;
                y[i] = posns.get(cell).y;
            }
            // Owner 3, or any other value besides RED and BLUE, falls through to white.
            switch (Constants.HEX_OWNERS[h])
            {
                case Constants.RED:
                    g2dBoard.setColor(Color.RED);
                    break;
                case Constants.BLUE:
                    g2dBoard.setColor(Color.BLUE);
                    break;
                default:
                    g2dBoard.setColor(Color.WHITE);
                    break;
            }
            g2dBoard.fillPolygon(x, y, HEX_SIDES);
            
        }
        int numCells = t.cellCount();
        for (int cell = 0; cell < numCells; ++cell)
        {
            XYZ cellPos = posns.get(cell);
            for (int ncell : t.neighbours()[cell])
            {
                // Pairs whose neighbour id is not higher are skipped, so a link listed at both
                // ends is drawn only once.
                if (ncell > cell) {
                    XYZ nPos = posns.get(ncell);
                    // A neighbour that has no position is skipped rather than drawn.
                    if (nPos != null) {
                        // The width is a tenth of the larger axis distance. For example, dx 60 and
                        // dy 20 give 6.
                        int lw = Math.max(Math.abs(nPos.x - cellPos.x), Math.abs(nPos.y - cellPos.y)) / 10;
                        ImageProcessing.drawWithGlowingOutline(g2dBoard, hi, new Line2D.Double(cellPos.x, cellPos.y, nPos.x, nPos.y), 1, lw, 2);
                    }
                }
            }
        }
    }

}
