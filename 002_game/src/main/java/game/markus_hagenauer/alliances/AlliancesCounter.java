/*
 * Builds one disc image per colour 1 to 3 from AlliancesGame.PIECE_COLOUR, offsets it by half the
 * spacing so it centres on a cell, and registers it under key(colour).
 */
package game.markus_hagenauer.alliances;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class AlliancesCounter extends BasePieceSkin {
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		int spacing = Math.min(width, height);
			for (int colour = 1; colour <= 3; ++colour) {
				BufferedImage imgPiece = new DiscImage(width, AlliancesGame.PIECE_COLOUR[colour]);
				aiai.core.graphics.ImageSet imgSetA = new aiai.core.graphics.ImageSet(-spacing / 2, -spacing / 2, 16, imgPiece);
				imageSets.put(key(colour), imgSetA);
			}
		return spacing;
	}

	/**
	 * AlliancesGame.drawables looks up these keys, e.g. "AlliancesCounter#2" for purple.
	 */
	public static String key(int who) {
		return AlliancesCounter.class.getSimpleName() + "#" + who;
	}

}
