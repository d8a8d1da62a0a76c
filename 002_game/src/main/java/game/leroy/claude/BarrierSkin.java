/*
 * Draws black barrier bars for the edges of a cell and stores each image in the shared map under a
 * key made by key from a direction number, so drawing code can fetch it by direction. Only
 * directions 0 and 1 draw a bar and register an image.
 */
package game.leroy.claude;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class BarrierSkin extends BasePieceSkin {



	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> options) 
	{
		final int spacing = Math.min(width, height);
		for (int d = 0; d <= 3; d++) 
		{
			final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			g2d.setColor(Colours.BLACK.getColour());
			switch (d) {
			// Direction 0 is a band one tenth of the height along the top edge, with the anchor
			// raised by a twentieth of the height; for a 100 by 100 cell the band is 10 pixels
			// tall and the anchor y is -50 - 5 = -55.
			case 0: g2d.fillRect(0, 0, width, height / 10); imageSets.put(key(d), new ImageSet(-img.getWidth() / 2, - img.getHeight() / 2 - img.getHeight() / 20, 16, img)); break;
			// Direction 1 is a band one tenth of the width along the right edge, with the anchor
			// shifted right by a twentieth of the width; width 100 gives anchor x -50 + 5 = -45.
			case 1: g2d.fillRect(width * 9 / 10, 0, width / 10, height); imageSets.put(key(d), new ImageSet(-img.getWidth() / 2 + img.getWidth() / 20, - img.getHeight() / 2, 16, img)); break;
			case 2: break;
			case 3: break;
			}
		}
		// The cell spacing returned to the caller is the smaller of width and height.
		return spacing;
	}

	
    
    public static String key(final int dirn) {
        return BarrierSkin.class.getSimpleName() + "#" + dirn;
    }
}
