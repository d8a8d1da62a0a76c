package game;

import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.util.EnumSet;

/**
 * Default drawer for games, using the standard game drawing behaviour.
 */
public class GameDrawer extends AbstractGameDrawer {

	/**
	 * Adds nothing to AbstractGameDrawer. It is the drawer returned by BaseGame.getDrawer.
	 */
	public GameDrawer(Game game, int width, int height, EnumSet<DisplayFlag> flags) {
		super(game, width, height,flags);
	}
	

}
