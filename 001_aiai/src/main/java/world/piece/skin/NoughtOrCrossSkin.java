/*
 * Builds a shaded piece image for each agent colour index from 0 up to numPlayers, or up to the
 * last AgentColour index when numPlayers is not positive. Even indices get a cross and odd ones a
 * nought. Each shape is painted as a stack of round-capped strokes, widest first, whose colour
 * moves from the agent's lowlight colour toward its piece colour as the strokes narrow. Every
 * image is stored twice in the shared map: under the class name, "#" and the index, and again with
 * "x" appended for a copy passed through ImageProcessing.shrimpify with 50.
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

public class NoughtOrCrossSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		AgentColour[] agents = AgentColour.values();
		// When numPlayers is zero or less, the bound falls back to agents.length - 1. The loop
		// below is inclusive and reads agents[who], so the bound must stay below agents.length.
		int maxAgents = ((numPlayers > 0) ? numPlayers : agents.length - 1);
		for (int who = 0; who <= maxAgents; who++) {
			// Parity picks the shape: who 0, 2 and 4 get a cross, and 1, 3 and 5 get a nought.
			if((who&1)==0)
				cross(width, height, agents, who, imageSets);
			else
				nought(width, height, agents, who, imageSets);
		}
		return width;
	}

	private static void cross(int width, int height, AgentColour[] agents, int who, Map<String, ImageSet> imageSets) {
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

		// This is half the arm span of the cross. With width 64 it is (int) 21.12 = 21, so the
		// arms run from 11 to 53 on each axis around the centre at 32.
		int rd = (int) (0.33 * width);

		int x0 = (width / 2) - rd;
		int y0 = (height / 2) - rd;

		int x1 = (width / 2) + rd;
		int y1 = (height / 2) + rd;


		// For width 64 the strokes go from 16 pixels down to 1. Because t = 1 - w/(max+1) stays
		// inside (0,1), each channel stays between its lowlight and piece values, so new Color
		// always gets an in-range value.
		int maxStrokeWidth = width / 4;
		for (int w = maxStrokeWidth; w > 0; w--) {
			double t = 1.0 - (double) w / (maxStrokeWidth + 1);
			// The square root lifts t early. w 16 gives 0.0588, which becomes 0.243, and w 1 gives
			// 0.941, which becomes 0.970, so most of the stroke band is already near the piece
			// colour.
			t = Math.pow(t, 0.5);
			int r = r0 + (int) (t * dr);
			int g = g0 + (int) (t * dg);
			int b = b0 + (int) (t * db);
			Color clr = new Color(r, g, b);
			g2d.setPaint(clr);

			Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			g2d.setStroke(stroke);

			// The two diagonals through the centre form the cross. Drawing both at every width
			// keeps the gradient the same on all four arms.
			g2d.drawLine(x0, y0, x1, y1);
			g2d.drawLine(x0, y1, x1, y0);
		}

		ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgA);
		imageSets.put(NoughtOrCrossSkin.class.getSimpleName() + "#" + who, imgSetA);

		ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgA, 50));
		imageSets.put(NoughtOrCrossSkin.class.getSimpleName() + "#" + who + "x", imgSetB);
	}

	private static void nought(int width, int height, AgentColour[] agents, int who, Map<String, ImageSet> imageSets) {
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
		for (int w = maxStrokeWidth; w > 0; w--) {
			double t = 1.0 - (double) w / (maxStrokeWidth + 1);
			// The fourth root brightens faster than the cross's square root: w 16 of 16 turns t
			// 0.0588 into 0.49.
			t = Math.pow(t, 0.25);
			int r = r0 + (int) (t * dr);
			int g = g0 + (int) (t * dg);
			int b = b0 + (int) (t * db);
			Color clr = new Color(r, g, b);
			g2d.setPaint(clr);

			Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			g2d.setStroke(stroke);
			// A full 360-degree arc in a square of side 2 * rd, centred on the image, draws the
			// nought's ring.
			g2d.drawArc((width / 2) - rd, (height / 2) - rd, 2 * rd, 2 * rd, 0, 360);
		}

		ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgA);
		imageSets.put(NoughtOrCrossSkin.class.getSimpleName() + "#" + who, imgSetA);

		ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgA, 50));
		imageSets.put(NoughtOrCrossSkin.class.getSimpleName() + "#" + who + "x", imgSetB);
	}

}
