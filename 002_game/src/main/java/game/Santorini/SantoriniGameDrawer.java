/*
 * Sizes the Santorini cards to the panel and supplies the image a player drags from a cell. A drag
 * image is offered only when the game is not over and some legal action starts at that cell. The
 * drawer then searches the game's drawables on that cell for one whose image set sits on layer 16,
 * rotating it when the view is flipped.
 */
package game.Santorini;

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

public class SantoriniGameDrawer extends AbstractGameDrawer {
    final int cardW,cardH;
    public SantoriniGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        super(game, w, h, flags);
        // card size from the width, limited so that one card per agent fits in the height
        int cardW = w / 4 * 8 / 10;
        int cardH = (int)(cardW / SantoriniConstants.RATIO);
        if(cardH > 0.95 * h / game.numAgents()) {
            cardH = (int)(0.95 * h / game.numAgents());
            cardW = (int)(cardH * SantoriniConstants.RATIO);
        }
        this.cardW = cardW;
        this.cardH = cardH;
    }

    @Override
    public ImageSet getDraggableImage(Domain d, Controller c, int cell, int px, int py, boolean isFlip) {
        try {
            if (d.isTerminal())
                return null;
            // only allow drags on cells where the player can move from
            boolean isTrue = false;
            // A cell is draggable if any generated action has it as its from cell.
            for (ActionInstance ai : d.generateActions()) {
                if (ai.fromCell(d) == cell) {
                    isTrue = true;
                    break;
                }
            }

            if (!isTrue)
                return null;

            List<DrawableItem> items = ((Game) d).drawables(this);
            // find the card image on this cell
            String key;
            ImageSet is;
            for (int idx = 0; idx < items.size(); idx++) {
                DrawableItem item = items.get(idx);
                if (item.cellId != cell)
                    continue;
                key = item.key;
                is = imageSets.get(key);
                // The first item on the cell with a layer-16 image wins.
                if (is != null && is.getLayer() == 16) {
                    if (isFlip) {
                        return new ImageSet(is.getOffset().x, is.getOffset().y, 16, ImageProcessing.rotate180(is.getImage()));
                    } else {
                        return is;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
