/*
 * Decides which image, if any, the user may drag from a cell. getDraggableImage returns null once
 * the game is over, then looks for the first legal action that starts from the cell, and only then
 * scans the game's drawables for an item on that cell whose image set sits on layer 16. That image
 * is rotated 180 degrees when the board is flipped. Any exception from generating actions or
 * drawables is printed and gives null.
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
import java.util.Iterator;
import java.util.List;

/**
 * Game drawer that only lets a piece be dragged from a cell that some legal action starts from,
 * and only if its image is on layer 16.
 */
public class PieceLayerGameDrawer extends AbstractGameDrawer
{
	public PieceLayerGameDrawer(final Game game, final int w, final int h,
								final EnumSet<DisplayFlag> flags)
	{
		super(game,w,h,flags);
	}
	
	@Override
	public ImageSet getDraggableImage(final Domain domain, final Controller controller, final int cell, final int clickX, final int clickY,
			final boolean isFlip) 
	{
		try
		{
			if (domain.isTerminal()) return null;
			// Only the first action found from this cell matters; the actions that follow it are
			// never checked.
			for (final ActionInstance ai : domain.generateActions())
				if (ai.fromCell(domain) == cell)
				{
					final List<DrawableItem> items = ((Game)domain).drawables(this);
					for (int index = 0; index < items.size(); index++)
					{
						final DrawableItem d = items.get(index);
						if (d.cellId == cell)
						{
							final String key = d.key;
							final ImageSet imageSet = imageSets.get(key);
							// Items with no image set, or on another layer, are skipped and the
							// scan goes on.
							if (imageSet != null)
								if (imageSet.getLayer() == 16)
									if (isFlip)
										return new ImageSet(imageSet.getOffset().x, imageSet.getOffset().y,
												16, ImageProcessing.rotate180(imageSet.getImage()));
									else
										return imageSet;
						}
					}
					
					// No drawable on the cell had a layer-16 image, so nothing can be dragged.
					return null;
				}
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
