package aiai.core.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A Go-like stone, size pixels square on a transparent ground: slightly domed, lit from the top
 * left, with a soft shadow below right.
 */
public class StoneImage extends BufferedImage {

	public StoneImage(int size, Color colour) {
		super(Math.max(1, size), Math.max(1, size), BufferedImage.TYPE_INT_ARGB);
		// The same clamp as the superclass size, so the drawing matches the image.
		int s = Math.max(1, size);
		Graphics2D g2d = createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// The stone fills all but a shadow margin of a sixteenth of its size.
		double margin = Math.max(1.0, s / 16.0);
		// The shadow and the stone share diameter d. The shadow is shifted down and right by
		// margin, while the stone sits at the origin. For example, size 64 gives margin 4 and d
		// 59.
		double d = s - margin - 1;
		g2d.setColor(new Color(0, 0, 0, 70));
		g2d.fill(new Ellipse2D.Double(margin, margin, d, d));

		Color light = blend(colour, Color.WHITE, Colours.isBright(colour) ? 0.6 : 0.35);
		Color dark = blend(colour, Color.BLACK, 0.35);
		Point2D centre = new Point2D.Double(d / 2, d / 2);
		Point2D focus = new Point2D.Double(d * 0.3, d * 0.3);
		g2d.setPaint(new RadialGradientPaint(centre, (float) Math.max(1.0, d * 0.7), focus,
				new float[] { 0f, 0.55f, 1f }, new Color[] { light, colour, dark }, CycleMethod.NO_CYCLE));
		g2d.fill(new Ellipse2D.Double(0, 0, d, d));
		g2d.dispose();
	}

	/**
	 * Moves each of a's RGB channels the fraction f towards b and keeps a's alpha. Any f from 0 to
	 * 1 keeps every channel within 0..255, as the Color constructor requires.
	 */
	static Color blend(Color a, Color b, double f) {
		return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * f),
				(int) (a.getGreen() + (b.getGreen() - a.getGreen()) * f),
				(int) (a.getBlue() + (b.getBlue() - a.getBlue()) * f),
				a.getAlpha());
	}
}
