package aiai.core.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class FontUtilities {
	private FontUtilities() {}

	public static Font findFontForGlyph(String glyph, int fontSize) {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();

		for (String fontName : envfonts) {
			Font font = new Font(fontName, Font.BOLD, fontSize);

			if (font.canDisplayUpTo(glyph) == -1) {
				System.out.println("Selected font " + fontName + " for character " + Character.codePointAt(glyph, 0));
				return font;
			}
		}

		System.out.println("No installed fonts available  with this character " + Character.codePointAt(glyph, 0));
		return null;
	}

	public static List<Font> allFontsForGlyph(String glyph, int fontSize) {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();
		List<Font> results = new ArrayList<Font>();

		for (String fontName : envfonts) {
			Font font = new Font(fontName, Font.BOLD, fontSize);

			if (font.canDisplayUpTo(glyph) == -1) {
				results.add(font);
			}
		}

		return results;
	}

	public static Font anyFontForGlyph(String glyph, int fontSize) {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();

		for (String fontName : envfonts) {
			Font font = new Font(fontName, Font.BOLD, fontSize);

			if (font.canDisplayUpTo(glyph) == -1) {
				return font;
			}
		}

		return null;
	}

	/**
	 * Binary search over point sizes 1..144 for the largest plain font whose string bounds are
	 * strictly smaller than width by height; flags is ignored here. If nothing fits, 1 is returned
	 * untested.
	 */
	public static int findBestFontSize(Graphics2D g2d, String fontName, int flags, String text, int width, int height) {
		int min = 1;
		int max = 144;

		int test = 72;

		while (min < max) {
			Font font = new Font(fontName, Font.PLAIN, test);

			// Check to see if it will fit
			g2d.setFont(font);
			FontMetrics fm = g2d.getFontMetrics();
			Rectangle2D rect = fm.getStringBounds(text, g2d);

			if (rect.getWidth() < width && rect.getHeight() < height) {
				min = test; // it fits, we set our minimum to at least this size
			}
			else {
				// Shrinking the ceiling to one below the failed size keeps min as the largest size
				// known to fit, so the search ends on a fitting size or on 1.
				max = test - 1; // it doesn't fit, we will backtrack by one
			}
			// Rounding the midpoint up matters: with min=5, max=6 a rounded-down midpoint would
			// test 5 again forever, while (5+6+1)/2 = 6 moves on.
			test = (min + max + 1) / 2; // now recalculate the size
		}
		return min;
	}

	/**
	 * This method works out the biggest font for a series of labels to be rendered with font metric information, so as to fit the label dimensions.
	 *
	 * @param g2d
	 * @param fontName
	 * @param flags
	 * @param width
	 * @param height
	 * @param text
	 * @return
	 */

	public static Font findBestFontForLabelList(Graphics2D g2d, String fontName, int flags, int width, int height, String... text) {
		int min = 1;
		int max = 512;

		int test = 72;

		while (min < max) {
			Font font = new Font(fontName, flags, test);

			// Check to see if it will fit
			g2d.setFont(font);

			FontMetrics fm = g2d.getFontMetrics();

			// Starting at MIN_VALUE means a list holding only null or empty labels always counts
			// as fitting, so the search climbs to the 512 ceiling.
			int w = Integer.MIN_VALUE, h = Integer.MIN_VALUE;

			for (String s : text) {
				if (s == null || s.isEmpty())
					continue;

				Rectangle2D rect = fm.getStringBounds(s, g2d);
				w = Math.max(w, (int) rect.getWidth());
				h = Math.max(h, (int) rect.getHeight());
			}

			if (w < width && h < height) {
				min = test; // it fits, we set our minimum to at least this size
			}
			else {
				max = test - 1; // it doesn't fit, we will backtrack by one
			}
			test = (min + max + 1) / 2; // now recalculate the size
		}
		return new Font(fontName, flags, min);
	}

	/**
	 * The same for labels given as objects, each measured by its string form (null stays null).
	 */
	public static Font findBestFontForLabelList(Graphics2D g2d, String fontName, int flags, int width, int height, Object... labels) {
		String[] text = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
			text[i] = labels[i] == null ? null : labels[i].toString();
		return findBestFontForLabelList(g2d, fontName, flags, width, height, text);
	}

	/**
	 * This method converts a numeric Unicode value and a fallback character to a piece image.
	 * <ul>
	 * The conversion algorithm used is follows:-
	 * <li>A font is requested that can display the single unicode glyph</li>
	 * <li>If that font cannot be found, then the fallback character will be used instead</li>
	 * <li>The font size is the scale factor times the cell width</li>
	 * <li>The glyph is positioned on a larger buffered image (2X cell size) to avoid clipping</li>
	 * <li>The glyph is drawn in the foreground colour</li>
	 * <li>The image is centred to create the final clipped image</li>
	 * </ul>
	 *
	 * @param glyph -the unicode number of the glyph
	 * @param fallBack -alternative character
	 * @param scaleFactor -font size relative to the cell width
	 * @param bgColour -not used
	 * @param fgColour -color used for draw
	 * @param width -dimension of cell
	 * @param height -dimension of cell
	 * @return clipped image (same dimensions as cell)
	 */

	public static BufferedImage createPieceImage(int glyph, char fallBack, double scaleFactor, Color bgColour, Color fgColour, int width, int height) {
		BufferedImage imgPiece = new BufferedImage(2 * width, 2 * height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgPiece.getGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		String display = String.valueOf(Character.toChars(glyph));
		// A 0.8 scale on a 50-pixel cell gives a 40-point font.
		int fontSize = (int) (scaleFactor * width);

		Font font = null;
		Font preferredFont = new Font("Arial", Font.BOLD, fontSize);

		// canDisplayUpTo returns -1 when every character shows, so any other value means Arial
		// lacks the glyph and the installed fonts are scanned instead.
		if (preferredFont.canDisplayUpTo(display) != -1)
			font = findFontForGlyph(display, fontSize);
		else font = preferredFont;

		// Only reached when no installed font has the glyph; the fallback character is then drawn
		// in Arial.
		if (font == null) {
			font = preferredFont;
			display = String.valueOf(fallBack);
		}

		gfx.setFont(font);

		// The baseline sits a quarter cell in from the left and a quarter cell above the bottom of
		// the double-size canvas, leaving room for descenders and overhang before centring; e.g. a
		// 40x40 cell draws at (10, 70) on an 80x80 image.
		int x = width / 4;
		int y = 2 * height - height / 4;

		gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		gfx.setColor(fgColour);
		gfx.drawString(display, x, y);

		return ImageProcessing.centre(imgPiece, width, height);
	}

	/**
	 * The canvas is 2d square and the font size is d points; the result is trimmed to the drawn
	 * pixels, so its size depends on the glyph.
	 */
	public static BufferedImage glyphToImage(int glyph, int d) {
		return glyphToImage(Color.BLACK, glyph, d);
	}

	public static BufferedImage glyphToImage(Color colour, int glyph, int d) {
		String display = String.valueOf(Character.toChars(glyph));
		int fontSize = d;
		// If no installed font can show the glyph this is null, and setFont then keeps the
		// graphics default font.
		Font best = anyFontForGlyph(display, fontSize);

		BufferedImage glyphImage = new BufferedImage(2 * d, 2 * d, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) glyphImage.getGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		gfx.setFont(best);

		int x = d / 4;
		int y = 2 * d - d / 4;

		gfx.setColor(colour);
		gfx.drawString(display, x, y);

		// Called on a canvas whose glyph is drawn in the given colour, which is the colour named
		// here.
		ImageProcessing.avoidFill(glyphImage, 0, 0, colour, new Color(0, 0, 0, 0));

		return ImageProcessing.trim(glyphImage);
	}

	/*
	Draws the glyph centred at shrinking sizes with rising opacity, giving a glow effect.
	*/

	public static void glowingImage(Graphics2D g2d, int w, int h, Color glowColor, int glyph, int minWidth, int maxWidth, int step) {
		// Step count covers widths from maxWidth down towards minWidth; e.g. min 10, max 40, step
		// 10 gives 1 + round(29/10) = 4 steps.
		int numSteps = 1 + (int) Math.round((maxWidth - minWidth - 1) / (double) step);
		double[] transparency = new double[numSteps];
		int[] width = new int[numSteps];

		int w1 = maxWidth, i;

		// frac is chosen so that multiplying 255 by it numSteps times reaches 10, giving a
		// geometric fade of alpha from 255 down towards 10.
		double t = 255.0, frac = Math.exp(Math.log(10.0 / 255.0) / numSteps);

		for (i = 0; i < numSteps; i++) {
			// Alpha is stored in reverse, so the largest glyph, drawn first, is the faintest and
			// each smaller one drawn over it is more opaque.
			transparency[numSteps - 1 - i] = t;
			t *= frac;

			// The width array is filled but never read; the draw loop recomputes each size from
			// maxWidth - i*step.
			width[i] = w1;
			w1 -= step;
		}

		for (i = 0; i < transparency.length; i++) {
			Color c = new Color(glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), (int) Math.round(transparency[i]));
			BufferedImage bi = glyphToImage(c, glyph, maxWidth - i * step);
			// Each image is centred on the w by h area by its own trimmed size.
			g2d.drawImage(bi, (w - bi.getWidth()) / 2, (h - bi.getHeight()) / 2, null);
		}
	}

	/***
	 * This method writes one PNG image file per installed font able to display a single glyph, named after the supplied path followed by "_", the font name and ".png".
	 *
	 * @param glyph
	 * @param bgColour
	 * @param fgColour
	 * @param width
	 * @param height
	 * @param path
	 * @throws IOException
	 */

	public static void createGlyphImages(int glyph, Color bgColour, Color fgColour, int width, int height, String path) throws IOException {
		String display = String.valueOf(Character.toChars(glyph));
		// This estimated size only selects which fonts have the glyph; each image is then drawn at
		// the size fitted by findBestFontForLabelList.
		int fontSize = (int) (0.9 * width);

		List<Font> fonts = allFontsForGlyph(display, fontSize);

		for (Font estimatedFont : fonts) {
			BufferedImage imgPiece = new BufferedImage(2 * width, 2 * height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gfx = (Graphics2D) imgPiece.getGraphics();

			gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			Font best = findBestFontForLabelList(gfx, estimatedFont.getFontName(), estimatedFont.getStyle(), width, height, display);
			gfx.setFont(best);

			int x = width / 4;
			int y = 2 * height - height / 4;

			// A null background leaves the canvas transparent.
			if (bgColour != null) {
				gfx.setPaint(bgColour);
				gfx.fillRect(0, 0, 2 * width, 2 * height);
			}

			gfx.setColor(fgColour);
			gfx.drawString(display, x, y);

			ImageProcessing.avoidFill(imgPiece, 0, 0, fgColour, new Color(0, 0, 0, 0));
			BufferedImage result = ImageProcessing.centre(imgPiece, width, height);

			// Fonts sharing a name overwrite the same file.
			File outputfile = new File(path + "_" + best.getFontName() + ".png");
			ImageIO.write(result, "png", outputfile);
		}
	}

	/**
	 * This method converts <b>display</b> string to an image.
	 * <ul>
	 * The conversion algorithm used is follows:-
	 * <li>The font size is the scale factor times the cell width, divided by the character count</li>
	 * <li>The text is positioned on a larger buffered image (2X cell size) to avoid clipping</li>
	 * <li>The text is drawn in the foreground colour</li>
	 * <li>The image is centred to create the final clipped image</li>
	 * </ul>
	 *
	 * @param fontName -preferred font
	 * @param display -text label
	 * @param scaleFactor -font size relative to the cell width
	 * @param fgColour -color used for draw
	 * @param width -dimension of cell
	 * @param height -dimension of cell
	 * @return clipped image (same dimensions as cell)
	 */
	public static BufferedImage createTextImage(String fontName, String display, double scaleFactor, Color fgColour, int width, int height) {
		BufferedImage imgText = new BufferedImage(2 * width, 2 * height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Determine the font so as to fit in the specified cell

		int fontSize = (int) (scaleFactor * width / display.length());
		Font font = new Font(fontName, Font.BOLD, fontSize);

		gfx.setFont(font);

		int x = width / 4;
		int y = 2 * height - height / 4;

		gfx.setColor(fgColour);
		gfx.drawString(display, x, y);

		return ImageProcessing.centre(imgText, width, height);
	}

	public static BufferedImage createShadowedText(String display, double scaleFactor, Color fgColour, int width, int height) {
		Color bgColour = new Color(0, 0, 0, 0);

		BufferedImage imgText = new BufferedImage(2 * width, 2 * height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Determine the font so as to fit in the specified cell
		int fontSize = (int) (scaleFactor * width / display.length());
		Font font = new Font("Arial", Font.BOLD, fontSize);

		gfx.setFont(font);

		int x = width / 4;
		int y = 2 * height - height / 4;

		gfx.setPaint(bgColour);
		// Fills only the top-left cell-sized quarter, with a fully transparent colour.
		gfx.fillRect(0, 0, width, height);

		// Brighter copy offset up-left and darker copy down-right, then the true colour on top,
		// give a bevelled look.
		gfx.setColor(fgColour.brighter());
		gfx.drawString(display, x - 1, y - 1);

		gfx.setColor(fgColour.darker());
		gfx.drawString(display, x + 1, y + 1);

		gfx.setColor(fgColour);
		gfx.drawString(display, x, y);

		return ImageProcessing.trim2(imgText);
	}

	public static BufferedImage createTextImage(String display, double scaleFactor, Color fgColour, int width, int height) {
		return createTextImage("Arial", display, scaleFactor, fgColour, width, height);
	}

	/**
	 * One shared 1x1 graphics context exists only to measure strings; it is not synchronised, so
	 * concurrent callers can race on its font.
	 */
	private static final BufferedImage METRICS_IMG = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	private static final Graphics2D METRICS_GFX = METRICS_IMG.createGraphics();

	public static Rectangle2D boundingBox(Font font, String text) {
		METRICS_GFX.setFont(font);
		FontMetrics fm = METRICS_GFX.getFontMetrics();
		Rectangle2D r = fm.getStringBounds(text, METRICS_GFX);

		return r;
	}

	public static BufferedImage createTextImage(String display, Font font, Color fgColour) {
		Rectangle2D bounds = boundingBox(font, display);

		int width = (int) Math.ceil(bounds.getWidth());
		int height = (int) Math.ceil(bounds.getHeight());

		BufferedImage imgText = new BufferedImage(width + 1, height + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx;
		gfx = (Graphics2D) imgText.getGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// String bounds start above the baseline (negative y), so negating them moves the text's
		// top-left to the image origin; the extra pixel in each dimension absorbs truncation.
		int x = -(int) bounds.getX();
		int y = -(int) bounds.getY();

		gfx.setFont(font);
		gfx.setColor(fgColour);
		gfx.drawString(display, x, y);

		return imgText;
	}

	public static final String[] lines(String src, Graphics2D g2d, int width) {
		List<String> lines = new ArrayList<String>();
		FontMetrics fm = g2d.getFontMetrics();
		StringBuilder sb = new StringBuilder();

		// Splits on single whitespace characters, so runs of spaces yield empty words. A word
		// wider than width still gets its own line rather than being broken.
		for (String t : src.split("[\\s]"))
			if (sb.length() == 0)
				sb.append(t);
			else if (fm.getStringBounds(sb.toString() + " " + t, g2d).getWidth() <= width)
				sb.append(" ").append(t);
			else {
				if (sb.length() > 0)
					lines.add(sb.toString());

				sb.setLength(0);
				sb.append(t);
			}

		if (sb.length() > 0)
			lines.add(sb.toString());

		return lines.toArray(new String[0]);
	}

	public static BufferedImage createWrappedTextImage(String display, Font font, Color fgColour, int width, int height, boolean isCentred, boolean isNaturalSpacing) {
		Color bgColour = new Color(31, 41, 59, 26);
		BufferedImage imgText = new BufferedImage(2 * width, 4 * height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();

		gfx.setFont(font);

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (display.length() > 0) {
			int actH = 0;
			String[] lines = lines(display, gfx, width);
			// Text wrapping to zero lines (e.g. only whitespace) draws nothing, so dh is then 0.
			int dh = lines.length == 0 ? 0 : height / lines.length;

			gfx.setPaint(bgColour);
			gfx.fillRect(0, 0, width, height);

			gfx.setColor(fgColour);

			for (int i = 0; i < lines.length; i++)
				if (isNaturalSpacing) {
					// Natural spacing draws from x = width/2, below row height, advancing by each
					// line's measured height; the double-width, quadruple-height canvas leaves
					// room around it.
					gfx.drawString(lines[i], width / 2, height + actH);
					actH += gfx.getFontMetrics().getStringBounds(lines[i], gfx).getHeight();
				}
				else {
					int actW = (int) gfx.getFontMetrics().getStringBounds(lines[i], gfx).getWidth();
					// Centred lines put their midpoint at x = width, the horizontal centre of the
					// double-width canvas.
					gfx.drawString(lines[i], isCentred ? width - actW / 2 : width / 2, height + dh * i);
				}
		}

		ImageProcessing.makeTransparent(imgText);

		if (isCentred)
			return ImageProcessing.centre(imgText, width, height);
		else return ImageProcessing.trim(imgText);
	}

	public static BufferedImage createWrappedTextImage(String display, Font font, Color fgColour, int width, int height, boolean isCentred) {
		return createWrappedTextImage(display, font, fgColour, width, height, isCentred, false);
	}

	public static BufferedImage createWrappedTextImage(String display, Font font, Color fgColour, int width, int height) {
		return createWrappedTextImage(display, font, fgColour, width, height, true);
	}

	/**
	 * Returns null for empty input. The first guess is twice the square root of the area per
	 * character; e.g. 200x100 for 50 characters gives area 400 per character and size 40.
	 */
	public static Font bestFontForLinearText(String display, int width, int height) {
		BufferedImage imgText = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();

		if (display == null || display.isEmpty())
			return null;

		int area = width * height;
		int apc = area / display.length();
		int fontSize = (int) Math.sqrt(apc) * 2;

		// Use binary search to find the best font size

		int lb = 1;
		int ub = fontSize;

		// Search is lb fits, ub does not; once the midpoint falls back to lb that size is
		// returned. If the first guess is 1, the loop is skipped and null is returned.
		while (lb < ub) {
			Font font = new Font("Arial", Font.BOLD, fontSize);

			if (fontSize == lb)
				return font;

			gfx.setFont(font);

			Rectangle2D r = gfx.getFontMetrics().getStringBounds(display, gfx);

			if (r.getWidth() <= width && r.getHeight() <= height)
				lb = fontSize;
			else ub = fontSize;

			fontSize = (lb + ub) / 2;
		}

		return null;
	}

	/**
	 * Starts at 16 within 1..244 and fits the widest line and the summed rounded-up line heights;
	 * the widths and heights arrays are filled but not read.
	 */
	public static Font bestFontForPrewrappedText(String[] lines, int width, int height) {
		BufferedImage imgText = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();
		int fontSize = 16;

		// Use binary search to find the best font size

		int lb = 1;
		int ub = 244;

		while (lb < ub) {
			Font font = new Font("Arial", Font.BOLD, fontSize);

			if (fontSize == lb)
				return font;

			gfx.setFont(font);

			double maxW = -1;
			double sumH = 0.0;
			int[] heights = new int[lines.length];
			int[] widths = new int[lines.length];
			int count = 0;

			for (String line : lines) {
				Rectangle2D r = gfx.getFontMetrics().getStringBounds(line, gfx);
				maxW = Math.max(maxW, r.getWidth());
				sumH += Math.ceil(r.getHeight());
				widths[count] = (int) Math.ceil(r.getWidth());
				heights[count++] = (int) Math.ceil(r.getHeight());
			}

			if (maxW <= width && sumH <= height)
				lb = fontSize;
			else ub = fontSize;

			fontSize = (lb + ub) / 2;
		}

		return null;
	}

	/**
	 * Rewraps the text at each trial size before measuring, since wrapping depends on the font. An
	 * empty string divides by zero here.
	 */
	public static Font bestFontForWrappedText(String display, int width, int height) {
		BufferedImage imgText = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = (Graphics2D) imgText.getGraphics();

		int area = width * height;
		int apc = area / display.length();

		int fontSize = (int) Math.sqrt(apc) * 2;

		// Use binary search to find the best font size

		int lb = 1;
		int ub = fontSize;

		while (lb < ub) {
			Font font = new Font("Arial", Font.BOLD, fontSize);

			if (fontSize == lb)
				return font;

			gfx.setFont(font);

			double maxW = -1;
			double sumH = 0.0;
			String[] lines = lines(display, gfx, width);
			int[] heights = new int[lines.length];
			int[] widths = new int[lines.length];
			int count = 0;

			for (String line : lines) {
				Rectangle2D r = gfx.getFontMetrics().getStringBounds(line, gfx);
				maxW = Math.max(maxW, r.getWidth());
				sumH += Math.ceil(r.getHeight());
				widths[count] = (int) Math.ceil(r.getWidth());
				heights[count++] = (int) Math.ceil(r.getHeight());
			}

			if (maxW <= width && sumH <= height)
				lb = fontSize;
			else ub = fontSize;

			fontSize = (lb + ub) / 2;
		}

		return null;
	}

	public static void renderLines(Graphics2D gfx, String[] lines, Font font, Color fgColour, int xoff, int yoff, int width, int height, Justification j) {
		double SF = 1.0;

		gfx.setFont(font);

		double maxW = -1;
		double sumH = 0.0;

		for (String line : lines) {
			Rectangle2D r = gfx.getFontMetrics().getStringBounds(line, gfx);
			maxW = Math.max(maxW, r.getWidth());
			sumH += Math.ceil(SF * r.getHeight());
		}

		// Vertical offset before the first line; a negative value means the lines overflow the
		// height.
		int h = (int) (height - sumH) / 2;

		switch (j) {
			case TOP:
				h = 0;
				break;
			case BOTTOM:
				h = (int) (height - sumH);
				break;
			default:
				h = (int) (height - sumH) / 2;
				break;
		}

		gfx.setColor(fgColour);

		for (int i = 0; i < lines.length; i++) {
			// h is advanced before drawing, so it marks each line's baseline at the bottom of its
			// measured box rather than its top.
			h += Math.ceil(SF * gfx.getFontMetrics().getStringBounds(lines[i], gfx).getHeight());

			// All lines share one x computed from the widest line, so the block moves as a whole
			// and shorter lines stay left-aligned within it.
			int x = (int) (width - maxW) / 2;

			switch (j) {
				case LEFT:
					x = 0;
					break;
				case RIGHT:
					x = (int) (width - maxW);
					break;
				default:
					x = (int) (width - maxW) / 2;
					break;
			}

			gfx.drawString(lines[i], xoff + x, yoff + h);
		}
	}

	public static BufferedImage renderLines(String[] lines, Font font, Color fgColour, int width, int height, Justification j) {
		BufferedImage bi = new BufferedImage(width, height * 2, BufferedImage.TYPE_INT_ARGB);
		// Laying out over 1.5 times the height on a double-height image, then trimming, keeps
		// overflowing lines from being clipped.
		renderLines(bi.createGraphics(), lines, font, fgColour, 0, 0, width, height * 3 / 2, j);
		return ImageProcessing.trim(bi);
	}

	public static void renderForSmallSpace(Graphics2D gfx, String display, int fontSize, Color fgColour, int xoff, int yoff, int width, int height, Justification j) {
		double SF = 1.0;

		// Empty text returns early; whitespace-only text still passes and draws nothing.
		if (display.length() == 0)
			return;

		gfx.setFont(new Font("Arial", Font.BOLD, fontSize));

		double maxW = -1;
		double sumH = 0.0;

		String[] lines = lines(display, gfx, width);

		for (String line : lines) {
			Rectangle2D r = gfx.getFontMetrics().getStringBounds(line, gfx);
			maxW = Math.max(maxW, r.getWidth());
			sumH += Math.ceil(SF * r.getHeight());
		}

		int h = (int) (height - sumH) / 2;

		switch (j) {
			case TOP:
				h = 0;
				break;
			case BOTTOM:
				h = (int) (height - sumH);
				break;
			default:
				h = (int) (height - sumH) / 2;
				break;
		}

		gfx.setColor(fgColour);

		for (int i = 0; i < lines.length; i++) {
			h += Math.ceil(SF * gfx.getFontMetrics().getStringBounds(lines[i], gfx).getHeight());

			int x = (int) (width - maxW) / 2;

			switch (j) {
				case LEFT:
					x = 0;
					break;
				case RIGHT:
					x = (int) (width - maxW);
					break;
				default:
					x = (int) (width - maxW) / 2;
					break;
			}

			gfx.drawString(lines[i], xoff + x, yoff + h);
		}
	}

	/**
	 * Horizontal values affect only x and vertical values only y; any value not named in a switch,
	 * including the CENTRE ones, centres on that axis.
	 */
	public enum Justification {
		LEFT, CENTRE_X, RIGHT, TOP, CENTRE_Y, BOTTOM
	}
}
