/*
 * Draws the board as a network of lines on a dark background. Each playable cell is joined to its
 * neighbours with glowing lines, and a dot marks each playable cell. Cell positions come from the
 * inherited posns list, so positions must be created before drawing.
 */
package game.cf.emergo;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class EmergoConnectionsBoard extends EmergoOrthogonalisedBoard 
{
  @Override
  protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
  {
    g2d.setColor(Colours.GRAPHITE.getColour());
    g2d.fillRect(0, 0, width, height);
    int numCells = t.cellCount();
    
    for (int cell = 0; cell < numCells; cell++)
    {
      int coords[] = t.getCell(cell).gridPos;
      
      // Only cells whose two grid coordinates have the same parity are playable. The others are
      // skipped entirely.
      if ((coords[0] & 1) == (coords[1] & 1))
      {
        XYZ posn = posns.get(cell);
        int[] adj = t.adjacencies()[cell];
        
        // Only the first half of each adjacency row is walked. A negative entry means there is no
        // neighbour in that direction.
        for (int c = 0; c < adj.length / 2; c++)
        {
          if (adj[c] >= 0)
          {
            XYZ posn2 = posns.get(adj[c]);
            Line2D line = new Line2D.Double(posn.x, posn.y, posn2.x, posn2.y);
            ImageProcessing.drawWithGlowingOutline(g2d, Colours.GAINSBORO.getColour(), line, 1, 
                7, 2);
          }
        }
      }
    }
    
    // Dots are drawn in a second pass after every line, so no line passes over a dot. Each dot has
    // diameter spacing/4 and is centred on the cell position.
    for (int cell = 0; cell < numCells; cell++)
    {
      int coords[] = t.getCell(cell).gridPos;
      
      if ((coords[0] & 1) == (coords[1] & 1))
      {
        XYZ posn = posns.get(cell);
        g2d.setColor(Colours.GAINSBORO.getColour());
        g2d.fillOval(posn.x - (spacing/8), posn.y - (spacing/8), 
            spacing/4, spacing/4);
      }
    }
    
  }

}
