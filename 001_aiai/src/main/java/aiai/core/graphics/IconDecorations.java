package aiai.core.graphics;

import java.awt.image.BufferedImage;

/**
 * How a toolbar glyph is shown: plain, highlighted (selected) or lowlighted (unselected or not
 * available).
 */
public enum IconDecorations {
	NONE,
	/** A two pixel gold rim around the glyph. */
	HIGHLIGHT,
	/** A faint grey version of the glyph. */
	LOWLIGHT;

	/**
	 * @return a decorated copy of the image; the image itself is not changed.
	 */
	public BufferedImage decorate(BufferedImage img) {
		switch (this) {
			case HIGHLIGHT: {
				BufferedImage copy = ImageProcessing.copyWithAlpha(img);
				// The opaque gold ring is drawn first. The paler, half-clear ring then goes
				// outside it, because outline only paints clear pixels.
				ImageProcessing.outline(copy, 255, 200, 0, 255);
				ImageProcessing.outline(copy, 255, 230, 120, 160);
				return copy;
			}
			case LOWLIGHT:
				// The grey copy is faded so an opaque pixel ends with alpha 90.
				return ImageProcessing.shrimpify(ImageProcessing.toGreyscale(img), 90);
			case NONE:
			default:
				return ImageProcessing.copyWithAlpha(img);
		}
	}
}
