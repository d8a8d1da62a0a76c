package aiai.core.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * A wood-grain texture, width by height, whose grain runs horizontally in shades between the lo
 * and hi colours. The grain depends only on the size and colours, so equal calls give equal
 * images.
 */
public class WoodTexture extends BufferedImage {

	public WoodTexture(int width, int height, Color lo, Color hi) {
		super(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		int w = getWidth(), h = getHeight();
		// Every later draw, including the per-pixel noise, comes from this one generator in a
		// fixed order. Reordering or adding draws therefore changes the grain for the same
		// arguments.
		Random rnd = new Random(((long) w * 31 + h) * 31 + lo.getRGB() * 17L + hi.getRGB());

		// Grain lines run across the image, bent by a few random waves; the rings are the sine of
		// the bent row, so their spacing follows the image height.
		double ringSpacing = Math.max(6, h / (5 + rnd.nextDouble() * 5));
		int waves = 4;
		double[] amp = new double[waves], freq = new double[waves], phase = new double[waves];
		for (int i = 0; i < waves; i++) {
			// Higher waves are smaller and faster. Amplitude is divided by i+1, and frequency is
			// (i+1) times 0.5 to 1.5 whole cycles across the width.
			amp[i] = ringSpacing * (0.15 + rnd.nextDouble() * 0.45) / (i + 1);
			freq[i] = (i + 1) * (0.5 + rnd.nextDouble()) * 2 * Math.PI / w;
			phase[i] = rnd.nextDouble() * 2 * Math.PI;
		}
		double[] streak = new double[h];
		for (int y = 0; y < h; y++)
			streak[y] = rnd.nextDouble() * 0.12;

		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double bend = 0;
				for (int i = 0; i < waves; i++)
					bend += amp[i] * Math.sin(x * freq[i] + phase[i] + y * 0.01 * i);
				double ring = 0.5 + 0.5 * Math.sin((y + bend) * 2 * Math.PI / ringSpacing);
				// Rings are sharpened so the dark late wood is narrower than the light early wood.
				double t = 1 - Math.pow(1 - ring, 4) * 0.75 - streak[y] - rnd.nextDouble() * 0.06;
				row[x] = mix(lo, hi, Math.max(0.0, Math.min(1.0, t)));
			}
			setRGB(0, y, w, 1, row, 0, w);
		}
	}

	private static int mix(Color lo, Color hi, double t) {
		int r = (int) (lo.getRed() + (hi.getRed() - lo.getRed()) * t);
		int g = (int) (lo.getGreen() + (hi.getGreen() - lo.getGreen()) * t);
		int b = (int) (lo.getBlue() + (hi.getBlue() - lo.getBlue()) * t);
		int a = (int) (lo.getAlpha() + (hi.getAlpha() - lo.getAlpha()) * t);
		// Packed as ARGB to match TYPE_INT_ARGB and setRGB.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
