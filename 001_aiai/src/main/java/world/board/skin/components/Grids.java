/*
 * Draws square-cell board backgrounds with Java2D: grid lines, optionally trimmed to a diamond
 * outline and edged by offset passes, and checkered boards built by copying alternate cells from
 * two source images. The public grid method calls the private one once for each non-null colour.
 * checkeredBoard and colouredChecks each build two source images and pass them to
 * checkeredGenerator, which returns a new ARGB image sized from the first source. Every method is
 * static, and the private constructor stops instances.
 */
package world.board.skin.components;

import aiai.core.graphics.WoodTexture;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

public final class Grids
    {
    private Grids()
        {
        // never
        }

    /**
     * Draws the grid up to three times, at one-pixel offsets, to give an edged look, and a null
     * colour skips its pass. The main colour is drawn last so it sits on top of both offset
     * passes.
     */
    public static void rectangleGrid(final Graphics2D g2d, final int imageW, final int imageH,
                                     final int xoff, final int yoff, final int cols, final int rows,
                                     final int cellW, final int cellH,
                                     final Color tlGridColor, final Color gridColor, final Color brGridColor,
                                     final boolean diamond)
        {
        if (tlGridColor != null)
            {
            rectangleGrid(g2d, xoff - 1, yoff - 1, cols, rows, cellW, cellH, tlGridColor, diamond);
            }

        if (brGridColor != null)
            {
            rectangleGrid(g2d, xoff + 1, yoff + 1, cols, rows, cellW, cellH, brGridColor, diamond);
            }

        if (gridColor != null)
            {
            rectangleGrid(g2d, xoff, yoff, cols, rows, cellW, cellH, gridColor, diamond);
            }
        }

    /**
     * Draws cols + 1 vertical and rows + 1 horizontal one-pixel lines from (minX, minY). It
     * replaces the paint and stroke of the caller's Graphics2D and leaves them set.
     */
    private static void rectangleGrid(final Graphics2D g2d, final int minX, final int minY,
                                      final int cols, final int rows,
                                      final int cellW, final int cellH,
                                      final Color gridColor,
                                      final boolean diamond)
        {
        // Create the basic stroke.
        final Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);
        g2d.setPaint(gridColor);

        final int maxX = minX + (cols * cellW);
        final int maxY = minY + (rows * cellH);
        // For a diamond, lines near each edge are shortened by whole cells, and maxTrim from cols
        // is used in the rows loop too. With cols = 5, maxTrim is 2 and the vertical lines n =
        // 0..5 get trims 2, 1, 0, 0, 1, 2, so each outermost line spans only the middle cell.
        final int maxTrim = diamond ? ((cols - 1) / 2) : 0;
        for (int n = 0; n < cols + 1; n++)
            {
            final int lineX = minX + (n * cellW);
            final int trim = n < maxTrim ? (maxTrim - n) : (n + maxTrim >= cols ? (maxTrim - (cols - n)) : 0);
            g2d.drawLine(lineX, minY + (trim * cellH), lineX, maxY - (trim * cellH));
            }

        for (int n = 0; n < rows + 1; n++)
            {
            final int lineY = minY + (n * cellH);
            final int trim = n < maxTrim ? (maxTrim - n) : (n + maxTrim >= rows ? (maxTrim - (rows - n)) : 0);
            g2d.drawLine(minX + (trim * cellW), lineY, maxX - (trim * cellW), lineY);
            }
        }

    /**
     * Returns a new image the size of texture1, with each cell copied from the same position in
     * texture1 or texture2, so the texture pattern runs on across cells. texture2 must also cover
     * every cell rectangle.
     */
    public static BufferedImage checkeredGenerator(final BufferedImage texture1,
                                                   final BufferedImage texture2,
                                                   final Color colorLt,
                                                   final Color colorDk,
                                                   final int offX, final int offY,
                                                   final int cols, final int rows,
                                                   final int cellW, final int cellH,
                                                   boolean drawBorders)
        {
        final int width = texture1.getWidth();
        final int height = texture1.getHeight();
        BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = (Graphics2D) combined.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Without borders, everything outside the cells stays transparent; with them, texture1
        // first fills the whole image.
        if (drawBorders)
            {
            g2d.drawImage(texture1, 0, 0, null);
            }

        // Create the basic stroke.
        final Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);
        g2d.setPaint(colorLt);

        // This light outline sits one pixel down and right of the dark one drawn at the end. The
        // cells then paint over its top and left sides, which leaves a light line along the right
        // and bottom.
        g2d.drawRect(offX + 1, offY + 1, cols * cellW, rows * cellH);

        if (drawBorders)
            {
            g2d.drawLine(0, 0, width, 0);
            }
        if (drawBorders)
            {
            g2d.drawLine(0, 0, 0, height);
            }
        for (int j = 0; j < rows; j++)
            {
            for (int i = 0; i < cols; i++)
                {
                final int x = offX + (i * cellW);
                final int y = offY + (j * cellH);

                // Cells alternate by the parity of i + j, counted from the bottom row, so the
                // bottom-left cell (i = 0, j = rows - 1) gets texture2 whatever the row count.
                if ((i + rows - j - 1) % 2 == 0)
                    {
                    // The source and destination rectangles are equal, so this copies that cell's
                    // area unchanged.
                    g2d.drawImage(texture2, x, y, x + cellW, y + cellH, x, y, x + cellW, y + cellH, null);
                    }
                else
                    {
                    g2d.drawImage(texture1, x, y, x + cellW, y + cellH, x, y, x + cellW, y + cellH, null);
                    }
                }
            }

        g2d.setPaint(colorDk);
        g2d.drawRect(offX, offY, cols * cellW, rows * cellH);

        return combined;
        }

    public static BufferedImage checkeredBoard(final int offX, final int offY,
                                               final int width, final int height,
                                               final int cols, final int rows,
                                               final int cellW, final int cellH)
        {
        // The darker wood is passed as texture2, so it lands on the bottom-left cell. The outline
        // colour has alpha 100 and is semi-transparent.
        final BufferedImage imgWoodLt = new WoodTexture(width, height, new Color(215, 200, 80), new Color(225, 220, 85));
        final BufferedImage imgWoodDk = new WoodTexture(width, height, new Color(180, 140, 0), new Color(200, 160, 0));
        final Color colorLt = new Color(250, 245, 100);
        final Color colorDk = new Color(20, 0, 0, 100);

        return checkeredGenerator(imgWoodLt, imgWoodDk, colorLt, colorDk, offX, offY, cols, rows, cellW, cellH, true);
        }

    public static BufferedImage colouredChecks(final Color col1, final Color col2, final int offX, final int offY,
                                               final int width, final int height,
                                               final int cols, final int rows, final int cellW, final int cellH)
        {
        // Two solid images, filled with col1 and col2, serve as the textures, and col2 takes the
        // bottom-left cell. Borders are off, so only the cells and the white outlines are drawn.
        BufferedImage image1 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g1 = image1.createGraphics();
        g1.setPaint(col1);
        g1.fillRect(0, 0, width, height);

        BufferedImage image2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image2.createGraphics();
        g2.setPaint(col2);
        g2.fillRect(0, 0, width, height);

        return checkeredGenerator(image1, image2, Color.WHITE, Color.WHITE, offX, offY, cols, rows, cellW, cellH, false);
        }
    }
