/*
 * Paints a Christmas tree backdrop in layers: a black background, then a brown trunk and a green
 * tree, each a polygon whose corners are the screen positions of named cells, then a gold
 * ten-point star. Corner cells are found by description, numbered from zero upward until the
 * topology returns no cell. Their positions come from the inherited posns lookup, keyed by cell
 * id. Each shape is filled and then given a glowing outline, and each later fill paints over the
 * earlier ones.
 */
package game.st.xmaslights;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

import world.board.skin.NewBoardSkin;

/*********************************************************************************************************************
 * 
 * Draws a Christmas tree board: a trunk, the tree outline and a star on top.
 * 
 *********************************************************************************************************************
 */
public class XmasLightsBoard extends NewBoardSkin
  {
  /*********************************************************************************************************************
   * @see world.board.skin.NewBoardSkin#drawBoard(java.awt.Graphics2D, aiai.core.world.topology.Topology, int, int, java.awt.Color, java.awt.Color, java.lang.Object)
   *********************************************************************************************************************
   */
  @Override
  protected void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json)
    {
    // Logs the board size to standard output every time the board is drawn.
    System.out.println("*********************");
    System.out.println("*** DRAWING BOARD ***");
    System.out.println("*** "+width+","+height+" ***");
    System.out.println("*********************");
    

    g2dBoard.setColor(Color.BLACK);
    // Clears the whole image first, so areas outside the shapes stay black.
    g2dBoard.fillRect(0, 0, width, height);
    
    // Draw the trunk
    final Path2D path = new Path2D.Float();
    // stump0 must resolve to a cell, or reading cellId fails; its position starts the trunk
    // outline.
    Cell cell = t.descriptionToCell("stump0");
    XYZ pos = posns.get(cell.cellId);
    path.moveTo(pos.x, pos.y);
    System.out.println("*** Moving to "+pos.x+","+pos.y);
    int count = 0;
    // The pre-increment asks for stump1, stump2 and so on, and the first description with no cell
    // ends the outline; closePath then joins the last corner back to stump0.
    while ((cell = t.descriptionToCell("stump"+(++count))) != null)
      {
      pos = posns.get(cell.cellId);
      path.lineTo(pos.x, pos.y);
      System.out.println("*** Line to "+pos.x+","+pos.y);
      }
    path.closePath();
    g2dBoard.setColor(Colours.BROWN.getColour());
    g2dBoard.fill(path);
    ImageProcessing.drawWithGlowingOutline(g2dBoard, Colours.BROWN.getColour(), path, 1, 20, 2);
    
    // Draw the tree
    final Path2D path1 = new Path2D.Float();
    Cell cell1 = t.descriptionToCell("tree0");
    XYZ pos1 = posns.get(cell1.cellId);
    path1.moveTo(pos1.x, pos1.y);
    System.out.println("*** Moving to "+pos1.x+","+pos1.y);
    int count1 = 0;
    while ((cell1 = t.descriptionToCell("tree"+(++count1))) != null)
      {
      pos1 = posns.get(cell1.cellId);
      path1.lineTo(pos1.x, pos1.y);
      System.out.println("*** Line to "+pos1.x+","+pos1.y);
      }
    path1.closePath();
    g2dBoard.setColor(Colours.FOREST_GREEN.getColour());
    g2dBoard.fill(path1);
    // The body is forest green but the glow uses plain green.
    ImageProcessing.drawWithGlowingOutline(g2dBoard, Colours.GREEN.getColour(), path1, 1, 20, 2);
    
    // Draw the star
    final int starCell = t.descriptionToCell("star").cellId;
    final XYZ starPos = posns.get(starCell);
    
    // tree0 is looked up again because cell1 and pos1 were left on the last tree corner.
    cell1 = t.descriptionToCell("tree0");
    pos1 = posns.get(cell1.cellId);
    
    // Radius is half the vertical gap between tree0 and the star cell, truncated by integer
    // division; with tree0 at y 400 and the star at y 100, r is 150.
    final int r = (pos1.y-starPos.y) / 2;
    final Path2D star = new Path2D.Float();
    // Ten corners at 36-degree steps, even ones at radius r and odd ones at 2r, with x centred on
    // the star cell and y on tree0; for r 150, i=0 gives (star x, tree0 y+150) and i=1 about (star
    // x-176, tree0 y+243).
    for(int i=0; i<10; ++i)
      {
      final double angle = i*2*Math.PI / 10.0;
      final double x = r * Math.sin(angle);
      final double y = r * Math.cos(angle);
      if (i==0)
        star.moveTo(starPos.x-x, pos1.y+y);
      else if ((i&1)==0)
        star.lineTo(starPos.x-x, pos1.y+y);
      else
        star.lineTo(starPos.x-2.0*x, pos1.y+2.0*y);
      }
    star.closePath();
    
    g2dBoard.setColor(Colours.GOLD.getColour());
    g2dBoard.fill(star);
    ImageProcessing.drawWithGlowingOutline(g2dBoard, Colours.GOLD.getColour(), star, 1, 20, 2);

    }
  }
