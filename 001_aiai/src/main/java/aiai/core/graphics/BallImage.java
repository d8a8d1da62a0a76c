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
 * A shiny ball, size pixels square on a transparent ground, shaded as a sphere with a bright
 * highlight at the upper left.
 */
public class BallImage extends BufferedImage {

	public BallImage(int size, Color colour) {
		super(Math.max(1, size), Math.max(1, size), BufferedImage.TYPE_INT_ARGB);
		int s = Math.max(1, size);
		Graphics2D g2d = createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// The ball spans 0..s-1, so its right and bottom edges stay inside the image.
		double d = s - 1;
		Color dark = StoneImage.blend(colour, Color.BLACK, 0.6);
		Point2D centre = new Point2D.Double(d / 2, d / 2);
		Point2D focus = new Point2D.Double(d * 0.35, d * 0.35);
		// The radius is held at one or more because a size 1 ball gives d = 0. The focus is moved
		// up and left so the light falls there. The colour stays flat out to 70% of the radius and
		// then darkens to the rim.
		g2d.setPaint(new RadialGradientPaint(centre, (float) Math.max(1.0, d / 2), focus,
				new float[] { 0f, 0.7f, 1f }, new Color[] { colour, colour, dark }, CycleMethod.NO_CYCLE));
		g2d.fill(new Ellipse2D.Double(0, 0, d, d));

		// The specular highlight fades from white to clear over a quarter of the diameter.
		Point2D spot = new Point2D.Double(d * 0.33, d * 0.3);
		// This paint is drawn over the whole ball, but outside its radius it is fully clear.
		g2d.setPaint(new RadialGradientPaint(spot, (float) Math.max(1.0, d / 4),
				new float[] { 0f, 1f }, new Color[] { new Color(255, 255, 255, 200), new Color(255, 255, 255, 0) }));
		g2d.fill(new Ellipse2D.Double(0, 0, d, d));
		g2d.dispose();
	}
}
