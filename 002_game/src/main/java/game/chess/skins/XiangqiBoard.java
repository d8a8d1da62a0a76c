/*
 * Paints a Xiangqi board in one of two styles chosen by JSON flags read in init. The traditional
 * style fills the area blue, covers each half of the cells in green, and draws black palaces;
 * drawGrid then adds a black line grid. The default style fills graphite, paints each live cell as
 * a checkered square, and can add a blue river bar and larger palaces; drawGrid draws nothing in
 * this style. drawBoard calls prepare first, while drawGrid uses the offsets, spacing, cols and
 * rows without calling it.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.List;

import world.board.skin.components.Grids;

/**
 * Board skin for Xiangqi.
 *
 */
public final class XiangqiBoard extends world.board.skin.ChessBoard {

    private static final Color C_BG = Colours.GRAPHITE.getColour(), C_OUTER_L = Colours.CREAM.getColour(), C_OUTER_D = Colours.FOREST_GREEN.getColour();
    private boolean showPalace, showRiver, traditional;

    @Override
    public final void init(Object resolver, Object json) {
        super.init(resolver, json);
        // When the JSON lacks these keys, the checkered style is used with both the river and the
        // palaces shown.
        showPalace = JSONUtilities.findBoolean(json, "showPalace", true);
        showRiver = JSONUtilities.findBoolean(json, "showRiver", true);
        traditional = JSONUtilities.findBoolean(json, "traditional", false);
    }

