/*
 * Creates disc images for each agent index from 1 to the player count at 70% and 100% of the given
 * width, keyed by agent and scale index.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class ScaledDiscsSkin extends BasePieceSkin {
	@Override
	public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		AgentColour[] agents = AgentColour.values();
		int maxAgents = numPlayers > 0 ? numPlayers : agents.length - 1;
		double[] scales = { 0.7, 1.0 };
		for (int i = 0; i < scales.length; i++) {
			int width = (int) (w * scales[i]);
			int height = (int) (h * scales[i]);
			for (int who = 1; who <= maxAgents; who++) {
				// Only width reaches DiscImage; height only sets the ImageSet offsets.
				BufferedImage img = new DiscImage(width, who);
				ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
				imageSets.put(key(i, who), man);
			}
		}
		return w;
	}

	/**
	 * Here scale is the index into scales, so agent 2 at full size is "ScaledDiscsSkin#2/1".
	 */
	public static String key(int scale, int who) {
		return ScaledDiscsSkin.class.getSimpleName() + "#" + who + "/" + scale;
	}
}
