/*
 * Supplies the image shown while a piece is dragged. It finds the first legal action that starts
 * at the given cell, then the first drawable occupying that cell. It returns that drawable's image
 * set, rotated half a turn when a flipped view is requested.
 */
package game.cooperj.homeworlds;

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

public class HomeworldsGameDrawer extends AbstractGameDrawer {

    public HomeworldsGameDrawer
            (final Game game,
             final int width,
             final int height,
             final EnumSet<DisplayFlag> flags) {
        super(game, width, height, flags);
    }

    @Override
    public ImageSet getDraggableImage
            (final Domain g, final Controller controller, final int cell, final int cashOutX, final int cashOutY, final boolean flip) {
        try {
            // No drag image is offered once the game has ended.
            if (g.isTerminal()) {
                return null;
            }
            for (final ActionInstance action : g.generateActions()) {
                if (action.fromCell(g) == cell) {
                    final List<DrawableItem> items = ((Game)g).drawables(this);
                    for (int A = 0; A < items.size(); ++A) {
                        final DrawableItem dr = items.get(A);
                        if (dr.cellId == cell) {
                            final ImageSet iSet = imageSets.get(dr.key);
                            if (flip) {
                                // The rotated copy keeps the original offsets.
                                return new ImageSet
                                        (iSet.getOffset().x,
                                         iSet.getOffset().y,
                                         16,
                                         ImageProcessing.rotate180(iSet.getImage()));
                            }
                            return iSet;
                        }
                    }
                    // Only the first action from this cell is considered; if no drawable occupies
                    // the cell, the search stops here and null is returned.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and yields null, so no drag image is shown.
            e.printStackTrace();
        }
        return null;
    }

}
