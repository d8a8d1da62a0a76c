/*
 * Draws a raised wall tile as a hexagon seen slightly from above. It squashes the hexagon by 5%
 * vertically and adds two side faces under its lower edges, shifted down by 5% of the width. Fills
 * go back to front, then white outlines, and the image is stored once under WallSkin#3.
 */
package game.cf.storisende;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class WallSkin extends BasePieceSkin
{
	@Override
	public int createGraphics(Topology _topology, int _width, int _height, Map<String, ImageSet> _images,
		int _radius, EnumSet<DisplayFlag> _flags)
	{
		int w = Math.min(_width, _height);

		// 3 matches the wall.jpg slot in TerrainSkin, but the class-name prefix keeps the two keys
		// distinct.
		int i = 3;

		// construct hex:

		double h = w / 2, v = 0.95 * w / Math.sqrt(3), y1 = v, y2 = y1 + 0.05 * w / 1;
		Point2D vN = new Point2D.Double(0, -v), vNE = new Point2D.Double(h, (-v / 2)), vSE = new Point2D.Double(h,
			v / 2), vS = new Point2D.Double(0, v), vSW = new Point2D.Double(-h, v / 2), vNW = new Point2D.Double(-h,
			(-v / 2));
		GeneralPath p = new GeneralPath();
		p.moveTo(h + vNW.getX(), y1 + vNW.getY());
		p.lineTo(h + vN.getX(), y1 + vN.getY());
		p.lineTo(h + vNE.getX(), y1 + vNE.getY());
		p.lineTo(h + vSE.getX(), y1 + vSE.getY());
		p.lineTo(h + vS.getX(), y1 + vS.getY());
		p.lineTo(h + vSW.getX(), y1 + vSW.getY());
		p.closePath();

		// p2 joins the south-west edge to its shifted copy, and p3 below does the same for the
		// south-east edge.
		GeneralPath p2 = new GeneralPath();
		p2.moveTo(h + vS.getX(), y1 + vS.getY());
		p2.lineTo(h + vS.getX(), y2 + vS.getY());
		p2.lineTo(h + vSW.getX(), y2 + vSW.getY());
		p2.lineTo(h + vSW.getX(), y1 + vSW.getY());
		p2.closePath();

		GeneralPath p3 = new GeneralPath();
		p3.moveTo(h + vS.getX(), y1 + vS.getY());
		p3.lineTo(h + vS.getX(), y2 + vS.getY());
		p3.lineTo(h + vSE.getX(), y2 + vSE.getY());
		p3.lineTo(h + vSE.getX(), y1 + vSE.getY());
		p3.closePath();

		// draw intended image:

		BufferedImage img = new BufferedImage(w, (int) (2 * w / Math.sqrt(3)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		g2d.setColor(Colours.GRAPHITE.getColour());
		// Faces are filled before the top, so the silver top covers the faces' upper seam.
		g2d.fill(p3);
		g2d.setColor(Colours.BLACK.getColour());
		g2d.fill(p2);
		g2d.setColor(Colours.SILVER.getColour());
		g2d.fill(p);
		g2d.setColor(Colours.WHITE.getColour());
		g2d.draw(p);
		g2d.draw(p2);
		g2d.draw(p3);

		final ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
		_images.put(key(i), imgSetC);

		return w;
	}

	public static String key(int _rOwn)
	{
		return WallSkin.class.getSimpleName() + "#" + _rOwn;
	}
}
