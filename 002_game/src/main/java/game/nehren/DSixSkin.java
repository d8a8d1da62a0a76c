/*
 * Builds die-face images numbered 1 to 3 for each player and stores each face twice: at full size
 * under key(ct, who), and under the same key with "x" added as a copy passed through
 * ImageProcessing.shrimpify with 100. The rounded-rectangle background is drawn once per player
 * and deep-copied for each number, so the numbers never build up on one image.
 */
package game.nehren;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DSixSkin extends BasePieceSkin {
	/**
	 * Indexed by player number with slot 0 null, so players start at 1; each player's pen colour
	 * is the other player's background colour.
	 */
	private static final Color[] BG_COLOURS = {null, Colours.TURQUOISE.getColour(), Colours.IVORY.getColour()};
	private static final Color[] EDGE_COLOURS = {null, Colours.TURQUOISE.getColour().darker(), Colours.IVORY.getColour().darker()};
	private static final Color[] PEN_COLOURS = {null, Colours.IVORY.getColour(), Colours.TURQUOISE.getColour()};

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets,
			final int numPlayers, final EnumSet<DisplayFlag> flags) {

		for(int who=1;who<=numPlayers;++who) {
			final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2dMaster = bi.createGraphics();

			g2dMaster.setColor(BG_COLOURS[who]);
			// The inset is a twentieth of the width on every side: width 80 gives 4 and leaves a
			// rectangle 72 wide.
			final int off = width/20;
			final RoundRectangle2D rr = new RoundRectangle2D.Double(off, off, width-(2*off), height-(2*off), 30, 30);
			g2dMaster.fill(rr);
			g2dMaster.setColor(EDGE_COLOURS[who]);
			g2dMaster.draw(rr);

			for(int ct=1;ct<=3;++ct) {
				final BufferedImage img = ImageProcessing.deepCopy(bi);
				final Graphics2D g2d = (Graphics2D)img.getGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setColor(PEN_COLOURS[who]);
				final BufferedImage number=FontUtilities.createTextImage(Integer.toString(ct), 1.0, PEN_COLOURS[who], width, height);
				// Centres the text image by halving the leftover width and height.
				g2d.drawImage(number, (img.getWidth()-number.getWidth())/2, (img.getHeight()-number.getHeight())/2, null);

				final ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, img);
				imageSets.put(key(ct, who),imgSetA);
				final ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(img, 100));
				imageSets.put(new StringBuilder(key(ct, who)).append("x").toString(),imgSetB);
			}
		}

		return width;
	}

	public static String key(final int ct, final int who) {
		// The player comes before the count in the text, so key(3, 2) gives "DSixSkin#2@3".
		return new StringBuilder(DSixSkin.class.getSimpleName()).append("#").append(who).append("@").append(ct).toString();	
	}}
