/*
 * Renders a gradient ring piece for each agent colour index from 0 up to numPlayers, or up to the
 * last AgentColour index when numPlayers is not positive. Each ring is built from full-circle
 * strokes, drawn widest first and blended from the agent's lowlight colour toward its piece
 * colour. Every result is stored in the shared map under key(who), plus a shrimpified copy under
 * key(who) with "x" appended.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class NoughtSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets,
			int numPlayers, EnumSet<DisplayFlag> flags) {
		AgentColour[] agents = AgentColour.values();
		// The bound is inclusive and who starts at 0, so agents[maxAgents] must exist.
		int maxAgents = (numPlayers > 0) ? numPlayers : (agents.length - 1);
		for (int who = 0; who <= maxAgents; who++) {
			BufferedImage imgA = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) imgA.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			AgentColour ac = agents[who];
			Color colorLo = ac.lowlightColour;
			Color colorHi = ac.pieceColour;

			int r0 = colorLo.getRed();
			int g0 = colorLo.getGreen();
			int b0 = colorLo.getBlue();
			int r1 = colorHi.getRed();
			int g1 = colorHi.getGreen();
			int b1 = colorHi.getBlue();
			int dr = r1 - r0;
			int dg = g1 - g0;
			int db = b1 - b0;

			int rd = (int) (0.33 * width);
			int maxStrokeWidth = width / 4;
			// Narrower strokes are painted over wider ones, so the inner band takes the colour of
			// the last and brightest pass. t = pow(1 - w/(max+1), 0.25) stays below 1, which keeps
			// each channel between its two end values.
			for (int w = maxStrokeWidth; w > 0; w--) {
				double t = 1.0 - (double) w / (maxStrokeWidth + 1);
				t = Math.pow(t, 0.25);
				int r = r0 + (int) (t * dr);
				int g = g0 + (int) (t * dg);
				int b = b0 + (int) (t * db);
				Color clr = new Color(r, g, b);
				g2d.setPaint(clr);

				Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
				g2d.setStroke(stroke);
				g2d.drawArc((width / 2) - rd, (height / 2) - rd, 2 * rd, 2 * rd, 0, 360);
			}

			ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgA);
			imageSets.put(key(who), imgSetA);

			ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgA, 50));
			imageSets.put(key(who) + "x", imgSetB);
		}
		return width;
	}

	/**
	 * Callers use this key for lookup. For example, who 3 gives "NoughtSkin#3", and the small
	 * variant adds "x".
	 */
	public static String key(int who) {
		return NoughtSkin.class.getSimpleName() + "#" + who;
	}

}
