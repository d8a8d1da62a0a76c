/*
 * Supplies the image that is dragged when a Tak piece or another drawable is picked up, and
 * reports whether a new size or flag set needs a rebuild. For board cells it builds stack images
 * on demand and caches them by key. For any other index it reuses the image of the drawable at
 * that position.
 */
package game.Tak;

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

public class TakGameDrawer extends AbstractGameDrawer {

    public TakGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        super(game, w, h, flags);
    }

    @Override
    public ImageSet getDraggableImage(Domain domain, Controller controller, int cell, int clickX, int clickY, boolean isFlip) {
        try {
            TakGame game = (TakGame) domain;
            if (domain.isTerminal())
                return null;
            String key;
            // Indices below the cell count are board cells; higher ones are looked up among the
            // game's drawables.
            if (cell < game.topology().cellCount()) { // pieces
                // A stack can be dragged only if it is non-empty, belongs to the mover and has a
                // legal stack move of the clicked height.
                if (game.heights[cell] <= 0 || !game.isFriend(cell))
                    return null;
                int stackHeight = ((TakController) controller).stackHeightFromClick(game, cell, clickX, clickY);
                if (!hasMoveAction(game, cell, stackHeight)) // no moves - not draggable
                    return null;
                key = TakPiece.key(game.isCapstone(cell), game.isWall(cell), false, stackHeight, game.stacks[cell]);
                // Each key's image is created once and then reused from imageSets.
                if (!containsKey(key))
                    add(key, TakPiece.makeImage(this.cellSize(),
                            game.isCapstone(cell), game.isWall(cell), false, stackHeight, game.stacks[cell]));
                ImageSet is = this.imageSets.get(key);
                // A flipped view gets a copy rotated 180 degrees with the same offset, and the
                // cached image is left unchanged.
                if (isFlip)
                    return new ImageSet(is.getOffset().x, is.getOffset().y, 16, ImageProcessing.rotate180(is.getImage()));
                return is;
            }

            List<DrawableItem> items = ((Game) domain).drawables(this);
            for (int index = 0; index < items.size(); index++) {
                DrawableItem d = items.get(index);
                if (d.cellId == cell) {
                    ImageSet is = this.imageSets.get(d.key);
                    if (isFlip)
                        return new ImageSet(is.getOffset().x, is.getOffset().y, 16, ImageProcessing.rotate180(is.getImage()));
                    return is;
                }
            }
        } catch (Exception e) {
            // Any exception is printed and treated as not draggable.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Regenerates all legal actions on each call and looks for a stack move from the cell that
     * moves exactly stackHt pieces.
     */
    private static boolean hasMoveAction(TakGame game, int cell, int stackHt) {
        for (ActionInstance ai : game.generateActions()) {
            if (ai instanceof TakMove && ai.fromCell(game) == cell && ((TakMove) ai).count == stackHt)
                return true;
        }
        return false;
    }

    /**
     * Returns true if the size changed or the flag sets differ; the same set instance or two nulls
     * count as unchanged, and other sets are compared by containment both ways.
     */
    public boolean hasChanged(int newWidth, int newHeight, EnumSet<DisplayFlag> newFlags) {
        if (newWidth != width)
            return true;
        if (newHeight != height)
            return true;
        if (displayFlags == newFlags)
            return false;
        if (displayFlags == null || newFlags == null) // one of them null
            return true;
        if (displayFlags.containsAll(newFlags) && newFlags.containsAll(displayFlags))
            return false;
        return true;
    }

}
