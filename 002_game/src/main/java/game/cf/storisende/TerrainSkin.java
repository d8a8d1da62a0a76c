/*
 * Builds the hexagonal terrain tiles. For each named image, it traces one hexagon sized to the
 * smaller cell dimension, scales the loaded picture into a transparent bitmap, clips the picture
 * to the hexagon and outlines it in black. Each result is stored in the shared image map under a
 * key built by key().
 */
package game.cf.storisende;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class TerrainSkin extends BasePieceSkin
{
	/**
	 * Index 0 is null and is never loaded, because the loop starts at 1; indices 1 to 3 become
	 * keys TerrainSkin#1 to #3.
	 */
	static final String[] IMAGES = new String[] { null, "tile2.jpg", "territory.jpg", "wall.jpg" };

	@Override
	public int createGraphics(Topology _topology, int _width, int _height, Map<String, ImageSet> _images,
		int _radius, EnumSet<DisplayFlag> _flags)
	{
		int w = Math.min(_width, _height);

		for (int i = 1; i < IMAGES.length; i++)
		{
			// construct hex:

			double h = w / 2, v = w / Math.sqrt(3);
			Point2D vN = new Point2D.Double(0, -v), vNE = new Point2D.Double(h, (-v / 2)), vSE = new Point2D.Double(h,
				v / 2), vS = new Point2D.Double(0, v), vSW = new Point2D.Double(-h, v / 2), vNW = new Point2D.Double(
				-h, (-v / 2));
			GeneralPath p = new GeneralPath();
			p.moveTo(h + vNW.getX(), v + vNW.getY());
			p.lineTo(h + vN.getX(), v + vN.getY());
			p.lineTo(h + vNE.getX(), v + vNE.getY());
			p.lineTo(h + vSE.getX(), v + vSE.getY());
			p.lineTo(h + vS.getX(), v + vS.getY());
			p.lineTo(h + vSW.getX(), v + vSW.getY());
			p.closePath();

			// draw intended image:

			try
			{
				URL url = ResourceUtilities.locateResource(getClass(), IMAGES[i]);
				BufferedImage imgBitmap = ImageIO.read(url);
				// The cast binds before the multiply, so w=60 gives h=30 and v≈34.64, and the
				// bitmap is 60 by 68.
				BufferedImage scaled = ImageProcessing.scaledImage(imgBitmap, (int) h * 2, (int) v * 2,
					ImageProcessing.Fit.TRUNCATE);
				BufferedImage img = new BufferedImage((int) h * 2, (int) v * 2, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = img.createGraphics();
				g2d.setClip(p);
				g2d.drawImage(scaled, 0, 0, null);
				g2d.setColor(Color.BLACK);
				g2d.draw(p);

				// The negative half-size offsets centre the bitmap on the piece's anchor point.
				final ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
				_images.put(key(i), imgSetC);
			}

			catch (IOException _ex)
			{
				// A missing or unreadable image only logs the error, so that key is left out of
				// the map while the other tiles still load.
				_ex.printStackTrace();
			}
		}

		return w;
	}

	public static String key(int _rOwn)
	{
		return TerrainSkin.class.getSimpleName() + "#" + _rOwn;
	}
}
