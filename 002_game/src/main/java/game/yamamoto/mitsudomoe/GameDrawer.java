/*
 * Supplies the image shown under the pointer when a piece is dragged. It finds the first legal
 * action that starts at the dragged cell and renders the ring and ball images into the inherited
 * imageSets. It then picks an image key from the action's class and returns a trimmed copy centred
 * on the pointer.
 */
package game.yamamoto.mitsudomoe;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.image.BufferedImage;
import java.util.EnumSet;

public class GameDrawer extends AbstractGameDrawer {
	public GameDrawer(final Game game, final int cellSize, final int lineWidth, final EnumSet<DisplayFlag> flags) {
		super(game, cellSize, lineWidth, flags);
	}

	@Override
	public ImageSet getDraggableImage(final Domain state, final Controller controller, final int cell,
			final int offsetX, final int offsetY, final boolean isRevolveTurn) {
		try {
			if (state.isTerminal()) {
				return null;
			}
			// Only the first action from this cell is used, because the loop returns as soon as it
			// finds one.
			for (final ActionInstance ai : state.generateActions()) {
				final int from = ai.fromCell(state);
				if (from != cell) {
					continue;
				}

				StackPiece.renderBallsOnly(this);
				StackPiece.render(this, 0, 1, false);
				StackPiece.render(this, 1, 1, false);
				String key = null;
				final int who = ((Game) state).getOwner();
				if (ai instanceof MoveRing) {
					// Ring stacks store each owner as the player number minus one, so a single
					// ring of this player has stack value who - 1 and height 1.
					key = StackPiece.key(who - 1, 1, false);
				} else if (ai instanceof MoveBall || ai instanceof Jump) {
					key = StackPiece.ballKey(who);
				} else if (ai instanceof DisplaceBall) {
					// who ^ 3 swaps players 1 and 2, so the displaced ball is drawn in the other
					// player's colour.
					key = StackPiece.ballKey(who ^ 3);
				}

				if (key != null && imageSets.containsKey(key)) {
					final ImageSet im = imageSets.get(key);
					BufferedImage bi = isRevolveTurn ? ImageProcessing.rotate180(im.getImage()) : im.getImage();
					bi = ImageProcessing.trim(bi);
					// An offset of half the width and half the height centres the image on the
					// pointer.
					return new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi);
				}

				return null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
