/*
 * Supplies the background and cell positions for the T7 hex board. drawTable tiles a starfield
 * picture over the whole table, and falls back to plain black if the picture cannot be read.
 * createPositions lists one position per grid cell, row by row, then appends two extra positions
 * that T7.drawables uses for the energy tokens.
 */
package game.st.t6;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.HexBoard;

public class T7Board extends HexBoard {

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi) {
        final BufferedImage table = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = table.createGraphics();
        try {
            // Any exception while locating, reading or painting the image, including a null image
            // failing at getWidth, lands in the catch and gives a black table.
            final URL url = ResourceUtilities.locateResource(this.getClass(), "starfield.jpg");
            final BufferedImage imgBitmap = ImageIO.read(url);
            ImageProcessing.awaitLoad(imgBitmap);

            // The anchor rectangle is the image's own size, so the picture repeats unscaled from
            // the top-left corner.
            TexturePaint tp = new TexturePaint(imgBitmap, new Rectangle2D.Double(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight()));
            g2d.setPaint(tp);
            g2d.fillRect(0, 0, width, height);
        } catch (Exception e) {
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, width, height);
        }
        g2d.dispose();
        return table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        prepare(width, height);
        final List<XYZ> positions = new ArrayList<>();
        // The position for row r and column c ends up at index r * cols + c.
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                Point pixel = pixel(dX, dY, origin, row, col);
                positions.add(new XYZ(pixel.x, pixel.y));
            }
        }

        // Two extra positions follow the grid: index rows * cols sits two columns left of the last
        // row, and index rows * cols + 1 one column right of the first row.
        Point pixel = pixel(dX, dY, origin, rows - 1, -2);
        positions.add(new XYZ(pixel.x, pixel.y));

        pixel = pixel(dX, dY, origin, 0, cols + 1);
        positions.add(new XYZ(pixel.x, pixel.y));

        return positions;
    }
}
