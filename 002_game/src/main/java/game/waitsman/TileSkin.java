/*
 * Renders plain coloured tiles without text, in the same three outlines and three colours as the
 * rule cards. Each tile is filled, edged in a darker shade and stored under key(col, shape). A
 * version passed through shrimpify with 100 is stored under the same key plus "x".
 */
package game.waitsman;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class TileSkin extends BasePieceSkin {

	/**
	 * Index 0 is null so that colours 1 to 3 index these arrays directly.
	 */
	private static final Color[] BG_COLOURS = new Color[] { null, Colours.MAROON.getColour(), Colours.TURQUOISE.getColour(), Colours.GOLD.getColour() };
	private static final Color[] EDGE_COLOURS = new Color[] { null, Colours.MAROON.getColour().darker(), Colours.TURQUOISE.getColour().darker(), Colours.GOLD.getColour().darker() };

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		Stroke s = new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 30F);
		final int off = width/20;
		for (int shape = 1; shape <= 3; shape++) {
			Shape rr = null;
			switch (shape) {
			case 1: rr = new Ellipse2D.Double(off, off, width - 2 * off, height - 2 * off); break;
			case 2: rr = new RoundRectangle2D.Double(off, off, width - 2 * off, height - 2 * off, 30D, 30D); break;
			case 3: {
				// Centres the triangle vertically: for height 100, delta is 6 and the base sits at
				// y 92. The base spans the full width.
				int delta = (int)((height - (height * Math.sqrt(3D) / 2D)) / 2D);
				int cx = (width)/2, cy = delta;
				int x0 = 0,         y0 = delta + (int)((height * Math.sqrt(3D) / 2D));
				int x1 = width,     y1 = delta + (int)((height * Math.sqrt(3D) / 2D));
				GeneralPath p = new GeneralPath();
				p.moveTo(cx, cy); p.lineTo(x0, y0); p.lineTo(x1, y1); p.closePath();
				rr = p;
				break;
			}
			}
			for (int col = 1; col <= 3; col++) {
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2dMaster = bi.createGraphics();
				g2dMaster.setStroke(s);
				{
					g2dMaster.setColor(BG_COLOURS[col]);
					g2dMaster.fill(rr);
					g2dMaster.setColor(EDGE_COLOURS[col]);
					g2dMaster.draw(rr);
				}
				// Unlike the rule cards, bi is not drawn on again after this point, so no deepCopy
				// is taken.
				ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, bi);
				imageSets.put(key(col, shape), imgSetA);
				ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(bi, 100));
				imageSets.put(key(col, shape) + "x", imgSetB);
			}
		}
		return width;
	}

	/**
	 * Keys look like "TileSkin#1@2" for shape 1 and colour 2; the "x" suffix marks the shrimpified
	 * set.
	 */
	public static String key(int col, int shape) {
		return TileSkin.class.getSimpleName() + "#" + shape + "@" + col;
	}

}
