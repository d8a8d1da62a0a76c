/*
 * Sizes god cards for drawing the game and supplies the image a player drags from a cell. The
 * constructor fits the cards to the panel width and the player count. getDraggableImage returns
 * nothing once the game is over. Otherwise it finds the first available action starting at the
 * cell and returns that cell's layer-16 drawable image, rotated 180 degrees when the view is
 * flipped.
 */
package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class JotunheimGameDrawer extends AbstractGameDrawer
{

    final int cardW, cardH;
    public JotunheimGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags)
    {
        super(game, w, h, flags);

        // God cards take 80% of a quarter of the width and must fit vertically into the allotted space
        int prefCardW = (w/4)*8/10, prefCardH = (int)(prefCardW/JotunheimConstants.RATIO);
        if (prefCardH > h * 0.95 / game.numAgents())
        {
            prefCardH = (int)(h * 0.95 / game.numAgents());
            prefCardW = (int)(prefCardH*JotunheimConstants.RATIO);
        }
        this.cardW = prefCardW;
        this.cardH = prefCardH;
    }

    @Override
    public ImageSet getDraggableImage(Domain logic, Controller arbitrator, int cellId, int x, int y, boolean isFlipped) 
    {
        try
        {
            if (logic.isTerminal())
                return null;
    
            // Check to see we have a pending and eligible action
            for (final ActionInstance ai : logic.generateActions())
            {
                // Only the first action from this cell is examined: the break below ends the
                // search even when no image matched.
                if (ai.fromCell(logic) == cellId)
                {
                    List<DrawableItem> displayItems = ((Game)logic).drawables(this);
                    for (int itemIdx=0;itemIdx<displayItems.size();++itemIdx)
                    {
                        DrawableItem di = displayItems.get(itemIdx);
                        if (di.cellId == cellId)
                        {
                            String fileId = di.key;
                            ImageSet is = imageSets.get(fileId);
                            
                            // Only layer-16 images count as draggable; other drawables on the same
                            // cell are skipped.
                            if (is != null && is.getLayer() == 16)
                            {
                                if (isFlipped)
                                {
                                    return new ImageSet(is.getOffset().x,is.getOffset().y,16, ImageProcessing.rotate180(is.getImage()));
                                }
                                else
                                {
                                    return is;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Errors from action generation or drawing are printed and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

}
