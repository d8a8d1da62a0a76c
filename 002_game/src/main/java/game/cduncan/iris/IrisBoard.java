/*
 * Paints the board background into an off-screen ARGB image: a gray fill, then a coloured hexagon
 * over each cell of the edge sequence chosen for the board size, then a mask that keeps only
 * pixels inside the six-point frame, and finally copies the result onto the supplied board
 * graphics. It reads the inherited cell spacing dX and dY, origin, frame corners and pixel mapping
 * from HexHexBoard. The edge-cell names and colour tables come from IrisGame.
 */
package game.cduncan.iris;

import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

/**
 * Renders the Iris game board.
 *
 */
public class IrisBoard extends HexHexBoard {

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height,
            Color lo, Color hi) {

        // Runs before any of the inherited dX, dY, origin or frame values are read below.
        prepare(width, height);

        // Iris base wood layer
        final BufferedImage imgWood = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) imgWood.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2d.setColor(IrisGame.GRAY);
        g2d.fillRect(0, 0, width, height);

        // hex vertex offsets for the coloured edge cells
        int cX = dX / 2;
        int cY = dY * 2 / 3;

        // With dX = 40 and dY = 30, cX is 20 and cY is 20. That gives a pointed-top hexagon from
        // (0,-20) through (20,-10), (20,10), (0,20), (-20,10) and (-20,-10).
        Point vN = new Point(0, -cY);
        Point vNE = new Point(cX, -cY/2);
        Point vSE = new Point(cX, cY/2);
        Point vS = new Point(0, cY);
        Point vSW = new Point(-cX, cY/2);
        Point vNW = new Point(-cX, -cY/2);

        Stroke stroke = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);

        // board index derived from the topology size
        int boardIndex = (t.dimensions()[0] + 1) / 2 - 5;
        System.out.println("Board index for size " + t.dimensions()[0] + "=" + boardIndex);

        // The formula maps a first dimension of 9, 11 or 13 to row 0, 1 or 2 of both tables, e.g.
        // (11 + 1) / 2 - 5 = 1.
        String[] cellNames = IrisGame.EDGE_CELL_SEQ[boardIndex];
        Color[] cellColours = IrisGame.EDGE_CELL_COL[boardIndex];

        for (int idx = 0; idx < cellNames.length; idx++) {
            String cellName = cellNames[idx];

            Cell cell = t.descriptionToCell(cellName);
            // The grid coordinates are passed to pixel in reversed order, second then first.
            Point pixel = pixel(dX, dY, origin, cell.gridPos[1], cell.gridPos[0]); // gridPos as rect coords...

            int pX = pixel.x;
            int pY = pixel.y;

            GeneralPath cellPath = new GeneralPath();
            cellPath.moveTo(pX+vNW.x, pY+vNW.y);
            cellPath.lineTo(pX+vN.x, pY+vN.y);
            cellPath.lineTo(pX+vNE.x, pY+vNE.y);
            cellPath.lineTo(pX+vSE.x, pY+vSE.y);
            cellPath.lineTo(pX+vS.x, pY+vS.y);
            cellPath.lineTo(pX+vSW.x, pY+vSW.y);
            cellPath.closePath();

            // Colours repeat every cellColours.length cells. Each sequence holds six times as many
            // cells as its palette has colours (24/4, 30/5, 36/6), so every colour appears six
            // times.
            g2d.setColor(cellColours[idx % cellColours.length]);
            g2d.fill(cellPath);
        }

        // Fully transparent and fully opaque paints, used to build the mask image.
        Color clrOff = new Color(0.0f, 0.0f, 0.0f, 0.00f);
        Color clrOn = new Color(1.0f, 1.0f, 1.0f, 1.0f);

        /*
         * iris frame
         */
        java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
        // Joins the six inherited frame corners into one closed outline.
        for (int f = 0; f < 6; f++) {
            if (f == 0) {
                path.moveTo(frame[0].x, frame[0].y); // moveTo starts path
            } else {
                path.lineTo(frame[f].x, frame[f].y);
            }
        }
        path.closePath();

        // clip for new iris clip region
        BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2dClip = (Graphics2D)imgClip.getGraphics();
        g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Clears the mask to transparent, then paints the frame interior opaque.
        g2dClip.setPaint(clrOff);
        g2dClip.fillRect(0, 0, width, width);
        g2dClip.setPaint(clrOn);
        g2dClip.fill(path);

        // DST_IN scales each wood pixel by the mask's alpha. Everything outside the frame becomes
        // transparent, while the gray and edge colours inside remain.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
        g2d.drawImage(imgClip, 0, 0, null);

        // Only the masked image reaches the board graphics.
        g2dBoard.drawImage(imgWood, 0, 0, null);
   }
}
