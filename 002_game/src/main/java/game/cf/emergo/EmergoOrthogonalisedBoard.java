/*
 * A board skin that lays the Emergo board out as diamonds on a rectangle grid. It reserves two
 * extra columns on the left for off-board pieces. The spacing and offsets are computed once by
 * prepare; createPositions then builds cell centres plus two off-board positions, and the drawing
 * methods use those positions.
 */
package game.cf.emergo;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.RectangleBoard;

public class EmergoOrthogonalisedBoard extends RectangleBoard
{

  @Override
  public int cellSize(Topology topology, int width, int height)
  {
    // The two extra columns leave room for the off-board reserve to the left of the board.
    int rs = topology.dimensions()[1];
    int cs = topology.dimensions()[0] + 2;
    final int margX = marginX(topology, width, height);
    final int margY = marginY(topology, width, height);

    // The spacing is rounded down to an even number, then 1 is added, so it is always odd. With a
    // width of 800, no margin and 10 columns: 800/10.5 = 76.19, which becomes 76, then 38, then
    // 76, then 77.
    int spacingX = ((int) ((width - margX) / (cs + 0.5)) / 2) * 2 + 1;
    int spacingY = ((int) ((height - margY) / (rs + 0.5)) / 2) * 2 + 1;
    return Math.min(spacingX, spacingY);
  }

  @Override
  protected void prepare(Topology t, int width, int height)
  {
    // This sets the fields that createPositions and every draw method read. It has to run before
    // any of them.
    spacing = cellSize(t, width, height);
    sW = spacing * cols + spacing / 2;
    sH = spacing * rows + spacing / 2;
    // Adding 2*spacing before halving shifts the board right by one spacing, making space for the
    // reserve positions.
    offsetX = (2*spacing + (width - sW)) >> 1;
    offsetY = (height - sH) >> 1;
    marginX = spacing / 4;
    marginY = spacing / 4;
  }

  @Override
  public List<XYZ> createPositions(Topology t, int width, int height)
  {
    prepare(t, width, height);
    List<XYZ> positions = super.createPositions(t, width, height);
    
    // add 2 positions for the off-board pieces
    positions.add(new XYZ(offsetX + marginX - 2*spacing, spacing));
    positions.add(new XYZ(offsetX + marginX - 2*spacing, height - spacing));
    
    return positions;
  }

  @Override
  protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
  {
    g2d.setColor(Colours.GRAPHITE.getColour());
    g2d.fillRect(0, 0, width, height);
    int numCells = t.cellCount();
    
    for (int cell = 0; cell < numCells; cell++)
    {
      int coords[] = t.getCell(cell).gridPos;
      
      // Only cells whose two grid coordinates have the same parity are playable. Each one is drawn
      // as a diamond reaching spacing pixels from its centre.
      if ((coords[0] & 1) == (coords[1] & 1))
      {
        XYZ posn = posns.get(cell);
        GeneralPath p = new GeneralPath();
        p.moveTo(posn.x - spacing, posn.y);
        p.lineTo(posn.x, posn.y + spacing);
        p.lineTo(posn.x + spacing, posn.y);
        p.lineTo(posn.x, posn.y - spacing);
        p.closePath();
        
        // Fill colour alternates by row parity, with silver on even rows.
        g2d.setColor((coords[1] & 1) == 0 ? 
            Colours.SILVER.getColour() : Colours.GAINSBORO.getColour());
        g2d.fill(p);
        g2d.setColor(Colours.BLACK.getColour());
        
        g2d.draw(p);
      }
    }

  }

  /**
   * Left empty so the parent class draws no grid over the diamonds.
   */
  @Override
  protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
  {

  }

  @Override
  protected void drawInnerLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, 
      Color hi)
  {
    g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    
    int numCells = t.cellCount();

    for (int cell = 0; cell < numCells; cell++)
    {
      int coords[] = t.getCell(cell).gridPos;
      
      if ((coords[0] & 1) == (coords[1] & 1))
      {
        XYZ posn = posns.get(cell);
        // Each playable cell is labelled with its topology description, centred on its position.
        String label = t.cellToDescription(cell);
        
        BufferedImage front = 
            FontUtilities.createShadowedText(label, 0.6, hi, cellSize, cellSize);
        g2dBoard.drawImage(front, posn.x - (front.getWidth() / 2), 
            posn.y - (front.getHeight() / 2), null);
      }
    }
  }

  
}
