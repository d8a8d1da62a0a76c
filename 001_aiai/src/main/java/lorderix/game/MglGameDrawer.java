package lorderix.game;

import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.util.EnumSet;

/**
 * Draws an MGL game: the board skins as background, then the drawables of the board and pieces.
 */
public class MglGameDrawer extends AbstractGameDrawer
{
    /**
     * All drawing is inherited; this class only ties the drawer to MGL games.
     */
    public MglGameDrawer(Game game, int width, int height, EnumSet<DisplayFlag> flags)
    {
        super(game, width, height, flags);
    }
}
