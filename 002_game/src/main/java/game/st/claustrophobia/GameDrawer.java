/*
 * Keeps the game and window size for drawing and exposes the smaller side, which LineSkin uses to
 * scale lines.
 */
package game.st.claustrophobia;

import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.util.EnumSet;

public class GameDrawer extends AbstractGameDrawer
{
	public GameDrawer(final Game game, final int w, final int h, final EnumSet<DisplayFlag> flags)
	{
		super(game, w, h, flags);
	}

	public int boardSize()
	{
		return Math.min(this.width, this.height);
	}

}
