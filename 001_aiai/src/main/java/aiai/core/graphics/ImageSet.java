package aiai.core.graphics;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * An image together with the offset at which it is drawn from its anchor point (usually a cell
 * centre) and the layer that orders it among the other images of a scene.
 */
public class ImageSet {
	private final int offsetX;
	private final int offsetY;
	private final int layer;
	private final BufferedImage image;
	/** Whether the image is turned upside down when the board is viewed flipped. */
	private final boolean allowFlipping;
	/**
	 * The turned copy, made on the first call to getRotatedImage that needs it and then kept. It
	 * is only read or written under that method's lock.
	 */
	private BufferedImage rotated;

	/**
	 * An image drawn at its anchor with no offset, e.g. a board background.
	 */
	public ImageSet(int layer, BufferedImage image) {
		this(0, 0, layer, image);
	}

	/**
	 * An image that stays upright when the board is flipped.
	 */
	public ImageSet(int offsetX, int offsetY, int layer, BufferedImage image) {
		this(offsetX, offsetY, layer, image, false);
	}

	public ImageSet(int offsetX, int offsetY, int layer, BufferedImage image, boolean allowFlipping) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.layer = layer;
		this.image = image;
		this.allowFlipping = allowFlipping;
	}

	/**
	 * @return a fresh copy of the offset, so callers may change it freely.
	 */
	public Point getOffset() {
		return new Point(offsetX, offsetY);
	}

	public int getLayer() {
		return layer;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * The image to draw on a flipped board: turned through 180 degrees when this set allows
	 * flipping, otherwise the upright image itself. The turned copy is made once and kept.
	 */
	public synchronized BufferedImage getRotatedImage() {
		// A set that does not flip, or has no image, returns the image as it is, null included, so
		// a null image never reaches rotate180.
		if (!allowFlipping || image == null) return image;
		if (rotated == null) rotated = ImageProcessing.rotate180(image);
		return rotated;
	}
}