    @Override
    public final void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        prepare(t, width, height);
        List<XYZ> positions = getPositions();
        XYZ pos;
        if (traditional) {
            g2d.setColor(Colours.BLUE.getColour());
            g2d.fillRect(offsetX, offsetY, sW, sH);
            g2d.setColor(Colours.EMERALD_GREEN.getColour());
            XYZ p1 = positions.get(t.calcCellId(0, 0));
            // p2 sits on row (rows-1)/2 and p3 on row rows/2. For 10 rows these are rows 4 and 5,
            // so the band between the two green rectangles stays blue.
            XYZ p2 = positions.get(t.calcCellId(t.dimensions()[0] - 1, (t.dimensions()[1] - 1)/2));
            // Starts at p2.y and extends by p1.y - p2.y, so it spans the two cell positions when
            // p2 lies above p1 on screen.
            g2d.fillRect(p1.x, p2.y, p2.x - p1.x, -(p2.y - p1.y));
            XYZ p3 = positions.get(t.calcCellId(0, t.dimensions()[1]/2));
            XYZ p4 = positions.get(t.calcCellId(t.dimensions()[0] - 1, t.dimensions()[1] - 1));
            g2d.fillRect(p3.x, p4.y, p4.x - p3.x, -(p4.y - p3.y));
            if (showPalace) {
                // Integer division makes the width even; for example, spacing 50 gives 2*2 = 4,
                // and the stroke is half of that.
                int w = spacing / 20 * 2;
                Stroke stroke = new BasicStroke(w / 2);
                g2d.setStroke(stroke);
                g2d.setColor(Color.BLACK);
                // Each palace is centred on the middle column, one row in from the first and last
                // rows (column 4 on a 9-column board), and is drawn as a square two spacings wide
                // with both diagonals.
                pos = positions.get(t.calcCellId(t.dimensions()[0] / 2, 1));
                XYZ pos2 = positions.get(t.calcCellId(t.dimensions()[0] / 2, t.dimensions()[1] - 2));
                g2d.drawLine(pos.x - spacing, pos.y - spacing, pos.x + spacing, pos.y + spacing);
                g2d.drawLine(pos.x - spacing, pos.y + spacing, pos.x + spacing, pos.y - spacing);
                g2d.drawLine(pos2.x - spacing, pos2.y - spacing, pos2.x + spacing, pos2.y + spacing);
                g2d.drawLine(pos2.x - spacing, pos2.y + spacing, pos2.x + spacing, pos2.y - spacing);
                g2d.drawRect(pos.x - spacing, pos.y - spacing, spacing * 2, spacing * 2);
                g2d.drawRect(pos2.x - spacing, pos2.y - spacing, spacing * 2, spacing * 2);
            }
        }
        else {
            g2d.setColor(C_BG);
            g2d.fillRect(offsetX, offsetY, sW, sH);
            for (int cell: t.liveCells()) {
                int[] coords = t.getCell(cell).gridPos;
                // Cells whose column and row have the same parity are green and the rest cream;
                // for example, (0,0) and (1,1) are green and (1,0) is cream.
                if ((coords[0] & 1) == (coords[1] & 1))
                    g2d.setColor(C_OUTER_D);
                else
                    g2d.setColor(C_OUTER_L);
                pos = positions.get(cell);
                g2d.fillRect(pos.x - spacing/2, pos.y - spacing/2, spacing, spacing);
                // Outlining each square in the background colour leaves a dark seam between
                // neighbours.
                g2d.setColor(C_BG);
                g2d.drawRect(pos.x - spacing/2, pos.y - spacing/2, spacing, spacing);
            }
            int w = spacing / 20 * 2;
            if (showRiver) {
                // The bar runs from half a spacing outside the first column to half a spacing
                // outside the last, is w pixels thick, and is centred half a spacing from row
                // rows/2.
                int x1 = positions.get(t.calcCellId(0, 0)).x - (spacing/2);
                int x2 = positions.get(t.calcCellId(t.dimensions()[0] - 1, 0)).x + (spacing/2);
                int y1 = positions.get(t.calcCellId(0, t.dimensions()[1]/2)).y + (spacing/2);
                g2d.setColor(Colours.BLUE.getColour());
                g2d.fillRect(x1, y1 - (w/2), (x2 - x1), w);
            }
            if (showPalace) {
                Stroke stroke = new BasicStroke(w / 2);
                g2d.setStroke(stroke);
                g2d.setColor(C_BG);
                // Same centres as the traditional palace, but the square is three spacings wide,
                // so it encloses the whole 3×3 block of squares.
                pos = positions.get(t.calcCellId(t.dimensions()[0] / 2, 1));
                XYZ pos2 = positions.get(t.calcCellId(t.dimensions()[0] / 2, t.dimensions()[1] - 2));
                g2d.drawLine(pos.x - ((spacing*3)/2), pos.y - ((spacing*3)/2), pos.x + ((spacing*3)/2), pos.y + ((spacing*3)/2));
                g2d.drawLine(pos.x - ((spacing*3)/2), pos.y + ((spacing*3)/2), pos.x + ((spacing*3)/2), pos.y - ((spacing*3)/2));
                g2d.drawLine(pos2.x - ((spacing*3)/2), pos2.y - ((spacing*3)/2), pos2.x + ((spacing*3)/2), pos2.y + ((spacing*3)/2));
                g2d.drawLine(pos2.x - ((spacing*3)/2), pos2.y + ((spacing*3)/2), pos2.x + ((spacing*3)/2), pos2.y - ((spacing*3)/2));
                g2d.drawRect(pos.x - ((spacing*3)/2), pos.y - ((spacing*3)/2), spacing * 3, spacing * 3);
                g2d.drawRect(pos2.x - ((spacing*3)/2), pos2.y - ((spacing*3)/2), spacing * 3, spacing * 3);
            }
        }
    }

    @Override
    protected final void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
        if (traditional) {
            // Starts half a spacing inside the margin and spans cols-1 by rows-1 boxes, one
            // spacing each.
            Grids.rectangleGrid(g2d, width, height,
                    offsetX+ marginX + (spacing/2), offsetY + marginY+(spacing/2),
                    cols-1, rows-1, spacing, spacing, null, Colours.BLACK.getColour(), Colours.BLACK.getColour(100), false
            );
        }
    }
}
