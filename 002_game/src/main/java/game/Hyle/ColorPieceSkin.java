/*
 * Builds the sprite images Hyle draws and stores them in the shared skinMap under string keys: one
 * disc per colour under key(index), digit images under "b0" to "b9", and number labels under "0"
 * to "77". The negative half-width and half-height offsets centre each image on its position.
 */
package game.Hyle;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class ColorPieceSkin extends BasePieceSkin {
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> skinMap, int numPlayers, EnumSet
			<DisplayFlag> flags) {
		HyleColours[] colours = HyleColours.values();
		// Colour indices start at 1 so that key(col) matches the board values in HyleGame, where 0
		// means an empty cell.
		for (int col = 1; col <= colours.length; col++) {
			BufferedImage img_master = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img_master.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setPaint(Color.BLACK);
			g2d.fillOval(0, 0, width - 1, height - 1);
			g2d.setPaint(colours[col - 1].colour);
			// Drawing over the full black oval with a colour oval inset by 2 pixels leaves a dark
			// rim around each disc.
			g2d.fillOval(2, 2, width - 6, height - 6);
			ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img_master);
			skinMap.put(key(col), man);
		}
		for (int count = 0; count <= 9; count++) {
			String text = Integer.toString(count);
			BufferedImage img = FontUtilities.createTextImage(text, 0.9, Color.BLACK, width, height);
			ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
			skinMap.put("b" + text, man);
		}
		for (int count = 0; count <= 77; count++) {
			String key = Integer.toString(count);
			// Single-digit labels get a leading space, so 5 is drawn as " 5" but is still stored
			// under the key "5".
			String text = key.length() == 1 ? " " + key : key;
			BufferedImage img = FontUtilities.createTextImage(text, 0.9, Color.BLACK, width, height);
			ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
			skinMap.put(key, man);
		}
		return width;
	}

	public static String key(int index) {
		return ColorPieceSkin.class.getSimpleName() + "#" + index;
	}
}
