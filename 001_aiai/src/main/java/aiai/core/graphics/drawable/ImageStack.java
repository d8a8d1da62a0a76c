package aiai.core.graphics.drawable;

import java.awt.image.BufferedImage;

/**
 * An image placed at a pixel position, ordered for painting by layer and then by depth (lower
 * first, so higher entries are painted over them).
 */
public class ImageStack implements Comparable<ImageStack> {
	public final int layer;
	public final int depth;
	public final BufferedImage image;
	public final int x;
	public final int y;

	public ImageStack(int layer, int depth, BufferedImage image, int x, int y) {
		this.layer = layer;
		this.depth = depth;
		this.image = image;
		this.x = x;
		this.y = y;
	}

	/**
	 * Entries with equal layer and depth compare as 0, so a stable sort keeps them in insertion
	 * order.
	 */
	@Override
	public int compareTo(ImageStack o) {
		if (layer != o.layer) return Integer.compare(layer, o.layer);
		return Integer.compare(depth, o.depth);
	}
}
