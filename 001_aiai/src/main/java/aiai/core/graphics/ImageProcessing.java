package aiai.core.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.util.ArrayDeque;

/**
 * Static helpers that scale, trim, turn, recolour and make transparent BufferedImages, and draw
 * glowing outlines and arrows. Methods that return an image leave their argument unchanged;
 * methods that return nothing change the image they are given.
 */
public final class ImageProcessing {

	private ImageProcessing() {}

	/**
	 * How an image is fitted into a box of another shape. The image keeps its proportions.
	 */
	public enum Fit {
		/** Scaled to fit inside the box; the rest is filled with the colour of the image's top-left pixel. */
		PAD,
		/** Scaled to fit inside the box; the rest is left transparent. */
		TRANSPARENT_PAD,
		/** Scaled to cover the box; what overhangs is cut off equally on both sides. */
		TRUNCATE
	}

	// ===========================================================
	// Loading and copying
	// ===========================================================

	/**
	 * Waits until an image still being delivered by its producer (e.g. one made by
	 * Toolkit.createImage) is complete. A BufferedImage holds its pixels already and is returned
	 * at once, as is null.
	 */
	public static <T extends Image> T awaitLoad(T img) {
		if (img == null || img instanceof BufferedImage) return img;
		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.prepareImage(img, -1, -1, null);
		// The loop ends when the image is complete or its first frame is in, or on error or abort.
		// A failed image is returned as it is.
		while ((tk.checkImage(img, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS
				| ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so callers still see it.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return img;
	}

	/**
	 * @return a copy with its own pixels and the same colour model (a plain BufferedImage even
	 *         when img is of a subclass).
	 */
	public static BufferedImage deepCopy(BufferedImage img) {
		ColorModel cm = img.getColorModel();
		// copyData(null) makes a new raster, so the copy shares no pixels with img.
		return new BufferedImage(cm, img.copyData(null), cm.isAlphaPremultiplied(), null);
	}

	/**
	 * @return a TYPE_INT_ARGB copy, so transparency can be written into it.
	 */
	public static BufferedImage copyWithAlpha(BufferedImage img) {
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = copy.createGraphics();
		g2d.drawImage(img, 0, 0, null);
		g2d.dispose();
		return copy;
	}

	// ===========================================================
	// Scaling, trimming and centring
	// ===========================================================

	/**
	 * Scales the image into a width by height ARGB image as fit says. A null image gives null.
	 */
	public static BufferedImage scaledImage(BufferedImage img, int width, int height, Fit fit) {
		if (img == null) return null;
		int w = Math.max(1, width), h = Math.max(1, height);
		int sw = img.getWidth(), sh = img.getHeight();
		// Fitting 200x100 into 50x50: PAD uses 0.25, giving 50x25 at (0, 12). TRUNCATE uses 0.5,
		// giving 100x50 at (-25, 0).
		double scale = fit == Fit.TRUNCATE
				? Math.max((double) w / sw, (double) h / sh)
				: Math.min((double) w / sw, (double) h / sh);
		int dw = Math.max(1, (int) Math.round(sw * scale));
		int dh = Math.max(1, (int) Math.round(sh * scale));

		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = result.createGraphics();
		if (fit == Fit.PAD) {
			// The fill keeps the corner pixel's alpha, so a clear corner pads with clear.
			g2d.setColor(new Color(img.getRGB(0, 0), true));
			g2d.fillRect(0, 0, w, h);
		}
		g2d.drawImage(resize(img, dw, dh), (w - dw) / 2, (h - dh) / 2, null);
		g2d.dispose();
		return result;
	}

	/**
	 * Draws the image, scaled into width by height as fit says, at the origin of g2d.
	 */
	public static void scaledImage(Graphics2D g2d, BufferedImage img, int width, int height, Fit fit) {
		BufferedImage scaled = scaledImage(img, width, height, fit);
		if (scaled != null) g2d.drawImage(scaled, 0, 0, null);
	}

	/**
	 * Scales the image to fit a size by size square, transparently padded, and turns it through
	 * 180 degrees when flip is set.
	 */
	public static BufferedImage scaledImageWithFlip(BufferedImage img, int size, boolean flip) {
		BufferedImage scaled = scaledImage(img, size, size, Fit.TRANSPARENT_PAD);
		return flip && scaled != null ? rotate180(scaled) : scaled;
	}

	/**
	 * Resizes to exactly w by h. Large reductions go in halving steps, so that every source pixel
	 * contributes and thin lines do not break up.
	 */
	private static BufferedImage resize(BufferedImage img, int w, int h) {
		BufferedImage current = img;
		int cw = img.getWidth(), ch = img.getHeight();
		// A 400 square reduced to 50 goes 200, 100, 50, each step a bilinear draw.
		while (cw / 2 >= w && ch / 2 >= h) {
			cw /= 2;
			ch /= 2;
			current = drawScaled(current, cw, ch);
		}
		// If no halving step ran, drawScaled still runs, so the result is never img itself.
		if (cw == w && ch == h && current != img) return current;
		return drawScaled(current, w, h);
	}

	private static BufferedImage drawScaled(BufferedImage img, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = out.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.drawImage(img, 0, 0, w, h, null);
		g2d.dispose();
		return out;
	}

	/**
	 * Cuts away the fully transparent border. An image with no visible pixel gives a 1x1
	 * transparent image.
	 */
	public static BufferedImage trim(BufferedImage img) {
		return cropToBounds(img, 0, true);
	}

	/**
	 * Cuts away the border that has the same colour as the top-left pixel, whatever that colour
	 * is (for a transparent corner this is the same as trim).
	 */
	public static BufferedImage trim2(BufferedImage img) {
		return cropToBounds(img, img.getRGB(0, 0), false);
	}

	/**
	 * Crops to the smallest box holding every pixel that differs from the border value: any pixel
	 * with alpha when byAlpha is set, otherwise any pixel other than the given ARGB value.
	 */
	private static BufferedImage cropToBounds(BufferedImage img, int border, boolean byAlpha) {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		int minX = w, minY = h, maxX = -1, maxY = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				boolean keep = byAlpha ? (p >>> 24) != 0 : p != border;
				if (!keep) continue;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
		// Nothing kept gives a 1x1 clear image rather than a zero-sized one, which BufferedImage
		// does not allow.
		if (maxX < 0) return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		BufferedImage out = new BufferedImage(maxX - minX + 1, maxY - minY + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = out.createGraphics();
		g2d.drawImage(img, -minX, -minY, null);
		g2d.dispose();
		return out;
	}

	/**
	 * Trims the image and centres what is left on a transparent width by height image; anything
	 * larger than the box is clipped equally on both sides.
	 */
	public static BufferedImage centre(BufferedImage img, int width, int height) {
		BufferedImage trimmed = trim(img);
		BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = out.createGraphics();
		// When the trimmed image is larger than the box, the offset is negative, clipping it
		// equally on both sides.
		g2d.drawImage(trimmed, (width - trimmed.getWidth()) / 2, (height - trimmed.getHeight()) / 2, null);
		g2d.dispose();
		return out;
	}

	// ===========================================================
	// Turning and mirroring
	// ===========================================================

	/**
	 * Turns the image by angle radians (clockwise on screen) about its centre, on a canvas of
	 * the same size; corners that turn outside it are cut off.
	 */
	public static BufferedImage rotate(BufferedImage img, double angle) {
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = out.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.drawImage(img, AffineTransform.getRotateInstance(angle, w / 2.0, h / 2.0), null);
		g2d.dispose();
		return out;
	}

	public static BufferedImage rotate180(BufferedImage img) {
		return remap(img, img.getWidth(), img.getHeight(), 2);
	}

	public static BufferedImage rotateClockwise90(BufferedImage img) {
		return remap(img, img.getHeight(), img.getWidth(), 1);
	}

	public static BufferedImage rotateAnticlockwise90(BufferedImage img) {
		return remap(img, img.getHeight(), img.getWidth(), 3);
	}

	/**
	 * Mirrors in the horizontal axis: top to bottom (what faces up then faces down).
	 */
	public static BufferedImage mirrorH(BufferedImage img) {
		return remap(img, img.getWidth(), img.getHeight(), 5);
	}

	/**
	 * Mirrors in the vertical axis: left to right (what faces right then faces left).
	 */
	public static BufferedImage mirrorV(BufferedImage img) {
		return remap(img, img.getWidth(), img.getHeight(), 4);
	}

	/**
	 * Copies every pixel to its place in a w by h ARGB image: 1 turns a quarter clockwise, 2 a
	 * half, 3 a quarter anticlockwise, 4 mirrors left to right and 5 top to bottom.
	 */
	private static BufferedImage remap(BufferedImage img, int w, int h, int how) {
		int sw = img.getWidth(), sh = img.getHeight();
		int[] src = img.getRGB(0, 0, sw, sh, null, 0, sw);
		int[] dst = new int[w * h];
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int tx, ty;
				switch (how) {
					// A quarter turn clockwise swaps the sides: in a 3x2 source, pixel (0, 0)
					// lands at (1, 0) of the 2x3 result.
					case 1: tx = sh - 1 - y; ty = x; break;
					case 2: tx = sw - 1 - x; ty = sh - 1 - y; break;
					case 3: tx = y; ty = sw - 1 - x; break;
					case 4: tx = sw - 1 - x; ty = y; break;
					default: tx = x; ty = sh - 1 - y; break;
				}
				dst[ty * w + tx] = src[y * sw + x];
			}
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		out.setRGB(0, 0, w, h, dst, 0, w);
		return out;
	}

	// ===========================================================
	// Transparency
	// ===========================================================

	/**
	 * Makes the background transparent: the colour of the first visible pixel met on the border
	 * (corners first) is taken as background, and every pixel of about that colour that the
	 * border reaches through such pixels or clear ones is cleared. Areas of that colour enclosed
	 * by other colours stay.
	 */
	public static void makeTransparent(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		Integer bg = null;
		int[] corners = { 0, w - 1, (h - 1) * w, h * w - 1 };
		// The corners are tried first, in the order top-left, top-right, bottom-left,
		// bottom-right.
		for (int i : corners)
			if ((px[i] >>> 24) != 0) { bg = px[i]; break; }
		// The rest of the border is then searched in scan order, but only while no background has
		// been found.
		for (int i = 0; bg == null && i < px.length; i++) {
			int x = i % w, y = i / w;
			if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && (px[i] >>> 24) != 0) bg = px[i];
		}
		if (bg == null) return;

		boolean[] seen = new boolean[w * h];
		ArrayDeque<Integer> todo = new ArrayDeque<>();
		// Every border pixel is a seed. Corners are pushed twice; seen skips the repeat.
		for (int x = 0; x < w; x++) {
			todo.push(x);
			todo.push((h - 1) * w + x);
		}
		for (int y = 0; y < h; y++) {
			todo.push(y * w);
			todo.push(y * w + w - 1);
		}
		while (!todo.isEmpty()) {
			int i = todo.pop();
			if (seen[i]) continue;
			seen[i] = true;
			// Clear pixels pass and are cleared again, so the fill crosses transparent gaps. A
			// visible pixel of another colour stops it.
			if ((px[i] >>> 24) != 0 && !similar(px[i], bg, 24)) continue;
			px[i] = 0;
			int x = i % w, y = i / w;
			if (x > 0) todo.push(i - 1);
			if (x < w - 1) todo.push(i + 1);
			if (y > 0) todo.push(i - w);
			if (y < h - 1) todo.push(i + w);
		}
		img.setRGB(0, 0, w, h, px, 0, w);
	}

	/**
	 * Clears every pixel in the top-left width by height area whose red, green, blue and alpha are
	 * exactly the given values.
	 */
	public static void makeTransparent(BufferedImage img, int width, int height, int[] rgba) {
		// When rgba has only three entries, the alpha is 255.
		int target = argb(rgba, 255);
		forEachPixel(img, width, height, p -> p == target ? 0 : p);
	}

	/**
	 * Clears green-screen pixels: those whose green clearly outweighs both red and blue.
	 */
	public static void makeGreenTransparent(BufferedImage img) {
		forEachPixel(img, img.getWidth(), img.getHeight(), p -> {
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			// (40, 150, 60) is cleared. (120, 150, 60) is kept because 150 is not above 120 + 48.
			return g > 96 && g > r + 48 && g > b + 48 ? 0 : p;
		});
	}

	/**
	 * Clears the light pixels (those Colours.isBright counts as bright) in the top-left width by
	 * height area.
	 */
	public static void makeLightTransparent(BufferedImage img, int width, int height) {
		forEachPixel(img, width, height, p -> isLight(p) ? 0 : p);
	}

	/**
	 * Clears the pixels whose red, green and blue are all within tolerance of 255.
	 */
	public static void makeWhiteishTransparent(BufferedImage img, int tolerance) {
		// A tolerance of 10 clears pixels with every channel 245 or more.
		int min = 255 - tolerance;
		forEachPixel(img, img.getWidth(), img.getHeight(), p -> ((p >> 16) & 0xff) >= min
				&& ((p >> 8) & 0xff) >= min && (p & 0xff) >= min ? 0 : p);
	}

	/**
	 * Clears the nearly invisible pixels (alpha below 32), so that faint specks and the hidden
	 * colour of clear pixels do not show as fringes once the image is scaled.
	 */
	public static void fixTransparency(BufferedImage img) {
		forEachPixel(img, img.getWidth(), img.getHeight(), p -> (p >>> 24) < 32 ? 0 : p);
	}

	/**
	 * A faded copy of the same size: every pixel's opacity is scaled by alpha / 255, so an opaque
	 * pixel ends with the given alpha. Used for inactive or shadow pieces.
	 */
	public static BufferedImage shrimpify(BufferedImage img, int alpha) {
		BufferedImage out = copyWithAlpha(img);
		int a = Math.max(0, Math.min(255, alpha));
		// With alpha 90, an opaque pixel ends at 90 and one at 128 ends at 45.
		forEachPixel(out, out.getWidth(), out.getHeight(), p -> (((p >>> 24) * a / 255) << 24) | (p & 0xffffff));
		return out;
	}

	/**
	 * The pixels of after that differ from before, on a transparent ground: drawn over before, it
	 * gives after. A missing or differently sized before gives a copy of after; a null after gives
	 * null.
	 */
	public static BufferedImage diff(BufferedImage before, BufferedImage after) {
		if (after == null) return null;
		if (before == null || before.getWidth() != after.getWidth() || before.getHeight() != after.getHeight())
			return copyWithAlpha(after);
		int w = after.getWidth(), h = after.getHeight();
		int[] a = before.getRGB(0, 0, w, h, null, 0, w);
		int[] b = after.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < b.length; i++)
			if (a[i] == b[i]) b[i] = 0;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		out.setRGB(0, 0, w, h, b, 0, w);
		return out;
	}

	// ===========================================================
	// Recolouring
	// ===========================================================

	/**
	 * Paints the visible light pixels of the top-left width by height area in the given colour
	 * (red, green, blue, alpha); a pixel's own opacity scales the new alpha.
	 */
	public static void changeLightPixels(BufferedImage img, int width, int height, int[] rgba) {
		forEachPixel(img, width, height, p -> (p >>> 24) != 0 && isLight(p) ? recolour(p, rgba) : p);
	}

	/**
	 * Paints the visible dark pixels of the top-left width by height area in the given colour.
	 */
	public static void changeDarkPixels(BufferedImage img, int width, int height, int[] rgba) {
		forEachPixel(img, width, height, p -> (p >>> 24) != 0 && !isLight(p) ? recolour(p, rgba) : p);
	}

	/**
	 * Paints every visible pixel of the top-left width by height area in the given colour, giving
	 * a silhouette.
	 */
	public static void changeOpaquePixels(BufferedImage img, int width, int height, int[] rgba) {
		forEachPixel(img, width, height, p -> (p >>> 24) != 0 ? recolour(p, rgba) : p);
	}

	/**
	 * Paints the light pixels in one colour and the dark ones in another, e.g. a piece's body and
	 * its outline.
	 */
	public static void changeLightAndDarkPixels(BufferedImage img, int[] lightRgba, int[] darkRgba) {
		forEachPixel(img, img.getWidth(), img.getHeight(),
				p -> (p >>> 24) == 0 ? p : recolour(p, isLight(p) ? lightRgba : darkRgba));
	}

	/**
	 * @return a copy seen through a filter of the given colour: each channel is scaled by the
	 *         filter's channel / 255, alpha kept.
	 */
	public static BufferedImage filter(BufferedImage img, Color colour) {
		BufferedImage out = copyWithAlpha(img);
		int fr = colour.getRed(), fg = colour.getGreen(), fb = colour.getBlue();
		forEachPixel(out, out.getWidth(), out.getHeight(), p -> (p & 0xff000000)
				| ((((p >> 16) & 0xff) * fr / 255) << 16) | ((((p >> 8) & 0xff) * fg / 255) << 8) | ((p & 0xff) * fb / 255));
		return out;
	}

	/**
	 * @return a grey copy, each pixel at its perceived brightness, keeping its alpha.
	 */
	public static BufferedImage toGreyscale(BufferedImage img) {
		BufferedImage out = copyWithAlpha(img);
		forEachPixel(out, out.getWidth(), out.getHeight(), p -> {
			int v = brightness(p);
			return (p & 0xff000000) | (v << 16) | (v << 8) | v;
		});
		return out;
	}

	// ===========================================================
	// Filling, outlining and contracting shapes
	// ===========================================================

	/**
	 * Flood-fills from (x, y): every pixel reached through pixels whose colour (alpha included) is
	 * not exactly avoid is set to fill. Pixels of the avoid colour bound the fill.
	 */
	public static void avoidFill(BufferedImage img, int x, int y, Color avoid, Color fill) {
		int w = img.getWidth(), h = img.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		int wall = avoid.getRGB(), paint = fill.getRGB();
		boolean[] seen = new boolean[w * h];
		ArrayDeque<Integer> todo = new ArrayDeque<>();
		todo.push(y * w + x);
		while (!todo.isEmpty()) {
			int i = todo.pop();
			if (seen[i]) continue;
			seen[i] = true;
			// The wall test compares alpha too, so a wall colour at another alpha does not stop
			// the fill.
			if (px[i] == wall) continue;
			px[i] = paint;
			int cx = i % w, cy = i / w;
			if (cx > 0) todo.push(i - 1);
			if (cx < w - 1) todo.push(i + 1);
			if (cy > 0) todo.push(i - w);
			if (cy < h - 1) todo.push(i + w);
		}
		img.setRGB(0, 0, w, h, px, 0, w);
	}

	/**
	 * Adds a one pixel outline in the given colour around the visible shape: each clear pixel
	 * next to a visible one (across an edge) is painted. Repeated calls thicken the outline.
	 */
	public static void outline(BufferedImage img, int r, int g, int b, int a) {
		outline(img, new int[] { r, g, b, a });
	}

	public static void outline(BufferedImage img, int[] rgba) {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		// Edges are read from the old pixels and written to the copy, so one call adds exactly one
		// ring.
		int[] out = px.clone();
		int colour = argb(rgba, 255);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if ((px[i] >>> 24) != 0) continue;
				// Only the four side neighbours count; a pixel touching the shape only at a corner
				// stays clear.
				boolean edge = (x > 0 && (px[i - 1] >>> 24) != 0) || (x < w - 1 && (px[i + 1] >>> 24) != 0)
						|| (y > 0 && (px[i - w] >>> 24) != 0) || (y < h - 1 && (px[i + w] >>> 24) != 0);
				if (edge) out[i] = colour;
			}
		}
		img.setRGB(0, 0, w, h, out, 0, w);
	}

	/**
	 * Shrinks the visible shape by clearing, pixels pixels deep, every visible pixel that touches
	 * a clear pixel or the edge of the image.
	 */
	public static void contractImage(BufferedImage img, int pixels) {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		for (int step = 0; step < pixels; step++) {
			// Each step reads the previous state, so one step removes exactly one layer.
			int[] next = px.clone();
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = y * w + x;
					if ((px[i] >>> 24) == 0) continue;
					// Pixels on the image edge are settled before any neighbour is read, so no
					// index falls outside the array.
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1
							|| (px[i - 1] >>> 24) == 0 || (px[i + 1] >>> 24) == 0
							|| (px[i - w] >>> 24) == 0 || (px[i + w] >>> 24) == 0;
					if (edge) next[i] = 0;
				}
			}
			px = next;
		}
		img.setRGB(0, 0, w, h, px, 0, w);
	}

	// ===========================================================
	// Drawing
	// ===========================================================

	/**
	 * Strokes the shape several times, from maxWidth down to minWidth in steps of step pixels,
	 * with the opacity rising from faint to the colour's own, so the outline seems to glow. The
	 * stroke is restored afterwards; the colour is left at the last, most opaque one.
	 */
	public static void drawWithGlowingOutline(Graphics2D g2d, Color colour, Shape shape, int minWidth, int maxWidth, int step) {
		int st = Math.max(1, step);
		// min 2, max 10 and step 2 give 1 + round(3.5) = 5 strokes, 10, 8, 6, 4 and 2 wide.
		int numSteps = Math.max(1, 1 + (int) Math.round((maxWidth - minWidth - 1) / (double) st));
		// Each stroke is frac times as opaque as the next, with frac^numSteps = 10/255. For 5
		// steps frac is about 0.52, so alphas run from about 19 up to 255.
		double frac = Math.exp(Math.log(10.0 / 255.0) / numSteps);
		double[] alpha = new double[numSteps];
		double t = 255.0;
		for (int i = 0; i < numSteps; i++) {
			alpha[numSteps - 1 - i] = t;
			t *= frac;
		}
		Stroke saved = g2d.getStroke();
		Object aa = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < numSteps; i++) {
			// Widths never drop below minWidth or 1.
			int width = Math.max(Math.max(1, minWidth), maxWidth - i * st);
			int a = (int) Math.round(alpha[i] * colour.getAlpha() / 255.0);
			g2d.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), a));
			g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.draw(shape);
		}
		g2d.setStroke(saved);
		// If no antialiasing hint was set before, the hint is left on.
		if (aa != null) g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}

	/**
	 * Draws a line from (x1, y1) to (x2, y2) in the current colour and stroke, ending in a filled
	 * arrowhead headLength long and 2 * headHalfWidth wide.
	 */
	public static void drawArrowedLine(Graphics2D g2d, int x1, int y1, int x2, int y2, int headLength, int headHalfWidth) {
		double dx = x2 - x1, dy = y2 - y1;
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len == 0) return;
		double ux = dx / len, uy = dy / len;
		// The line stops at the base of the head, so a wide stroke does not poke past the tip.
		double bx = x2 - ux * headLength, by = y2 - uy * headLength;
		g2d.drawLine(x1, y1, (int) Math.round(bx), (int) Math.round(by));
		Path2D.Double head = new Path2D.Double();
		head.moveTo(x2, y2);
		// (-uy, ux) is perpendicular to the line, so the two base corners lie either side of it.
		head.lineTo(bx - uy * headHalfWidth, by + ux * headHalfWidth);
		head.lineTo(bx + uy * headHalfWidth, by - ux * headHalfWidth);
		head.closePath();
		g2d.fill(head);
	}

	// ===========================================================
	// Pixel helpers
	// ===========================================================

	private interface PixelMap {
		int map(int argb);
	}

	/**
	 * Replaces each pixel of the top-left width by height area (clipped to the image) by its
	 * mapped value.
	 */
	private static void forEachPixel(BufferedImage img, int width, int height, PixelMap f) {
		// The area is clipped to the image. An empty or negative area changes nothing.
		int w = Math.min(width, img.getWidth()), h = Math.min(height, img.getHeight());
		if (w <= 0 || h <= 0) return;
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < px.length; i++)
			px[i] = f.map(px[i]);
		img.setRGB(0, 0, w, h, px, 0, w);
	}

	private static int argb(int[] rgba, int defaultAlpha) {
		int a = rgba.length > 3 ? rgba[3] : defaultAlpha;
		// Each value is masked to its low byte, so 256 becomes 0 rather than spilling into the
		// next channel.
		return ((a & 0xff) << 24) | ((rgba[0] & 0xff) << 16) | ((rgba[1] & 0xff) << 8) | (rgba[2] & 0xff);
	}

	/**
	 * The given colour, with its alpha scaled by the pixel's own opacity.
	 */
	private static int recolour(int p, int[] rgba) {
		int target = argb(rgba, 255);
		// A target alpha of 255 on a pixel with alpha 128 gives 128, so antialiased edges stay
		// soft.
		int a = (target >>> 24) * (p >>> 24) / 255;
		return (a << 24) | (target & 0xffffff);
	}

	private static int brightness(int p) {
		// The weights add up to 1000, so the result stays within 0 to 255.
		return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
	}

	private static boolean isLight(int p) {
		return brightness(p) > 128;
	}

	/**
	 * Both visible and no channel further apart than tolerance.
	 */
	private static boolean similar(int p, int q, int tolerance) {
		// A clear pixel is never similar, even to a clear background.
		if ((p >>> 24) == 0) return false;
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff)) > tolerance) return false;
		// Alpha may differ by twice the colour tolerance.
		return Math.abs((p >>> 24) - (q >>> 24)) <= tolerance * 2;
	}
}
