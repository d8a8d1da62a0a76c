/*
 * Draws text labels at regular steps across a Graphics2D, placing each one within a fixed-size
 * cell by alignment bits, and uses this to put letter and number coordinates around a square grid.
 * A flags value combines a horizontal and a vertical ALIGN bit, which createLabels reads, with
 * DRAW bits, which only labelSquareGrid reads to choose the sides. Every drawing call changes the
 * colour, font and rendering hints of the caller's Graphics2D and leaves them changed.
 */
package world.board.skin.components;

import aiai.core.graphics.FontUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

/**
 * Code for labelling boards with information.
 */
public final class Labels
    {
    /**
     * CENTRE and MIDDLE are zero, so they apply whenever neither bit of a pair is set. If LEFT and
     * RIGHT are both set, LEFT wins because it is tested first, and TOP likewise wins over BOTTOM.
     */
    public static final int ALIGN_CENTRE = 0b00000;
    public static final int ALIGN_LEFT   = 0b00001;
    public static final int ALIGN_RIGHT  = 0b00010;
    public static final int ALIGN_TOP    = 0b00100;
    public static final int ALIGN_BOTTOM = 0b01000;
    public static final int ALIGN_MIDDLE = 0b00000;

    /**
     * The side bits sit above the alignment bits, so both kinds can share one int.
     */
    public static final int DRAW_LEFT    = 0b010000;
    public static final int DRAW_RIGHT   = 0b100000;
    public static final int DRAW_TOP     = 0b1000000;
    public static final int DRAW_BOTTOM  = 0b10000000;
    public static final int DRAW_ALL     = DRAW_TOP | DRAW_LEFT | DRAW_BOTTOM | DRAW_RIGHT;

    private Labels()
        {
        // never
        }

    /**
     * Draws labels[startAt] up to but not including labels[endAt]. Each label's cell is stepped
     * from (tlX, tlY) by i × (dX, dY) using its absolute index, so skipping leading labels leaves
     * the rest in place. endAt must not exceed labels.length, and a null label prints as "null".
     */
    public static void createLabels(final Graphics2D g2d, final Color colour, final Font font,
                                    final int cellWidth, final int cellHeight,
                                    final int tlX, final int tlY,
                                    final double dX, final double dY,
                                    final int flags,
                                    final int startAt, final int endAt,
                                    final Object... labels)
        {
        g2d.setColor(colour);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setFont(font);

        final FontMetrics fm = g2d.getFontMetrics();

        for (int i = startAt; i < endAt; i++)
            {
            final String s = String.valueOf(labels[i]);
            final Rectangle2D rect = fm.getStringBounds(s, g2d);

            final double x;
            if ((flags & ALIGN_LEFT) != 0)
                {
                x = tlX + (dX * i);
                }
            else
            if ((flags & ALIGN_RIGHT) != 0)
                {
                x = tlX + (dX * i) + cellWidth - rect.getWidth();
                }
            else
                {
                // Centres the text in its cell. With tlX = 100, dX = 40, cellWidth = 40, i = 2 and
                // text 10 wide, x = 100 + 80 + 20 - 5 = 195.
                x = tlX + (dX * i) + (cellWidth / 2.0) - rect.getWidth() / 2.0;
                }

            // drawString treats y as the baseline, so each case below places the baseline, not the
            // top of the text.
            final double y;
            if ((flags & ALIGN_TOP) != 0)
                {
                y = tlY + (dY * i);
                }
            else
            if ((flags & ALIGN_BOTTOM) != 0)
                {
                y = tlY + (dY * i) + cellHeight - rect.getHeight();
                }
            else
                {
                y = tlY + (dY * i) + (cellHeight / 2.0) - rect.getHeight() / 2.0;
                }

            // The casts truncate to whole pixels rather than round.
            g2d.drawString(s, (int) x, (int) y);
            }
        }

    /**
     * The low colour is drawn one pixel left and down first, then the high colour at the given
     * spot covers most of it, leaving a shadow edge.
     */
    public static void createShadowedLabels(final Graphics2D g2d, final Color colourHi, final Color colourLo, final Font font,
                                            final int cellWidth, final int cellHeight,
                                            final int tlX, final int tlY,
                                            final double dX, final double dY,
                                            final int flags,
                                            final int startAt, final int endAt,
                                            final String... labels)
        {
        createLabels(g2d, colourLo, font, cellWidth, cellHeight, tlX - 1, tlY + 1, dX, dY, flags, startAt, endAt, labels);
        createLabels(g2d, colourHi, font, cellWidth, cellHeight, tlX    , tlY    , dX, dY, flags, startAt, endAt, labels);
        }

    public static void createLabels(final Graphics2D g2d, final Color colour, final Font font,
                                    final int cellWidth, final int cellHeight,
                                    final int tlX, final int tlY,
                                    final int dX, final int dY,
                                    final int flags,
                                    final String... labels)
        {
        // Takes every label, and the int steps widen to double for the general overload.
        createLabels(g2d, colour, font, cellWidth, cellHeight, tlX, tlY, dX, dY, flags, 0, labels.length, labels);
        }

    /**
     * Letters label the columns and numbers from 1 label the rows. Each chosen side is drawn
     * twice: the light colour first, then the dark colour one pixel up and left on top of it.
     */
    public static void labelSquareGrid(final Graphics2D g2d,
                                       final int cellWidth, final int cellHeight,
                                       final int cols, final int rows,
                                       final int flags,
                                       final int tlX, final int tlY, final int brX, final int brY)
    {
    final Color colorLt = new Color(250, 245, 100);
    final Color colorDk = new Color(20, 0, 0);

    String[] labelsX = new String[cols];
    for (int x = 0; x < cols; x++)
        labelsX[x] = generateCellDescription(x);

    // The font is fitted to the column labels within one cell, then fitted again for the row
    // labels.
    Font font = FontUtilities.findBestFontForLabelList(g2d, "Ariel", Font.PLAIN, cellWidth, cellHeight, labelsX);
    if ((flags & Labels.DRAW_BOTTOM) != 0)
        {
        // Below the grid, ALIGN_TOP puts the baseline a few pixels under brY, and each label steps
        // one cell to the right.
        createLabels(g2d, colorLt, font, cellWidth, cellHeight,
                tlX + 1, brY + 5, cellWidth, 0,
                ALIGN_TOP, labelsX);
        createLabels(g2d, colorDk, font, cellWidth, cellHeight,
                tlX, brY + 4, cellWidth, 0,
                ALIGN_TOP, labelsX);
        }
    if ((flags & Labels.DRAW_TOP) != 0)
        {
        createLabels(g2d, colorLt, font, cellWidth, cellHeight,
                tlX, tlY - 5, cellWidth, 0,
                ALIGN_BOTTOM, labelsX);
        createLabels(g2d, colorDk, font, cellWidth, cellHeight,
                tlX - 1, tlY - 6, cellWidth, 0,
                ALIGN_BOTTOM, labelsX);
        }

    String[] labelsY = new String[rows];
    for (int y = 0; y < rows; y++)
        labelsY[y] = Integer.toString(y + 1);

    font = FontUtilities.findBestFontForLabelList(g2d, "Ariel", Font.PLAIN, cellWidth, cellHeight, labelsY);
    if ((flags & Labels.DRAW_LEFT) != 0)
        {
        // Row labels start one cell above brY and step up by cellHeight, so "1" sits beside the
        // bottom row. On the left they fill the cell-wide strip just outside tlX, right-aligned
        // against the grid.
        createLabels(g2d, colorLt, font, cellWidth, cellHeight,
                tlX - cellWidth - 4, brY - cellHeight + 6, 0, -cellHeight,
                ALIGN_RIGHT, labelsY);
        createLabels(g2d, colorDk, font, cellWidth, cellHeight,
                tlX - cellWidth - 5, brY - cellHeight + 5, 0, -cellHeight,
                ALIGN_RIGHT, labelsY);
        }
    if ((flags & Labels.DRAW_RIGHT) != 0)
        {
        // On the right they start just past brX and are left-aligned.
        createLabels(g2d, colorLt, font, cellWidth, cellHeight,
                brX + 5, brY - cellHeight + 5, 0, -cellHeight,
                ALIGN_LEFT, labelsY);
        createLabels(g2d, colorDk, font, cellWidth, cellHeight,
                brX + 4, brY - cellHeight + 4, 0, -cellHeight,
                ALIGN_LEFT, labelsY);
        }
    }

    /**
     * Indexes 0 to 25 give 'a' to 'z'. Larger indexes give two letters, the first from x / 26 - 1
     * and the second from x % 26, so 26 is "aa", 27 is "ab" and 52 is "ba".
     */
    private static String generateCellDescription(int x)
        {
        if (x < 26)
            {
            return Character.toString((char)('a' + (char)x));
            }

        return Character.toString(((char) ('a' + (char)(x / 26 - 1)))) +
               Character.toString(((char) ('a' + (char)(x % 26))));
        }
    }
