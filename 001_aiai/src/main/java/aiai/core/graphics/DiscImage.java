package aiai.core.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * A flat round counter, size pixels square on a transparent ground, with a darker rim.
 */
public class DiscImage extends BufferedImage {

	/**
	 * A disc in the piece colour of the agent with the given index.
	 */
	public DiscImage(int size, int who) {
		this(size, AgentColour.forIndex(who).pieceColour);
	}

	public DiscImage(int size, Color colour) {
		super(Math.max(1, size), Math.max(1, size), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// The rim is a twentieth of the size, at least one pixel, drawn inside the image.
		float rim = Math.max(1f, size / 20f);
		// The stroke is centred on the ellipse, so the ellipse is inset by half the rim plus a
		// pixel. For size 40 the rim is 2, the disc is 36 wide at (2, 2), and the stroke reaches
		// pixels 1 to 39.
		Ellipse2D disc = new Ellipse2D.Double(rim / 2 + 1, rim / 2 + 1, size - rim - 2, size - rim - 2);
		g2d.setColor(colour);
		g2d.fill(disc);
		g2d.setStroke(new BasicStroke(rim));
		// The rim goes darker on bright colours and lighter on dark ones, so it always shows.
		g2d.setColor(Colours.isBright(colour) ? colour.darker().darker() : colour.brighter().brighter());
		g2d.draw(disc);
		g2d.dispose();
	}
}
