/*
 * Supplies Emergo-specific drawing for the generic game drawer. It picks the piece image a user
 * can drag from a cell, and it highlights candidate actions. Highlights are chosen by each
 * action's idx: placements, single steps, or multi-landing jumps drawn as a curved path with
 * captured cells crossed out.
 */
package game.cf.emergo;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EmergoGameDrawer extends AbstractGameDrawer
{
  public EmergoGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags)
  {
    super(game, w, h, flags);
  }

  /**
   * Returns an image only if the game is not over and some legal action starts at this cell. The
   * image is the drawable found at that cell.
   */
  @Override
  public ImageSet getDraggableImage(Domain domain, Controller controller, int cell,
      int clickX, int clickY, boolean isFlip)
  {
    try
    {
      if (domain.isTerminal())
        return null;
      // The first action whose source matches the cell decides the result. Any later actions are
      // not looked at.
      for (ActionInstance ai : domain.generateActions())
        if (ai.fromCell(domain) == cell)
        {
          List<DrawableItem> items = ((Game)domain).drawables(this); 
          
          for (int i = 0; i < items.size(); i++)
          {
            DrawableItem d = items.get(i);
            if (d.cellId == cell)
            {
              ImageSet is = imageSets.get(d.key);
              // When the view is flipped, the image is rotated 180 degrees and wrapped with the
              // same offset.
              if (isFlip)
                return new ImageSet(is.getOffset().x, is.getOffset().y, 16, 
                    ImageProcessing.rotate180(is.getImage()));
              return is;
            }
          }
          // A legal source cell with no drawable on it gives no image.
          return null;
        }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip)
  {
    int from = ai.fromCell(dom);
    int to = ai.toCell(dom);
    Emergo emergo = (Emergo)dom;
    
    switch (ai.idx())
    {
      case EmergoAdd.IDX :
        highlightAdd(g2d, to, isFlip); 
        break;
        
      case EmergoStep.IDX :
        highlightMove(g2d, ai.displayStyle(), from, to, isFlip); 
        break;
        
      // The jump path starts at the source and passes through each landing in order. Landings are
      // internal cells, so each is converted to a topology cell before flipping.
      case EmergoJump.IDX :
      {
        EmergoJump jump = (EmergoJump)ai;
        int tos[] = jump.landings;
        List<Point> pts = new ArrayList<Point>();
        XYZ fpt = posAfterFlip(from, isFlip);
        pts.add(new Point(fpt.x, fpt.y));
        
        for (int i = 0; i < tos.length; i++)
        {
          int t = emergo.cellToTopologyCell(tos[i]);
          XYZ tpt = posAfterFlip(t, isFlip);
          pts.add(new Point(tpt.x, tpt.y));
        }
        
        // The path corners are rounded with radius half a cell. With cellSize 60 the radius is 30,
        // the glow width is 5, and the last argument is min(2, 1) = 1.
        int r = cellSize / 2;
        Shape p = Shapes.pointsToCurvedPathSquare(pts, r);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), p, 3, 
            cellSize/12, Math.min(2, cellSize / 50));
        // The final landing gets an orange dot outlined in black, one third of a cell wide. For
        // cellSize 60 the dot is 20 pixels wide.
        XYZ posn = posAfterFlip(emergo.cellToTopologyCell(tos[tos.length - 1]), isFlip);
        int sz = cellSize / 3;
        g2d.setColor(Color.ORANGE);
        g2d.fillOval(posn.x - (sz/2), posn.y - (sz/2), sz, sz);
        g2d.setColor(Color.BLACK);
        g2d.drawOval(posn.x - (sz/2), posn.y - (sz/2), sz, sz);
        // The same red X image is reused and centred on every captured cell.
        BufferedImage x = FontUtilities.createShadowedText("X", 0.9, Color.RED, cellSize, cellSize);
        
        for (int cell : jump.captures)
        {
          int c = emergo.cellToTopologyCell(cell);
          XYZ posn1 = posAfterFlip(c, isFlip);
          g2d.drawImage(x, posn1.x - (x.getWidth()/2), posn1.y - (x.getHeight()/2), null);
        }
        break;
      }
    }
  }
  

}
