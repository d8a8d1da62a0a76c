/*
 * Draws the game through GameDrawer but always passes flip as false, both for the board and for
 * dragged pieces.
 */
package game.NaviaDratp2;

import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;

import game.GameDrawer;

import java.awt.Graphics2D;
import java.util.EnumSet;

public class NaviaDratpDrawer extends GameDrawer
{

    public NaviaDratpDrawer (Game game, int width, int height,  EnumSet<DisplayFlag> flags)
    {
        super (game, width, height,  flags);
    }

    @Override
    public void render (Graphics2D g2d, Domain domain, EnumSet<DisplayFlag> flags, boolean flip)
    {
        // Ignoring flip here, as in getDraggableImage, keeps the board and dragged images in the
        // same orientation.
        super.render(g2d,domain,flags,false);
    }
    @Override
    public ImageSet getDraggableImage(Domain domain, Controller controller, int draggingIndex, int x, int y, boolean flip)
    {
        return super.getDraggableImage(domain, controller, draggingIndex, x, y, false);
    }

}
