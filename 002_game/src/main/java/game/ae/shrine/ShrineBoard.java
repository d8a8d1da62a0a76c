/*
 * Paints the board as a black background with one coloured pentagon per live cell of a Cairo
 * tiling. Each pentagon's corners are found geometrically from the pixel centres of the cell and
 * its five grid neighbours. Its fill comes from the cell colour array that init borrows from the
 * game.
 */
package game.ae.shrine;

import aiai.core.geometry.Line;
import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import world.board.skin.CairoBoard;
import world.topology.Cairo;

public class ShrineBoard extends CairoBoard {

    /**
     * Shared with the game rather than copied; indexed by cell id, holding the game's cell type
     * constants, or 0 for a cell no colour list names.
     */
    int cellTypes[];

    @Override
    public void init(Object resolver, Object json) {
        super.init(resolver, json);
        // drawGrid indexes this array, so it relies on init having been given a ShrineGame.
        if (resolver instanceof ShrineGame) {
            cellTypes = ((ShrineGame) resolver).cellTypes;
        }
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t,
                          int width, int height, Color lo, Color hi) {
        g2dBoard.setColor(Color.BLACK);
        g2dBoard.fillRect(0, 0, width, height);
    }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t,
                         int width, int height, Color lo, Color hi) {
        this.prepare(width, height);
        Stroke stroke = new BasicStroke(3.0f);
        for (int cell : t.liveCells()) {
            int[] coords = t.getCell(cell).gridPos;
            Point origin = pixel(t, cell);
            GeneralPath path = new GeneralPath();
            Line[] rays = new Line[5];
            Point[] intersections = new Point[5];

            // Rays run from this cell's centre to the pixel of each of the five adjacent grid
            // positions, found from grid coordinates rather than from neighbour cell ids.
            for (int dirn = 0; dirn < 5; dirn++) {
                int[] ncoords = Cairo.nextGridPos(coords, dirn);
                Point neighbourPoint = pixel(ncoords);
                rays[dirn] = new Line(origin, neighbourPoint);
            }

            // Corner i is where the bisectors of rays i and i+1 meet; the modulo pairs ray 4 with
            // ray 0, so the five corners close the ring.
            for (int next = 0; next < 5; next++) {
                int nextIdx = (next + 1) % 5;
                Line bisector0 = rays[next].getBisector();
                Line bisector1 = rays[nextIdx].getBisector();
                intersections[next] = bisector0.getIntersection(bisector1);
            }

            path.moveTo(intersections[0].x, intersections[0].y);
            for (int dirn = 1; dirn < 5; dirn++) {
                path.lineTo(intersections[dirn].x, intersections[dirn].y);
            }
            path.closePath();

            Color c = null;
            switch (cellTypes[cell]) {
                case ShrineGame.CELL_TYPE_WHITE:
                    c = new Color(220, 215, 205);
                    break;
                case ShrineGame.CELL_TYPE_BLUE:
                    c = Colours.CORNFLOWER_BLUE.getColour();
                    break;
                case ShrineGame.CELL_TYPE_RED:
                    c = Colours.INDIAN_RED.getColour();
                    break;
                // Cells named in no colour list keep type 0 and fall through to grey.
                default:
                    c = Color.GRAY;
                    break;
            }
            g2dBoard.setColor(c);
            g2dBoard.fill(path);

            // Drawn after the fill so the 3-pixel black outline stays on top of it.
            g2dBoard.setStroke(stroke);
            g2dBoard.setColor(Color.BLACK);
            g2dBoard.draw(path);
        }
    }
}
