/*
 * Draws this game's draggable pieces and move hints on top of the shared game drawer.
 * getDraggableImage returns an image for a cell only when some legal action starts there.
 * renderOneAction picks a hint by the action's idx: a glowing curved path with an end dot for a
 * move, and an add highlight at the target for a drop or a punch. All positions come from
 * posAfterFlip, so hints follow a flipped view.
 */
package game.leroy.claude;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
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
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class GygesGameDrawer extends AbstractGameDrawer
    {
    /**
     * Instantiate the game drawer
     * @param game the reference domain instance
     * @param flags any display flags wishing to be applied
     */
    public GygesGameDrawer(final Game game, final int width, final int height, final EnumSet<DisplayFlag> flags)
        {
        super(game, width, height, flags);
        }

    @Override
    public ImageSet getDraggableImage(final Domain domain, final Controller controller, final int cell, final int clickX, final int clickY, final boolean isFlip)
        {
        try
            {
            // A finished game offers nothing to drag. The legal actions are regenerated on every
            // call.
            if (domain.isTerminal()) { return null; }
            for (final ActionInstance ai : domain.generateActions())
                {
                final int from = ai.fromCell(domain);
                // Only the first action leaving this cell is examined. The break below ends the
                // search whether or not a drawable was found.
                if (from==cell)
                    {
                    final List<DrawableItem> items = ((Game)domain).drawables(this);
                    // work from the top down so that we get the frontmost piece first when picking
                    for (int index=items.size()-1; index>=0; index--)
                        {
                        final DrawableItem d = items.get(index);
                        if (d.cellId==cell)
                            {
                            final ImageSet is = imageSets.get(d.key);
                            // A flipped view rotates the image by 180 degrees and keeps the
                            // original offset.
                            if (isFlip)
                                { return new ImageSet(is.getOffset().x,is.getOffset().y,16,ImageProcessing.rotate180(is.getImage())); }
                            return is;
                            }
                        }
                    break;
                    }
                }
            }
        catch (final Exception e)
            {
            // Any failure while generating actions or looking up images is printed and falls
            // through to null, so no drag starts.
            e.printStackTrace();
            }
        return null;
        }

    @Override
    protected void renderOneAction(final Graphics2D g2d, final Domain dom, final ActionInstance ai, final boolean isFlip)
        {
        final int from = ai.fromCell(dom);
        final int to = ai.toCell(dom);
        switch (ai.idx())
            {
            case GygesMove.IDX:
                {
                final GygesMove jump = (GygesMove)ai;
                // The path array holds raw entries whose ends may be negative markers. For that
                // reason the endpoints use from and to as the action resolves them, and only the
                // inner entries are read directly.
                final int[] tos = jump.cells;
                final List<Point> pts = new ArrayList<>();
                final XYZ fpt = posAfterFlip(from,isFlip);
                pts.add(new Point(fpt.x, fpt.y));
                for (int i=1;i<tos.length-1;i++)
                    {
                    final XYZ tpt = posAfterFlip(tos[i],isFlip);
                    pts.add(new Point(tpt.x, tpt.y));
                    }
                final XYZ tpt = posAfterFlip(to,isFlip);
                pts.add(new Point(tpt.x, tpt.y));
                // With cellSize 77 the curve radius is 38, the glow gets 77/12=6 and min(2,1)=1,
                // and the end dot is 25 pixels wide.
                final int r = cellSize/2;
                final Shape p = Shapes.pointsToCurvedPathSquare(pts,r);
                ImageProcessing.drawWithGlowingOutline(g2d,Colours.BLUE.getColour(),p,3,cellSize/12,Math.min(2,cellSize/50));

                final XYZ posn = posAfterFlip(to,isFlip);
                final int sz = cellSize/3;
                g2d.setColor(Color.BLUE);
                g2d.fillOval(posn.x-sz/2,posn.y-sz/2,sz,sz);
                g2d.setColor(Color.BLACK);
                g2d.drawOval(posn.x-sz/2,posn.y-sz/2,sz,sz);
                break;
                }
            case GygesDrop.IDX:
                {
                highlightAdd(g2d,to,isFlip);
                break;
                }
            case GygesPunch.IDX:
                {
                highlightAdd(g2d,to,isFlip);
                break;
                }
            default:
            }
        }
    }
