/*
 * Lays out and paints the naja board. The cell spacing reserves room for four extra columns, and
 * the board picture is a bundled image scaled over a sand-coloured table. prepare computes the
 * spacing and offsets that both the grid lines and the drawing positions read, so vertices land on
 * line crossings. After the grid positions, createPositions appends five positions in column 9,
 * then two columns of ten positions to the left of the grid.
 */
package game.nestor.naja;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Cells;
import world.board.skin.components.Grids;

public class NajaBoard extends RectangleBoard {

    @Override
    public int cellSize(Topology topology, int width, int height) {
        int rs = topology.dimensions()[1];
        // The four extra columns leave room for the side columns. Halving, doubling and adding one
        // makes the spacing odd: 48.6 truncates to 48, then 49, and 47 stays 47.
        int cs = topology.dimensions()[0] + 4;
        int mX = marginX(topology, width, height);
        int mY = marginY(topology, width, height);
        int spacingX = (int) ((width - mX) / (cs + 0.5)) / 2 * 2 + 1;
        int spacingY = (int) ((height - mY) / (rs + 0.5)) / 2 * 2 + 1;
        return Math.min(spacingX, spacingY);
    }

    @Override
    public void prepare(Topology t, int width, int height) {
        // prepare must run before lines or positions are placed, because both read the spacing and
        // offsets it sets. drawGrid and createPositions each call it first.
        spacing = cellSize(t, width, height);
        sW = spacing * cols;
        sH = spacing * rows;

        offsetX = (width - sW) >> 1;
        offsetY = (height - sH) >> 1;

        marginX = spacing / 2; // to get to first line
        marginY = spacing / 2; // to get to first line

        // The grid is shifted one spacing right of centre, leaving more room on the left for the
        // two side columns.
        offsetX += spacing;
    }

    @Override
    protected void drawBoard(Graphics2D g2d, Topology t, int width, int height,
            Color lo, Color hi) {

        // Any load failure is printed and the picture is skipped. TRUNCATE scaling makes the image
        // cover the whole canvas.
        try {
            URL url = ResourceUtilities.locateResource(getClass(),
                    "naja_board.gif");
            BufferedImage imgBitmap = ImageProcessing.awaitLoad(
                    ImageIO.read(url));
            ImageProcessing.makeTransparent(imgBitmap);
            imgBitmap = ImageProcessing.scaledImage(imgBitmap,
                    width, height, ImageProcessing.Fit.TRUNCATE);
            g2d.drawImage(imgBitmap, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BufferedImage drawTable(Topology t, int width, int height,
            Color lo, Color hi) {
        BufferedImage bi = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor(Colours.SAND.getColour());
        g2d.fillRect(0, 0, width, height);
        return bi;
    }

    @Override
    public void drawGrid(Graphics2D g2d, Topology t, int width, int height,
            Color lo, Color hi) {
        prepare(t, width, height);
        // The grid starts at the same offset plus margin that createPositions uses, so lines pass
        // through the vertex positions.
        Grids.rectangleGrid(g2d, width, height,
                offsetX + marginX, offsetY + marginY,
                cols - 1, rows - 1, spacing, spacing,
                null, lo, hi, false);
    }

    @Override
    protected List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> positions = new ArrayList<>();

        prepare(t, width, height);
        Cells.generateCells(positions, t,
                this.offsetX + this.marginX, this.offsetY + this.marginY,
                width, height, this.spacing, true);

        int x, y;
        // Rows 3 and 5 are moved a third of a spacing further from row 4, and all other rows use
        // offset 0.
        int[] yoffs = new int[10];
        yoffs[3] = this.spacing / 3;
        yoffs[5] = -this.spacing / 3;
        for (int row : new int[]{8, 0, 4, 5, 3}) {
            int col = 9;
            x = this.offsetX + this.marginX + col * this.spacing;
            // Rows count upward from the bottom, so y shrinks as the row grows.
            y = height - this.offsetY - this.marginY
                    - row * this.spacing - 1 + yoffs[row];
            positions.add(new XYZ(x, y));
        }

        // These are appended column -3 first, rows 0 to 9, so their order after the grid and the
        // five positions above is fixed.
        for (int col : new int[]{-3, -1}) {
            for (int row = 0; row < 10; row++) {
                x = this.offsetX + this.marginX + col * this.spacing;
                y = height - this.offsetY - this.marginY
                        - row * this.spacing - 1;
                positions.add(new XYZ(x, y));
            }
        }

        return positions;
    }

}
