/*
 * Lays out and paints a Tak board. It computes an odd cell spacing that leaves room for one extra
 * column, centres the board, adds six off-board drop-off positions after the regular cell
 * positions, and draws wooden textures with diamond markers at the grid intersections. Each public
 * entry point calls prepare first, so the layout fields are recomputed from the current width and
 * height before use.
 */
package game.Tak;

import aiai.core.graphics.Colours;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class TakBoard extends RectangleBoard {

    @Override
    public int cellSize(Topology topology, int width, int height) {
        // Rows come from dimension 1 and columns from dimension 0 plus one; the extra column
        // leaves width for the drop-off positions.
        int rs = topology.dimensions()[1];
        int cs = topology.dimensions()[0] + 1;
        int margX = marginX(topology, width, height);
        int margY = marginY(topology, width, height);
        // Dividing by the count plus half a cell, rounding down to even and then adding 1 makes
        // the spacing odd. Example: 780 free pixels over 6.5 columns give 120, and then 121.
        int spacingX = ((int) ((width - margX) / (cs + 0.5))) / 2 * 2 + 1;
        int spacingY = ((int) ((height - margY) / (rs + 0.5))) / 2 * 2 + 1;
        int spacing = Math.min(spacingX, spacingY);
        return spacing;
    }

    @Override
    protected void prepare(Topology t, int width, int height) {
        spacing = cellSize(t, width, height);
        // The board is half a cell larger than the grid in each direction, which leaves a
        // quarter-cell margin on every side; the offsets centre it in the drawing area.
        sW = spacing * cols + spacing / 2;
        sH = spacing * rows + spacing / 2;
        offsetX = (width - sW) >> 1;
        offsetY = (height - sH) >> 1;
        marginX = spacing / 4;
        marginY = spacing / 4;
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        prepare(t, width, height);

        // The six drop-off points are appended after the cell positions, so their indices start
        // where the regular positions end.
        List<XYZ> positions = super.createPositions(t, width, height);
        // The first three drop-offs sit half a cell left of the board, one cell apart from the
        // top; the other three are mirrored through the centre of the area and end at the bottom
        // right.
        int xoff = offsetX + marginX / 2 - spacing / 2;
        int yoff = offsetY + marginY;
        positions.add(new XYZ(xoff, yoff)); // top dropOff
        positions.add(new XYZ(xoff, yoff + spacing)); // top dropOff
        positions.add(new XYZ(xoff, yoff + 2 * spacing)); // top dropOff
        positions.add(new XYZ(width - xoff, height - 2 * spacing - yoff)); // bottom dropOff
        positions.add(new XYZ(width - xoff, height - spacing - yoff)); // bottom dropOff
        positions.add(new XYZ(width - xoff, height - yoff)); // bottom dropOff
        return positions;
    }

    @Override
    public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        prepare(t, width, height);
        final BufferedImage imgWoodLt = new WoodTexture(sW, sH, new Color(215, 200, 80), new Color(225, 220, 85));
        final BufferedImage imgWoodDk = new WoodTexture(sW, sH, new Color(180, 140, 0), new Color(200, 160, 0));
        // Oak fills the whole area and dark wood covers the board rectangle; the light texture is
        // sampled at the same board coordinates for each marker.
        final BufferedImage imgWoodOak = new WoodTexture(width, height, new Color(100, 80, 0), new Color(50, 40, 0));
        g2d.drawImage(imgWoodOak, 0, 0, null);

        g2d.drawImage(imgWoodDk, offsetX, offsetY, null);
        Grids.rectangleGrid(g2d, width, height, offsetX + marginX, offsetY + marginY, cols, rows, spacing, spacing, null,
                Colours.GRAPHITE.getColour(), Colours.TRANSPARENT.getColour(), false);
        // A diamond of radius spacing/8 goes at each of the (rows+1)*(cols+1) intersections; it is
        // clipped to its outline so only that patch of light wood shows, then outlined in
        // graphite.
        int r = spacing / 8;
        for (int j = 0; j < rows + 1; ++j) {
            for (int i = 0; i < cols + 1; ++i) {
                int x = marginX + i * spacing, y = marginY + j * spacing;
                GeneralPath p = new GeneralPath();
                p.moveTo(offsetX + x - r, offsetY + y);
                p.lineTo(offsetX + x, offsetY + y + r);
                p.lineTo(offsetX + x + r, offsetY + y);
                p.lineTo(offsetX + x, offsetY + y - r);
                p.closePath();
                g2d.setClip(p);
                g2d.drawImage(imgWoodLt, offsetX + x - r, offsetY + y - r, offsetX + x + r, offsetY + y + r, x - r, y - r, x + r, y + r,
                        null);
                // The clip is cleared before outlining so that the diamond's own clip does not cut
                // its border.
                g2d.setClip(null);
                g2d.setColor(Colours.GRAPHITE.getColour());
                g2d.draw(p);
            }
        }
        g2d.setClip(null);
    }

    @Override
    protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        // don't want the default grid for this board
    }

    @Override
    protected void drawLabels(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        // don't want the default labels for this board
    }

}
