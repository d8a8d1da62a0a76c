/*
 * Draws move hints for Dameo actions over the inherited board drawing. A step is handed to
 * highlightMove, and a jump becomes one curved blue path from its start through each landing in
 * turn, with an orange disc on the final landing and a red X over every captured cell. Positions
 * go through posAfterFlip so the hints follow a flipped board.
 */
package game.cf.dameo;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DameoGameDrawer extends AbstractGameDrawer
{
  public DameoGameDrawer(Game game, int width, int height, EnumSet<DisplayFlag> flagSet)
  {
    super(game, width, height, flagSet);
  }

  @Override
  protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip)
  {
    final int from = ai.fromCell(dom);
    final int to = ai.toCell(dom);

    // Other action types, such as ForcedPass, draw nothing here.
    switch (ai.idx())
    {
      case DameoStep.IDX: highlightMove(g2d, ai.displayStyle(), from, to, isFlip); break;
      case DameoJump.IDX:
        DameoJump dj = (DameoJump) ai;
        int[] tos = dj.landings;
        // The start cell and then every landing, so each leg of a multi-capture jump shows.
        List<Point> pts = new ArrayList<>();
        XYZ fpt = posAfterFlip(from, isFlip);
        pts.add(new Point(fpt.x, fpt.y));
        for (int i = 0 ; i < tos.length ; ++i)
        {
          XYZ tpt = posAfterFlip(tos[i], isFlip);
          pts.add(new Point(tpt.x, tpt.y));
        }

        final int r = cellSize / 2;

        Shape p = Shapes.pointsToCurvedPathSquare(pts, r);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLUE.getColour(), p, 3, cellSize/12, Math.min(2,cellSize/50));

        // The disc is a third of a cell wide, centred on the cell where the piece ends.
        XYZ posn = posAfterFlip(tos[tos.length - 1], isFlip);
        int sz = cellSize/3;
        g2d.setColor(Color.ORANGE);
        g2d.fillOval(posn.x - sz/2, posn.y - sz/2, sz, sz);
        g2d.setColor(Color.BLACK);
        g2d.drawOval(posn.x - sz/2, posn.y - sz/2, sz, sz);

        // jumps : draw X on each cell (faded)
        final double alpha = 0.9;
        // One shadowed X image is built and drawn centred on each captured cell.
        BufferedImage cross = FontUtilities.createShadowedText("X", alpha, Color.RED, cellSize, cellSize);
        for (int cell : dj.captures)
        {
          XYZ posn1 = posAfterFlip(cell, isFlip);
          g2d.drawImage(cross, posn1.x - cross.getWidth()/2, posn1.y - cross.getHeight()/2, null);
        }
        break;
    }
  }
}
