/*
 * Builds the game's piece images, one per id in IMAGES, keyed as PieceSkin#id: 1 and 2 are the
 * players' pieces, 3 the ball, 4 and 5 the goal markers. Square boards get each image padded to a
 * square cell plus a shrunken "x" variant used for kicked pieces. Six-direction boards get each
 * image clipped to a hexagon.
 */
package game.st.frogball;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class PieceSkin extends BasePieceSkin {

	/**
	 * Index 0 is null because 0 marks an empty cell and has no image.
	 */
	final static String[] IMAGES = { null , "cyanWizard200.png", "redWizard200.png", "football200.png", "goalRed200.png", "goalGreen200.png" };

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
			final EnumSet<DisplayFlag> flags) {

		// Cell spacing used for every image, also returned as the result.
		final int spacing = Math.min(width, height);
		for (int who = 1; who < IMAGES.length; who++) {
			if (t.numDirections() == 6)
				renderForHex(imageSets, spacing, who);
			else
				renderForSquare(imageSets, spacing, who);
		}
		return spacing;
	}

	private void renderForSquare(final Map<String, ImageSet> imageSets, final int spacing, final int who) {
		try {
			final URL url = ResourceUtilities.locateResource(getClass(), IMAGES[who]);
			final BufferedImage imgBitmap = ImageIO.read(url);
			final BufferedImage img = ImageProcessing.scaledImage(imgBitmap, spacing, spacing, ImageProcessing.Fit.TRANSPARENT_PAD);
			// Offsets of minus half the size centre the image on the cell.
			imageSets.put(key(who), new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));
			imageSets.put(key(who) + "x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void renderForHex(final Map<String, ImageSet> imageSets, final int spacing, final int who) {
		// Integer division happens before widening, so spacing 61 gives cX = 30.0; cY = spacing /
		// sqrt(3) is the corner radius, with corners at (0, ±cY) and (±cX, ±cY/2) about the
		// centre.
		final double cX = spacing / 2;
		final double cY = spacing / Math.sqrt(3.0);
		final Point2D vN = new Point2D.Double(0.0, -cY);
		final Point2D vNE = new Point2D.Double(cX, -cY / 2.0);
		final Point2D vSE = new Point2D.Double(cX, cY / 2.0);
		final Point2D vS = new Point2D.Double(0.0, cY);
		final Point2D vSW = new Point2D.Double(-cX, cY / 2.0);
		final Point2D vNW = new Point2D.Double(-cX, -cY / 2.0);

		final GeneralPath p = new GeneralPath();
		p.moveTo(cX + vNW.getX(), cY + vNW.getY());
		p.lineTo(cX + vN.getX(), cY + vN.getY());
		p.lineTo(cX + vNE.getX(), cY + vNE.getY());
		p.lineTo(cX + vSE.getX(), cY + vSE.getY());
		p.lineTo(cX + vS.getX(), cY + vS.getY());
		p.lineTo(cX + vSW.getX(), cY + vSW.getY());
		p.closePath();
		
		try {
			final URL url = ResourceUtilities.locateResource(getClass(), IMAGES[who]);
			final BufferedImage imgBitmap = ImageIO.read(url);
			// The cast binds before the multiply: spacing 60 gives cY ≈ 34.64, so the image is 60
			// by 68.
			final BufferedImage scaled = ImageProcessing.scaledImage(imgBitmap, (int) cX * 2, (int) cY * 2, ImageProcessing.Fit.TRUNCATE);
			final BufferedImage img = new BufferedImage((int) cX * 2, (int) cY * 2, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			// Pixels outside the hexagon path stay transparent in the ARGB canvas.
			g2d.setClip(p);
			g2d.drawImage(scaled, 0, 0, null);
			final ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
			imageSets.put(key(who), imgSetC);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public static String key(final int who) {
		return PieceSkin.class.getSimpleName() + "#" + who;
	}
}
