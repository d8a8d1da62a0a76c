/*
 * Pre-renders numbered disc counters. Each number is drawn in the player's foreground colour on a
 * disc of the player's background colour and stored under MMCounter#who/count.
 */
package game.lafair;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Display a numbered counter (0 to 10) inside a disc, for each player colour.
 */
public class MMCounter extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		final int spacing = Math.min(width, height); 

		// Covers player indices 0 to 4 and counts 0 to 10, which makes 55 images, so both colour
		// arrays need at least five entries.
		for (int who=0; who<=4; who++)
			for (int piece=0; piece<=10; piece++) {
				// Discs take 90% of spacing; a spacing of 50 gives 45-pixel images, centred by the
				// ImageSet offset of half their size.
				final BufferedImage imgPiece = createPieceImage(piece, who, spacing*9/10,spacing*9/10);
				 final ImageSet imgSet = new ImageSet(-imgPiece.getWidth()/2,-imgPiece.getHeight()/2,16,imgPiece);
				 imageSets.put(MMCounter.key(who,piece),imgSet);
			}
		return spacing;
	}

	public static String key(final int who,final int count) {
		return ""+MMCounter.class.getSimpleName()+"#"+who+"/"+count;
	}

	public static BufferedImage createPieceImage(final int display,final int who,final int width,final  int height) {
		BufferedImage imgPiece = new DiscImage(width, Mapmaker.BG_COLOUR[who]);
		// The font is fitted to "10", so every count from 0 to 10 shares one text size.
		final Font font = FontUtilities.bestFontForLinearText("10",width,height);
		BufferedImage number = FontUtilities.createTextImage(Integer.toString(display),font,Mapmaker.FG_COLOUR[who]);
		// Trimming removes blank margins, so the centring below uses the glyphs' own bounds.
		number = ImageProcessing.trim(number);
		final Graphics2D gfx = (Graphics2D) imgPiece.getGraphics();
		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		// Integer division centres the number; an odd leftover pixel goes to the right and bottom.
		gfx.drawImage(number, (imgPiece.getWidth()-number.getWidth())/2, (imgPiece.getHeight()-number.getHeight())/2, null);
		return imgPiece;
	}
}
