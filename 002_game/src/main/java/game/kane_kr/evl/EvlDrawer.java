/*
 * Draws the highlight for a single action over the board. An add marks its target cell through
 * highlightAdd, while a sow is traced as a rounded, glowing blue path through its cells with an
 * orange dot on the last one; other actions draw nothing.
 */
package game.kane_kr.evl;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EvlDrawer extends AbstractGameDrawer
{
    public EvlDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags)
    {
        super(game, w, h, flags);
    }


    protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance action, boolean isFlip)
    {
        // isFlip goes to every position lookup so the highlight matches the flipped or unflipped
        // view.
        int   from = action.fromCell(dom);
        int   to = action.toCell(dom);
        
        switch (action.idx()) 
        {
            case Add.IDX:
                // Add
                highlightAdd(g2d, to, isFlip);
                break;
                
            case Translate.IDX:
            {
                // Multistep
                Sow  jump = (Sow) action;
                // Every Translate reaching here is treated as a Sow; the point list begins at the
                // from cell and then takes path entries from index 1, as path[0] is the start cell
                // the Sow was built with.
                int[]  tos = jump.path;
                List<Point>  pts = new ArrayList<>();     
                XYZ fpt = posAfterFlip(from, isFlip);
                pts.add(new Point(fpt.x, fpt.y));                
                for (int i=1; i<tos.length; i++)
                {
                    XYZ tpt = posAfterFlip(tos[i], isFlip);
                    pts.add(new Point(tpt.x, tpt.y));
                }

                // Corners are rounded with half a cell's size; with cellSize 48 the glow arguments
                // are 3, 4 and min(2, 0) = 0, and the end marker is 16 pixels across.
                int   r = cellSize / 2;
                Shape  p =  Shapes.pointsToCurvedPathSquare(pts, r);
                ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), p, 
                                                                        3, (cellSize/12), Math.min(2, cellSize/50));
                XYZ  posn = posAfterFlip(tos[tos.length-1], isFlip);
                int    sz = cellSize/3;
                g2d.setColor(Color.ORANGE);
                g2d.fillOval(posn.x-sz/2, posn.y-sz/2, sz, sz);
                g2d.setColor(Color.BLACK);
                g2d.drawOval(posn.x-sz/2, posn.y-sz/2, sz, sz);
            }
            break;
         
            default:
                break;
        }
    }
}

// End of file.
