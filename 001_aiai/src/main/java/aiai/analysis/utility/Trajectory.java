/*
 * Draws a move sequence as a bar chart, with one column per move. A bar's height grows with the
 * magnitude of its score, rising above the middle line for positive scores and hanging below it
 * otherwise. Each bar is filled with the mover's player colour and, when the columns are wide
 * enough, carries a rotated label. movers, scores and a non-null summary are read at the same
 * indices as moves, so each must have at least moves.length entries.
 */
package aiai.analysis.utility;

import aiai.core.domain.Domain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Trajectory
{
  /**
   * Wraps the histogram image in an ImageIcon for use in Swing components.
   */
  public static Icon trajectoryHistogramAsIcon(int w, int h, Domain domain,
                                               int[] movers, String[] moves,
                                               double[] scores, String[] summary)
  {
    BufferedImage bi = trajectoryHistogram(w, h, domain, movers, moves, scores, summary);
    return new ImageIcon(bi);
  }

  /**
   * Draw a histogram to describe the trajectory taken from a starting point.
   *
   * Positive scores are up, negative are down.
   */
  public static BufferedImage trajectoryHistogram(int w, int h, Domain domain,
                                                  int[] movers, String[] moves,
                                                  double[] scores, String[] summary)
  {
    // Because we are describing a sequence, make sure all the numbers will go in.
    int colWidth = w / moves.length;
    // Integer division rounds the image width down to a multiple of the column width; w=1000 with
    // 7 moves gives colWidth 142 and width 994. moves must be non-empty, because dividing by zero
    // throws ArithmeticException.
    int width = colWidth * moves.length;
    int height = h;

    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();

    g2d.setColor(Colours.SILVER.getColour());
    g2d.fillRect(0,0,width,height);

    Font bestFont = null;
    for (String move : moves)
    {
      // Each label is measured with moves.length as its number prefix, the widest numbering used.
      // The smallest resulting font is kept so every label shares one size.
      Font font = FontUtilities.bestFontForLinearText(moves.length + "." + move, Math.min(height / 2, colWidth * 3), colWidth);

      if (bestFont == null || font.getSize() < bestFont.getSize())
      {
        bestFont = font;
      }
    }

    for (int midx = 0; midx < moves.length; midx++)
    {
      int x         = colWidth * midx;
      // Half the height is scaled by the absolute score; with height 400 and score -0.5, colHeight
      // is 100 and the bar spans 200 to 300. A score of 0 gives an empty bar at the middle line.
      int colHeight = (int) ((height / 2) * Math.abs(scores[midx]));
      int y         = (scores[midx] > 0) ? height / 2 - colHeight : height / 2;

      g2d.setColor(Colours.inferPlayerColour(movers[midx], domain.getPlayerName(movers[midx])).getColour());
      g2d.fillRect(x, y, colWidth, colHeight);

      g2d.setColor(Colours.BLACK.getColour());
      g2d.drawRect(x, y, colWidth, colHeight);

      // Labels are drawn only in columns wider than 20 pixels.
      if (colWidth > 20)
      {
        String[] label = new String[1];
        label[0] = (midx + 1) + ". " + moves[midx] + (summary == null ? "" : (": " + summary[midx]));
        // The label is rendered horizontally, trimmed to its ink, then rotated so the text runs up
        // the column, centred on the column and on the middle line.
        BufferedImage txt = FontUtilities.renderLines(label, bestFont, Colours.MAROON.getColour(), height, colWidth, FontUtilities.Justification.LEFT);
        txt = ImageProcessing.trim(txt);
        txt = ImageProcessing.rotateAnticlockwise90(txt);
        g2d.drawImage(txt, x + colWidth / 2 - txt.getWidth() / 2, height / 2 - txt.getHeight() / 2, null);
      }
    }

    // Disposing releases the graphics context once all bars and labels are drawn.
    g2d.dispose();

    return bi;
  }
}
