/*
 * Paints a hex-hex board into an off-screen image and then copies it onto the board graphics. Each
 * on-board cell is filled as a hexagon in a grey that depends on how far the cell lies from the
 * edge, and is outlined in black. Because the outlines are drawn here, drawGrid draws nothing. The
 * cell spacing dX, dY, the origin and the row and column counts come from the base board after
 * prepare has run, so prepare must be called first.
 */
package game.amundsen.exnihilo;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

public class ENBoard extends HexHexBoard {
    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        // Sets the inherited cell spacing and origin for this size; the vertex offsets and pixel
        // positions below depend on them.
        prepare(width, height);

        BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) boardImage.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setColor(Colours.STEEL_BLUE.getColour());
        g2d.fillRect(0, 0, width, height);

        // define the 6 vertices of the hexagon, relative to origin
        int cX = dX / 2;
        int cY = dY * 2 / 3;
        Point vN = new Point(0, -cY);
        Point vNE = new Point(cX, -cY / 2);
        Point vSE = new Point(cX, cY / 2);
        Point vS = new Point(0, cY);
        Point vSW = new Point(-cX, cY / 2);
        Point vNW = new Point(-cX, -cY / 2);

        g2d.setPaint(Color.BLACK);
        // The length of the first ray from the middle cell (cellCount/2) is the reference distance
        // that the shading is scaled against.
        int cdist = t.radials()[t.cellCount() / 2][0].length;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The row and column loops cover the full rectangle, so positions that are not on
                // the board are skipped.
                if (t.onBoard(col, row)) {
                    Point pixel = pixel(dX, dY, origin, row, col);
                    int pX = pixel.x;
                    int pY = pixel.y;
                    GeneralPath p = new GeneralPath();
                    // clockwise from top-left vertex
                    p.moveTo(pX + vNW.x, pY + vNW.y);
                    p.lineTo(pX + vN.x, pY + vN.y);
                    p.lineTo(pX + vNE.x, pY + vNE.y);
                    p.lineTo(pX + vSE.x, pY + vSE.y);
                    p.lineTo(pX + vS.x, pY + vS.y);
                    p.lineTo(pX + vSW.x, pY + vSW.y);
                    p.closePath();
                    // compute grey value for hex based on distance from the edge
                    int dist = Integer.MAX_VALUE;
                    // A cell's distance is the length of its shortest ray, that is, the fewest
                    // cells to the edge in any direction.
                    for (int[] ray : t.radials()[t.calcCellId(col, row)])
                        dist = Math.min(dist, ray.length);
                    // darkest (108) at the edge, lightest (156) at the centre
                    int v = 36 * 3 + 48 * dist / cdist;
                    g2d.setColor(new Color(v, v, v));
                    g2d.fill(p);
                    g2d.setColor(Color.BLACK);
                    g2d.draw(p);
                }
            }
        }
        g2dBoard.drawImage(boardImage, 0, 0, null);
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
        // no grid; the hexes are outlined in drawBoard
    }
}
