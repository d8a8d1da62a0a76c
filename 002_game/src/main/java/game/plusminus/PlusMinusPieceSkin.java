/*
 * Builds the piece images for each player index: a disc marked '+' and a disc marked '-'. Each
 * image is stored under key(who, isPlus), and a 70-scaled shrimpify copy is stored under the same
 * key with "x" appended. All four images for a player share the offset (-width/2, -height/2), and
 * the method returns the width it was given.
 */
package game.plusminus;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class PlusMinusPieceSkin extends BasePieceSkin {

	private static AgentColour[] agents = AgentColour.values();

	public PlusMinusPieceSkin() {
	}

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		// A numPlayers of zero or less falls back to agents.length-1. The loop starts at 0 and
		// includes maxAgents, so numPlayers=2 builds images for who values 0, 1 and 2.
		final int maxAgents = (numPlayers > 0) ? numPlayers : agents.length-1;
		for (int who = 0; who <= maxAgents; ++who) {
			final BufferedImage imgPlus = pieceImage(width, height, who, '+');
			imageSets.put(key(who, true), new ImageSet(-width/2, -height/2, 16, imgPlus));
			imageSets.put(key(who, true) + "x", new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgPlus, 70)));
			final BufferedImage imgMinus = pieceImage(width, height, who, '-');
			imageSets.put(key(who, false), new ImageSet(-width/2, -height/2, 16, imgMinus));
			imageSets.put(key(who, false) + "x", new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgMinus, 70)));
		}
		return width;
	}

	/**
	 * Draws a DiscImage for who, then overlays the symbol in that agent's piece and foreground
	 * colours with anti-aliasing on. Because agents[who] is indexed directly, who must lie within
	 * AgentColour.values().
	 */
	private static BufferedImage pieceImage(int width, int height, int who, char symbol) {
		BufferedImage img = new DiscImage(width, who);
		Graphics2D g2d = (Graphics2D) img.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		BufferedImage decoration = FontUtilities.createPieceImage(symbol, symbol, 0.7, agents[who].pieceColour, agents[who].fgColour(), width, height);
		g2d.drawImage(decoration, 0, 0, null);
		return img;
	}

	/**
	 * Produces keys such as key(2, true) = "PlusMinusPieceSkin#2/+" and key(0, false) =
	 * "PlusMinusPieceSkin#0/-".
	 */
	public static String key(int who, boolean isPlus) {
		return new StringBuilder()
			.append(PlusMinusPieceSkin.class.getSimpleName())
			.append("#").append(who)
			.append(isPlus ? "/+" : "/-")
			.toString();
	}

}
