/*
 * Loads a cloud picture once for each skin class and scales it to the requested width and height.
 * It stores that image and a shrimpified copy in the shared imageSets map, under the class's
 * simple name and that name plus "x". Later calls find the key and skip loading.
 */
package game.st.crosshairs;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public final class CloudSkin extends BasePieceSkin
{
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
			int numPlayers, EnumSet<DisplayFlag> flags)
	{
		String key = this.getClass().getSimpleName();
		// Because of this cache check, the size passed on the first call fixes the stored images,
		// and later sizes are ignored.
		if (!imageSets.containsKey(key))
		{
			URL url = ResourceUtilities.locateResource(this.getClass(),"graphics/cloud2.png");
			try
			{
				BufferedImage imgBitmap = ImageIO.read(url);
				ImageProcessing.makeTransparent(imgBitmap);
				BufferedImage img = ImageProcessing.scaledImage(imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
				// Offsets of minus half the size put the image's centre on the piece position: a
				// 64 by 64 image is drawn from (-32, -32).
				imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, img));
				imageSets.put(key+"x", new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(img, 50)));
			}
			catch (IOException e)
			{
				// When the read fails nothing is cached, so the next call tries again; the width
				// is still returned.
				e.printStackTrace();
			}
		}
		return width;
	}

}
