/*
 * Draws piece images in code instead of loading them: for players 1 (white) and 2 (black), each
 * ARRANGEMENTS row becomes a filled circle with up to six limb strokes at 60-degree steps, blue
 * for legs and red for pincers, plus two eyes. Player 2's limbs and eyes use a facing turned half
 * a turn from player 1's. Each image is stored centred under the key built by key.
 */
package game.nestor.adaptoid;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

//
// Provides drawn piece graphics for the game.
//
public class AdaptoidSkin extends BasePieceSkin {
	/**
	 * Limb codes in ARRANGEMENTS; E has no case in the switch, so that direction draws nothing.
	 */
	private static final int E = 0, L = 1, P = 2;
	private static final int LEG_CT_IDX = 0;
	private static final int ARM_CT_IDX = 1;
	private static final int ARRANGE_IDX = 2;
	// { legs, pincers, limb in each of the six directions }
	private static final int[][] ARRANGEMENTS = new int[][] {
		{ 0, 0, E, E, E, E, E, E },
		{ 0, 1, P, E, E, E, E, E },
		{ 0, 2, P, P, E, E, E, E },
		{ 0, 3, P, E, P, E, P, E },
		{ 0, 4, P, P, E, P, P, E },
		{ 0, 5, P, P, P, P, P, E },
		{ 0, 6, P, P, P, P, P, P },
		{ 1, 0, E, E, E, L, E, E },
		{ 1, 1, P, E, E, L, E, E },
		{ 1, 2, E, P, E, L, E, P },
		{ 1, 3, P, P, E, L, E, P },
		{ 1, 4, P, P, P, L, E, P },
		{ 1, 5, P, P, P, L, P, P },
		{ 2, 0, E, E, E, L, L, E },
		{ 2, 1, P, E, L, E, L, E },
		{ 2, 2, E, P, L, E, L, P },
		{ 2, 3, P, E, P, L, P, L },
		{ 2, 4, P, P, P, L, L, P },
		{ 3, 0, E, L, E, L, E, L },
		{ 3, 1, P, L, E, L, E, L },
		{ 3, 2, P, P, E, L, L, L },
		{ 3, 3, P, L, P, L, P, L },
		{ 4, 0, E, E, L, L, L, L },
		{ 4, 1, P, E, L, L, L, L },
		{ 4, 2, P, P, L, L, L, L },
		{ 5, 0, E, L, L, L, L, L },
		{ 5, 1, P, L, L, L, L, L },
		{ 6, 0, L, L, L, L, L, L },
	};

	@Override
	public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag>  displayFlags) {
		if (width <= 1 || height <= 1) {
            return 1;
        }
		
		// Slot 0 stays unset so that the player number indexes the colour directly.
		final Color[] colours = new Color[3];
		colours[1] = Colours.WHITE.getColour();
		colours[2] = Colours.BLACK.getColour();
		for (int who = 1; who < colours.length; ++who) {
			for (int[] arrangement : ARRANGEMENTS) {
				String key = key(who, arrangement[LEG_CT_IDX], arrangement[ARM_CT_IDX]);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = image.createGraphics();
				
				g2d.setColor(colours[who]);
				// Inset by a tenth on each side, e.g. width 50 gives a 40-pixel circle at (5, 5).
				g2d.fillOval(width / 10, height / 10, width * 4 / 5, height * 4 / 5);
				
				// dir adds PI * dir / 2 to every angle, so player 2 (dir 2) is rotated by PI; it
				// also selects the eye offsets below.
				int dir = who == 1 ? 0 : 2;
				final int cx = width / 2;
				final int cy = height / 2;
				// The stroke width stays 10 pixels whatever the cell size.
				g2d.setStroke(new BasicStroke(10));
				for (int i = 0; i < 6; ++i) {
					// x uses sin and y uses cos, so angle 0 points straight down; for player 1,
					// direction i = 5 gives 2 PI (down) and i = 2 gives PI (up).
					double angle = Math.PI * dir / 2.0 + Math.PI / 3.0 * i + Math.PI / 3.0;
					switch (arrangement[ARRANGE_IDX + i]) {
					case L:
						g2d.setColor(Colours.BLUE.getColour());
						// The stroke runs from a quarter to half the size from the centre, e.g.
						// 12.5 to 25 pixels when width is 50.
						g2d.draw(new Line2D.Double(
							cx + width * Math.sin(angle) / 4.0, cy + height * Math.cos(angle) / 4.0,
							cx + width * Math.sin(angle) / 2.0, cy + height * Math.cos(angle) / 2.0
						));
						break;
					case P:
						g2d.setColor(Colours.RED.getColour());
						g2d.draw(new Line2D.Double(
							cx + width * Math.sin(angle) / 4.0, cy + height * Math.cos(angle) / 4.0,
							cx + width * Math.sin(angle) / 2.0, cy + height * Math.cos(angle) / 2.0
						));
						break;
					}
				}
				// Eye offsets from the centre, indexed by facing direction
				int unit = width / 24;
				// unit is width / 24, e.g. 2 for width 48; below 24 it is 0 and the eyes collapse
				// to nothing. Only entries 0 and 2 are read, since dir is always 0 or 2.
				int[] leftX = new int[] {  0 * unit,   0 * unit,  0 * unit, -5 * unit };
				int[] rightX = new int[] { -6 * unit,   0 * unit, -6 * unit, -5 * unit };
				int[] leftY = new int[] { -5 * unit,   0 * unit,  0 * unit,  0 * unit };
				int[] rightY = new int[] { -5 * unit, -6 * unit,  0 * unit, -6 * unit };
				
				Color iris = new Color(250, 240, 200, 255);
				g2d.setPaint(iris);
				// fillArc over 360 degrees draws a full circle whose bounding box starts at the
				// centre plus the offset.
				g2d.fillArc(cx + leftX[dir], cy + leftY[dir], 7 * unit, 7 * unit, 0, 360);
				g2d.fillArc(cx + rightX[dir], cy + rightY[dir], 7 * unit, 7 * unit, 0, 360);
				Color pupil = new Color(0, 0, 0, 0xff);
				g2d.setPaint(pupil);
				// The pupil shares the iris's top-left corner but is 4 units wide against 7, so it
				// sits toward the upper left of the iris.
				g2d.fillArc(cx + leftX[dir], cy + leftY[dir], 4 * unit, 4 * unit, 0, 360);
				g2d.fillArc(cx + rightX[dir], cy + rightY[dir], 4 * unit, 4 * unit, 0, 360);
				
				// Anchored at its centre, like the image skin.
				imageSets.put(key, new ImageSet(-image.getWidth() / 2, -image.getHeight() / 2, 16, image));
			}
		}
		return width;
	}

	public static String key(int who, int legs, int pincers) {
		return AdaptoidSkin.class.getSimpleName() + "#" + who + ".l=" + legs + ".p=" + pincers;
	}
}
