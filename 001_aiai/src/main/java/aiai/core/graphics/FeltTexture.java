package aiai.core.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Felt-like backgrounds: fine, softened noise in shades between two colours. The noise depends
 * only on the size and colours, so equal calls give equal images.
 */
public final class FeltTexture {

	private FeltTexture() {}

	/**
	 * A green baize background.
	 */
	public static BufferedImage createFeltBackground(int width, int height) {
		return createArbitraryBackground(new Color(20, 90, 40), new Color(40, 130, 60), width, height);
	}

	/**
	 * An off-white paper-like background.
	 */
	public static BufferedImage createWhiteBackground(int width, int height) {
		return createArbitraryBackground(new Color(235, 235, 228), Color.WHITE, width, height);
	}

	public static BufferedImage createArbitraryBackground(Color lo, Color hi, int width, int height) {
		int w = Math.max(1, width), h = Math.max(1, height);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// The seed mixes width, height and both colours, so the same arguments give the same
		// image.
		Random rnd = new Random(((long) w * 31 + h) * 31 + lo.getRGB() * 17L + hi.getRGB());

		double[] noise = new double[w * h];
		for (int i = 0; i < noise.length; i++)
			noise[i] = rnd.nextDouble();

		// Each pixel averages its 3x3 neighbourhood, blurring the noise into a fibrous surface.
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double sum = 0;
				// Only neighbours inside the image are counted: a corner pixel averages 4 values
				// and an edge pixel 6.
				int n = 0;
				for (int dy = -1; dy <= 1; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= h) continue;
					for (int dx = -1; dx <= 1; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= w) continue;
						sum += noise[yy * w + xx];
						n++;
					}
				}
				// Averaging bunches values near 0.5, so the spread is stretched 2.5 times and then
				// clamped. A mean of 0.6 gives 0.75.
				double t = (sum / n - 0.5) * 2.5 + 0.5;
				t = Math.max(0, Math.min(1, t));
				int r = (int) (lo.getRed() + (hi.getRed() - lo.getRed()) * t);
				int g = (int) (lo.getGreen() + (hi.getGreen() - lo.getGreen()) * t);
				int b = (int) (lo.getBlue() + (hi.getBlue() - lo.getBlue()) * t);
				// Alpha is blended like the colours, so translucent colours give a translucent
				// felt.
				int a = (int) (lo.getAlpha() + (hi.getAlpha() - lo.getAlpha()) * t);
				rgb[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		img.setRGB(0, 0, w, h, rgb, 0, w);
		return img;
	}
}
