/*
 * Draws obelisk-style tiles at three sizes for each agent index from 1 to the player count. Each
 * tile is filled with a main colour, then gets a lighter triangle from the top corners to the
 * centre and a darker one from the bottom corners to the centre. The side wedges keep the main
 * colour. Index 1 uses shades of white instead of its agent colour.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class ObeliskSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		AgentColour[] agents = AgentColour.values();
		// With w 50 the three scales give tiles of 30, 40 and 49 pixels, because each product is
		// truncated.
		double[] scales = { 0.6, 0.8, 0.98 };
		for (int i = 0; i < scales.length; i++) {
			int width = (int) (w * scales[i]);
			int height = (int) (h * scales[i]);
			int[] triTopX = { 0, width, width / 2 };
			int[] triTopY = { 0, 0, height / 2 };
			int[] triBotX = { 0, width, width / 2 };
			int[] triBotY = { height, height, height / 2 };
			int numAgents = numPlayers > 0 ? numPlayers : agents.length - 1;
			for (int who = 1; who <= numAgents; who++) {
				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = img.createGraphics();
				Color highlight, main, lowlight;
				if(who==1) {
					highlight = Color.WHITE;
					main = Color.WHITE.darker();
					lowlight = Color.WHITE.darker().darker();
				}
				else {
					main = agents[who].pieceColour;
					highlight = main.brighter();
					lowlight = main.darker();
				}
				g2d.setColor(main);
				g2d.fillRect(0, 0, width, height);
				g2d.setColor(highlight);
				g2d.fillPolygon(triTopX, triTopY, 3);
				g2d.setColor(lowlight);
				g2d.fillPolygon(triBotX, triBotY, 3);
				ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
				// The scale index is key's first argument and who is the second, so scale 2 for
				// agent 3 is stored as "ObeliskSkin#2/3".
				imageSets.put(key(i, who), man);
			}
		}
		return w;
	}

	public static String key(int who, int height) {
		return ObeliskSkin.class.getSimpleName() + "#" + who + "/" + height;
	}
}
