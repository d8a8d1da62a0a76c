/*
 * Builds numbered square counters for every agent index from 0 up to the player count. Each tile
 * is a square filled with the agent's piece colour, with a count from 0 to 29 or a "?" drawn on it
 * in the agent's foreground colour. Tiles go into the shared map under key(count, who), with "?"
 * under count -1. Each also has a shrimpified copy whose key ends in "x".
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class SquareCounterSkin extends BasePieceSkin {

	private static final int MAX_COUNT = 30;

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		AgentColour[] agents = AgentColour.values();
		int maxAgents = ((numPlayers > 0) ? numPlayers : agents.length - 1);

		// Unlike the round counters, this loop includes index 0, and agents[maxAgents] must exist.
		for (int who = 0; who <= maxAgents; who++) {
			Color colorBall = agents[who].pieceColour;
			for (int ct = 0; ct < MAX_COUNT; ct++) {
				// A fresh square for each count means each tile holds a single number.
				BufferedImage imgSquare = squareImage(width, colorBall);
				Graphics2D g2d = imgSquare.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				// The text image is width by height while the square is width by width, and both
				// are drawn from the top-left corner.
				BufferedImage number = FontUtilities.createTextImage("" + ct, 0.9, agents[who].fgColour(), width,
						height);
				g2d.drawImage(number, 0, 0, null);
				ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgSquare);
				imageSets.put(key(ct, who), imgSetA);

				ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgSquare, 50));
				imageSets.put(key(ct, who) + "x", imgSetB);
			}

			BufferedImage imgSquare = squareImage(width, colorBall);
			Graphics2D g2d = imgSquare.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			BufferedImage number = FontUtilities.createTextImage("?", 0.9, agents[who].fgColour(), width, height);
			g2d.drawImage(number, 0, 0, null);
			ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgSquare);
			imageSets.put(key(-1, who), imgSetA);

			ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgSquare, 50));
			imageSets.put(key(-1, who) + "x", imgSetB);
		}
		return width;
	}

	/**
	 * The agent goes after "#" and the count after "@", for example "SquareCounterSkin#0@12".
	 */
	public static String key(int countValue, int co) {
		return SquareCounterSkin.class.getSimpleName() + "#" + co + "@" + countValue;
	}

	private static BufferedImage squareImage(int width, Color baseColour) {
		int sz_master = width;
		BufferedImage img_master = new BufferedImage(sz_master, sz_master, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = img_master.createGraphics();

		g2d_master.setPaint(baseColour);
		// This leaves a one-pixel transparent margin: width 40 gives a 38 by 38 coloured block
		// starting at (1,1).
		g2d_master.fillRect(1, 1, width - 2, width - 2);
		return img_master;
	}

}
