/*
 * Renders the board skin: a tiled starfield background, a cell size taken from the topology plus
 * extra columns, and the list of pixel positions at which pieces are drawn. No grid is painted, so
 * pieces sit directly on the starfield. createPositions first lays out one block of positions for
 * each system offset, each block covering every topology cell. It then adds four blocks of
 * spare-piece slots in the columns just left and right of the grid. The controller's centre
 * matching depends on this block order.
 */
package game.cooperj.homeworlds;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.RectangleBoard;

public class HomeworldsBoard extends RectangleBoard {

    @Override
    protected BufferedImage drawTable
            (final Topology t,
             final int width,
             final int height,
             final java.awt.Color lo,
             final java.awt.Color hi) {
        final BufferedImage table = new BufferedImage(width, height, 2);
        final Graphics2D g2d = table.createGraphics();
        try {
            // The starfield image is tiled at its natural size over the whole table. Any failure
            // while locating, reading or painting it falls back to a plain black fill.
            final URL url = ResourceUtilities.locateResource(getClass(), "starfield.jpg");
            final BufferedImage imgBitmap = ImageIO.read(url);

            // Make sure the image has been fully loaded!
            ImageProcessing.awaitLoad(imgBitmap);

            final TexturePaint tp = new TexturePaint(
                imgBitmap,
                new Rectangle2D.Double(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight()));

            g2d.setPaint(tp);

            g2d.fillRect(0, 0, width, height);
        } catch (Exception e) {
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, width, height);
        }
        // Reached on both paths, since the catch falls through to here.
        g2d.dispose();
        return table;
    }

    @Override
    protected int marginY(final Topology t, final int width, final int height) {
        // A fixed two-pixel vertical margin, whatever the size; cellSize subtracts it from the
        // height.
        return 2;
    }

    @Override
    public int cellSize(final Topology t, final int width, final int height) {
        final int rows = t.dimensions()[1];
        final int cols = t.dimensions()[0] + extraColumns;

        // Add the margins
        final int marginX = marginX(t, width, height);
        final int marginY = marginY(t, width, height);

        // Each spacing divides the usable pixels by the count plus half a cell, truncates, rounds
        // down to an even number and adds one, so the result is always odd. Example: 398 usable
        // pixels over 4 rows gives 398 / 4.5 = 88.4, truncated to 88, kept at 88, then 89.
        final int spacingX = ((((int)((width - marginX) / (cols + 0.5))) / 2) * 2) + 1;
        final int spacingY = ((((int)((height - marginY) / (rows + 0.5))) / 2) * 2) + 1;

        // Taking the smaller spacing keeps square cells inside both dimensions.
        return Math.min(spacingX, spacingY);
    }

    @Override
    protected void drawBoard
            (final Graphics2D g2d, final Topology t, final int width, final int height, final java.awt.Color lo, final java.awt.Color hi) {
        // Nothing to do
    }

    @Override
    protected List<XYZ> createPositions
            (final Topology t, int width, int height) {

        final List<XYZ> positions = new ArrayList();

        // Use this to calculate the pixel boundaries of each individual cell.
        prepare(t, width, height);

        // Positions for solar systems
        for (final int[] off : Constants.SYSTEM_OFFSETS) {
            // Position index is offsetIndex * cellCount + cell, so every cell for the first offset
            // comes before any cell for the second. Offsets are applied in eighths of spacing.
            for (int cell = 0, tlen = t.cellCount(); cell < tlen; ++cell) {
                final int col = t.getCell(cell).gridPos[0];
                final int row = t.getCell(cell).gridPos[1];
                final XYZ centre = calcPos(width, height, col, row);
                positions.add(new XYZ(centre.x + ((off[0] * spacing) / 8), centre.y + ((off[1] * spacing) / 8)));
            }
        }

        // Positions for left-hand spare pieces
        final int[] offsetX = new int[] {-2, -1, 0, 1, 2};
        // Only the even indices of offsetX are read, giving horizontal shifts of -2, 0 and +2
        // eighths of spacing. With spacing 89 these are -22, 0 and 22 pixels after integer
        // division. Each block holds 12 slots ordered by shift, then by row 0 to 3, so a slot's
        // place in its block is A * 4 + B.
        for (int A = 0; A < 3; ++A) {
            for (int B = 0; B < 4; ++B) {
                final XYZ centre = calcPos(width, height, -1, B);
                positions.add(new XYZ(centre.x + ((offsetX[A * 2] * spacing) / 8), centre.y));
            }
        }

        // Positions for right-hand spare pieces
        for (int A = 0; A < 3; ++A) {
            for (int B = 0; B < 4; ++B) {
                // Right-hand slots sit in column cols, one past the last grid column, mirroring
                // column -1 on the left.
                final XYZ centre = calcPos(width, height, cols, B);
                positions.add(new XYZ(centre.x + ((offsetX[A * 2] * spacing) / 8), centre.y));
            }
        }

        // Positions for raised left-hand spare pieces
        for (int A = 0; A < 3; ++A) {
            for (int B = 0; B < 4; ++B) {
                final XYZ centre = calcPos(width, height, -1, B);
                // Raised slots repeat the lower layout shifted up by a quarter of spacing, for
                // example 22 pixels when spacing is 89.
                positions.add(new XYZ(centre.x + ((offsetX[A * 2] * spacing) / 8), centre.y - (spacing / 4)));
            }
        }

        // Positions for raised right-hand spare pieces
        for (int A = 0; A < 3; ++A) {
            for (int B = 0; B < 4; ++B) {
                final XYZ centre = calcPos(width, height, cols, B);
                positions.add(new XYZ(centre.x + ((offsetX[A * 2] * spacing) / 8), centre.y - (spacing / 4)));
            }
        }

        return positions;
    }

}
