/*
 * Builds one filled hexagonal marker image for each entry of Mapmaker.BG_COLOUR, stored under
 * ControlMarkerSkin#index on a transparent canvas twice the enlarged cell size. It returns the
 * smaller enlarged dimension as spacing.
 */
package game.lafair;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ControlMarkerSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int cw, int ch, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		final int cellW = cw*21/20;	// enlarge by 5% so neighbouring markers overlap
		final int cellH = ch*21/20;

		// Spacing is taken after enlargement; for example, cw=40 and ch=40 give cellW=cellH=42 and
		// a spacing of 42.
		final int spacing = Math.min(cellW, cellH); 
		final int width = cellW * 2;
		final int height = cellH * 2;

		for (int who = 0; who < Mapmaker.BG_COLOUR.length; who++) {
			final BufferedImage img = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			g2d.setStroke(new BasicStroke(10));
			g2d.setColor(Mapmaker.BG_COLOUR[who]);
			final double h = Math.sqrt(3) * cellH / 6;			
			final int lx = cellW/2-2;
			final int mx = cellW;
			final int rx = cellW*3/2+6;
			final int ty = (int)Math.ceil(cellH - 2*h);
			final int my = (int)Math.ceil(cellH- h);				
			final int ly = (int)Math.ceil(cellH + h);
			// by mirrors ty about the centre height cellH, which completes six vertices: two at mx
			// and two each at lx and rx.
			final int by = (int)Math.ceil(cellH + 2*h);
			// Draw a filled hexagon
			GeneralPath p = new GeneralPath();
			// The path starts at the upper-left vertex and runs clockwise on screen, and closePath
			// joins the lower-left vertex back to the start before filling.
			p.moveTo(lx,my);
			p.lineTo(mx,ty);
			p.lineTo(rx,my);
			p.lineTo(rx,ly);
			p.lineTo(mx,by);
			p.lineTo(lx,ly);
			p.closePath();
			g2d.fill(p);
			// Repeated calls overwrite any images already stored under the same keys.
			imageSets.put(key(who),new ImageSet(-width/2,-height/2-5,16,img));
		}
		return spacing;
	}

	public static String key(final int who) {
		return ""+ControlMarkerSkin.class.getSimpleName()+"#"+who;
	}
}
