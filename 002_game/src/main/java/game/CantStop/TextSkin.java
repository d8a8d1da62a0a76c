/*
 * Builds three wide button images labelled with the STOP, ROLL_AGAIN and BUST strings. Each is
 * keyed in imageSets by its own label. Each is a slate-grey raised rectangle five cell widths
 * wide, with white text drawn over it and the anchor at its centre.
 */
package game.CantStop;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class TextSkin extends BasePieceSkin {
	/**
	 * These labels match the notation text returned by Stop, RollAgain and Bust.
	 */
	public static final String STOP = "Stop!";
	public static final String ROLL_AGAIN = "Roll Again";
	public static final String BUST = "Bust!";

	public TextSkin() {
	}

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		int r = width/15;
		addImage(STOP, width, height, imageSets, r);
		addImage(ROLL_AGAIN, width, height, imageSets, r);
		addImage(BUST, width, height, imageSets, r);
		return width;
	}

	void addImage(String text,int width, int height, Map<String, ImageSet> imageSets, int r){
		// With width 60 the image is 300 wide, and r = 4 insets the rectangle to 292 by height -
		// 8.
		BufferedImage master = new BufferedImage(5 * width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = master.createGraphics();
		g2d.setColor(Colours.SLATE_GRAY.getColour());
		g2d.fill3DRect(r, r, 5 * width - 2 * r, height - 2 * r, true);

		BufferedImage img = FontUtilities.createTextImage(text, 0.9, Color.WHITE, 5 * width, height);
		g2d.drawImage(img, 0,0,null);
		// The anchor at minus half of each dimension centres the wide image on its cell.
		ImageSet man = new ImageSet(-5 * width / 2, -height / 2, 16, master);
		imageSets.put(text, man);
	}
}
