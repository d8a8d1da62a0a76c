/*
 * Supplies the image a user drags from a board cell. When the domain is not terminal and a
 * generated action starts at that cell, it finds the game's drawable for that cell and returns its
 * cached image set, rotated 180 degrees for a flipped view. In every other case, including any
 * exception, it returns null.
 */
package game;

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
import java.util.List;

public class BottomFirstGameDrawer extends AbstractGameDrawer {


    public BottomFirstGameDrawer(Game game, int width, int height, EnumSet<DisplayFlag> flags) {
        super(game, width, height,flags);
    }


    /**
     * Get an image that can be dragged.
     *
     * @param dom
     * @param controller
     * @param cell
     * @return
     */
    @Override
    public ImageSet getDraggableImage(Domain dom, Controller controller, int cell,int clickX,int clickY,boolean isFlip) {
        try {
            if (dom.isTerminal())
                return null;
            List<? extends  ActionInstance> allMoves = dom.generateActions();
            // Only the first action whose from-cell matches decides the result; later matching
            // actions are never examined.
            for (ActionInstance ai : allMoves) {
                int from = ai.fromCell(dom);
                if (from==cell) {
                    List<DrawableItem> items = ((Game) dom).drawables(this);
                    for (int index = 0; index < items.size(); index++) {
                        DrawableItem d = items.get(index);
                        if (d.cellId==cell) {
                            // this prevents us  from computing all the image data all the time
                            ImageSet imageSet = imageSets.get(d.key);
                            if (isFlip)
                            {
                                // A flipped view gets a new image set with the same offset and a
                                // rotated image, so the cached entry stays unrotated.
                                return new ImageSet(imageSet.getOffset().x,imageSet.getOffset().y,16, ImageProcessing.rotate180(imageSet.getImage()));
                            }
                            return imageSet;
                        }
                    }
                    // A move starts here but nothing is drawn on the cell, so there is nothing to
                    // drag.
                    return null;
                }
            }
        }
        catch(Exception e)
        {
            // Failures are printed and fall through to the null return below.
            e.printStackTrace();
        }

        return null;

    }

}
