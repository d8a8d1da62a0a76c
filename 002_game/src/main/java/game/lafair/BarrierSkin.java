/*
 * Builds three edge images, keyed by direction 0 to 2, each a thick black line on a transparent
 * canvas twice the cell size, and returns the smaller cell dimension as spacing.
 */
package game.lafair;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class BarrierSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int cellW, int cellH, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		final int spacing = Math.min(cellW, cellH); 
		final int width = cellW * 2;
		final int height = cellH * 2;

		for (int d = 0; d < 3; d++) {
			final BufferedImage img = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			g2d.setStroke(new BasicStroke(10));
			g2d.setColor(Colours.BLACK.getColour());
			// Vertex heights come from h = sqrt(3)*cellH/6; for cellH=60, h is about 17.32, which
			// gives ty=26, my=43 and ly=78.
			final double h = Math.sqrt(3) * cellH / 6;			
			final int lx = cellW/2-2;
			final int mx = cellW;
			final int rx = cellW*3/2+6;
			final int ty = (int)Math.ceil(cellH - 2*h);
			final int my = (int)Math.ceil(cellH- h);				
			final int ly = (int)Math.ceil(cellH + h);
			// Draw a fat edge barrier
			switch (d){
			// Direction 0 is the upper-left hexagon edge, 1 the upper-right edge and 2 the right
			// side, using the same vertices that ControlMarkerSkin fills.
			case 0: g2d.drawLine(lx,my,mx,ty); break;
			case 1: g2d.drawLine(mx,ty,rx,my); break;
			case 2: g2d.drawLine(rx,my,rx,ly); break;
			}
			imageSets.put(key(d),new ImageSet(-width/2,-height/2-5,16,img));
		}
		return spacing;
	}

	/**
	 * Keys are the simple class name, '#', then the direction, for example BarrierSkin#1.
	 */
	public static String key(final int dirn) {
		return ""+BarrierSkin.class.getSimpleName()+"#"+dirn;
	}
}
