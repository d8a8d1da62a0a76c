/*
 * Renders rule cards for each of three outlines (ellipse, rounded rectangle, triangle) in three
 * colours. Each card is filled and gets a title and a rule text from Proteus.RULES_TEXT, and its
 * image sets are stored under key(col, shape). Each card is drawn twice on one image. The first
 * pass uses black text and is captured as the plain and "x" variants. The second pass overdraws it
 * in darker and lighter shades and is stored under the "=" suffix.
 */
package game.waitsman;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class RuleSkin extends BasePieceSkin {

	/**
	 * Slot 0 is null so that colour numbers 1 to 3 index these arrays directly.
	 */
	private static final Color[] BG_COLOURS = new Color[] { null, Colours.MAROON.getColour(), Colours.TURQUOISE.getColour(), Colours.GOLD.getColour() };
	private static final Color[] PEN_COLOURS = new Color[] { null, Colours.MAROON.getColour().brighter(), Colours.TURQUOISE.getColour().brighter(), Colours.GOLD.getColour().brighter() };
	private static final Color[] EDGE_COLOURS = new Color[] { null, Colours.MAROON.getColour().darker(), Colours.TURQUOISE.getColour().darker(), Colours.GOLD.getColour().darker() };

	@Override
	public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
		Stroke s = new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 30F);
		final int off = w/20;
		for (int shape = 1; shape <= 3; shape++) {
			Shape rr = null;
			switch (shape) {
			case 1: rr = new Ellipse2D.Double(off, off, w - 2 * off, h - 2 * off); break;
			case 2: rr = new RoundRectangle2D.Double(off, off, w - 2 * off, h - 2 * off, 30D, 30D); break;
			case 3: {
				// delta centres the triangle's height h·√3/2 vertically: with h = 100 it is (100 −
				// 86.6)/2, truncated to 6, so the apex is at y 6 and the base at y 92.
				int delta = (int)((h - (h * Math.sqrt(3D) / 2D)) / 2D);
				int cx = (w)/2, cy = delta;
				int x0 = 0,     y0 = delta + (int)((h * Math.sqrt(3D) / 2D));
				int x1 = w,     y1 = delta + (int)((h * Math.sqrt(3D) / 2D));
				GeneralPath p = new GeneralPath();
				p.moveTo(cx, cy); p.lineTo(x0, y0); p.lineTo(x1, y1); p.closePath();
				rr = p;
				break;
			}
			}
			for (int col = 1; col <= 3; col++) {
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2dMaster = img.createGraphics();
				g2dMaster.setStroke(s);
				{
					g2dMaster.setColor(BG_COLOURS[col]);
					g2dMaster.fill(rr);
					g2dMaster.setColor(Color.WHITE);
					g2dMaster.draw(rr);
					int titleHeight = h/5;
					// The title band is h/5 tall from h/10, and the text band is h/2 tall from
					// 4h/10. Both are 80% of the width and inset by w/10, so they end at 9h/10
					// with a gap between them.
					drawWrappedText(g2dMaster, Proteus.RULES_TEXT[col][shape][0], Colours.BLACK.getColour(), w/10, h/10, (int)(w * 0.8), titleHeight);
					int powerHeight = h*5/10;
					drawWrappedText(g2dMaster, Proteus.RULES_TEXT[col][shape][1], Colours.BLACK.getColour(), w/10, h*4/10, (int)(w * 0.8), powerHeight);
				}
				// Both variants are taken from img before the second pass below draws over it; the
				// "x" variant goes through shrimpify with 50.
				ImageSet imgSetA = new ImageSet(-w/2, -h/2, 16, ImageProcessing.deepCopy(img));
				imageSets.put(key(col, shape), imgSetA);
				ImageSet imgSetB = new ImageSet(-w/2, -h/2, 16, ImageProcessing.shrimpify(img, 50));
				imageSets.put(key(col, shape) + "x", imgSetB);
				{
					// The second pass reuses the same image, so the "=" card keeps the fill and
					// draws the edge and text again in this colour's darker and brighter shades.
					g2dMaster.setColor(EDGE_COLOURS[col]);
					g2dMaster.draw(rr);
					int titleHeight = h/5;
					drawWrappedText(g2dMaster, Proteus.RULES_TEXT[col][shape][0], PEN_COLOURS[col], w/10, h/10, (int)(w * 0.8), titleHeight);
					int powerHeight = h*5/10;
					drawWrappedText(g2dMaster, Proteus.RULES_TEXT[col][shape][1], PEN_COLOURS[col], w/10, h*4/10, (int)(w * 0.8), powerHeight);
				}
				ImageSet imgSetC = new ImageSet(-w/2, -h/2, 16, img);
				imageSets.put(key(col, shape) + "=", imgSetC);
			}
		}
		return w;
	}

	/**
	 * Chooses a font that fits the text in the w by h box, renders it, and centres the result by
	 * half the spare space: a 60-pixel-wide image in an 80-pixel box starts at x + 10.
	 */
	private static void drawWrappedText(Graphics2D g2d, String text, Color colour, int x, int y, int w, int h) {
		Font hfont = FontUtilities.bestFontForWrappedText(text, w, h);
		BufferedImage imgH = FontUtilities.createWrappedTextImage(text, hfont, colour, w, h, true);
		g2d.drawImage(imgH, x + (w - imgH.getWidth())/2, y + (h - imgH.getHeight())/2, null);
	}
	
	/**
	 * Builds names such as key(2, 3) = "RuleSkin#3@2"; createGraphics appends "x" or "=" for the
	 * other variants.
	 */
	public static String key(int col, int shape) {
		return RuleSkin.class.getSimpleName() + "#" + shape + "@" + col;
	}

}
