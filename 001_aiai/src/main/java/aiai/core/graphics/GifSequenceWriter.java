package aiai.core.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF frame by frame. Frames are laid over each other (nothing is cleared
 * between frames), so a frame may hold only what changed, the rest transparent. With compress
 * set, each frame after the first is cut down to the box around its visible pixels.
 */
public class GifSequenceWriter {
	private final ImageWriter writer;
	private final ImageWriteParam params;
	/** Delay between frames, in hundredths of a second. */
	private final int delay;
	private final boolean loop;
	private final boolean compress;
	/** Whether the frames' image type has alpha, so clear pixels are written as transparent. */
	private final boolean transparency;
	private boolean first = true;

	/**
	 * @param out the stream the GIF is written to; the caller closes it after {@link #close()}.
	 * @param imageType the BufferedImage type of the frames.
	 * @param timeBetweenFramesMS the time each frame is shown.
	 * @param loopContinuously whether viewers repeat the animation for ever.
	 * @param compress whether frames after the first are cropped to their changed area.
	 */
	public GifSequenceWriter(ImageOutputStream out, int imageType, int timeBetweenFramesMS,
			boolean loopContinuously, boolean compress) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) throw new IOException("No GIF writer available");
		this.writer = writers.next();
		this.params = writer.getDefaultWriteParam();
		// Milliseconds become hundredths of a second: 250 ms gives 25, and anything under 10 ms
		// gives 0.
		this.delay = Math.max(0, timeBetweenFramesMS / 10);
		this.loop = loopContinuously;
		this.compress = compress;
		// A 1x1 image of the type is enough to find out whether its colour model has alpha.
		this.transparency = new BufferedImage(1, 1, imageType).getColorModel().hasAlpha();
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
	}

	/**
	 * Appends one frame. Pixels with alpha below one half are transparent, so the frame before
	 * shows through them.
	 */
	public void writeToSequence(RenderedImage img) throws IOException {
		BufferedImage frame = toBufferedImage(img);
		int w = frame.getWidth(), h = frame.getHeight();
		int[] px = frame.getRGB(0, 0, w, h, null, 0, w);
		int left = 0, top = 0;

		if (transparency) {
			for (int i = 0; i < px.length; i++)
				if ((px[i] >>> 24) < 128) px[i] = 0;
		} else {
			for (int i = 0; i < px.length; i++)
				px[i] |= 0xff000000;
		}

		// The first frame always sets the full canvas. Only frames with alpha can be cropped,
		// because only they have 0 pixels.
		if (compress && !first && transparency) {
			int minX = w, minY = h, maxX = -1, maxY = -1;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if (px[y * w + x] != 0) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
			// A frame with nothing visible is written as one clear pixel at the origin, so its
			// delay still counts.
			if (maxX < 0) {
				minX = maxX = minY = maxY = 0;
			}
			int cw = maxX - minX + 1, ch = maxY - minY + 1;
			int[] cropped = new int[cw * ch];
			for (int y = 0; y < ch; y++)
				System.arraycopy(px, (minY + y) * w + minX, cropped, y * cw, cw);
			px = cropped;
			w = cw;
			h = ch;
			left = minX;
			top = minY;
		}

		BufferedImage indexed = quantise(px, w, h);
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(indexed), params);
		// quantise always builds an IndexColorModel.
		configure(meta, (IndexColorModel) indexed.getColorModel(), left, top);
		writer.writeToSequence(new IIOImage(indexed, null, meta), params);
		first = false;
	}

	/**
	 * Finishes the GIF; the stream itself stays open.
	 */
	public void close() throws IOException {
		writer.endWriteSequence();
	}

	private static BufferedImage toBufferedImage(RenderedImage img) {
		if (img instanceof BufferedImage) return (BufferedImage) img;
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		copy.createGraphics().drawRenderedImage(img, null);
		return copy;
	}

	/**
	 * Sets the frame's delay, its position on the screen, that it is laid over the frame before,
	 * its transparent colour, and (on the first frame) the looping extension.
	 */
	private void configure(IIOMetadata meta, IndexColorModel icm, int left, int top) throws IOException {
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);

		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		// doNotDispose leaves each frame on screen, so the next frame's clear pixels show it.
		gce.setAttribute("disposalMethod", "doNotDispose");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("delayTime", Integer.toString(delay));
		int transparent = icm.getTransparentPixel();
		gce.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
		// When there is no transparent pixel, the index still needs a valid number; -1 becomes 0.
		gce.setAttribute("transparentColorIndex", Integer.toString(Math.max(0, transparent)));

		IIOMetadataNode descriptor = child(root, "ImageDescriptor");
		descriptor.setAttribute("imageLeftPosition", Integer.toString(left));
		descriptor.setAttribute("imageTopPosition", Integer.toString(top));

		// The looping extension belongs once, in the first frame's metadata.
		if (first && loop) {
			IIOMetadataNode extensions = child(root, "ApplicationExtensions");
			IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
			netscape.setAttribute("applicationID", "NETSCAPE");
			netscape.setAttribute("authenticationCode", "2.0");
			// Sub-block 1 with a loop count of 0, which means for ever.
			netscape.setUserObject(new byte[] { 0x1, 0, 0 });
			extensions.appendChild(netscape);
		}
		meta.setFromTree(format, root);
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		// Nodes are matched by name ignoring case. A missing node is created and appended, so
		// callers always get one.
		for (int i = 0; i < root.getLength(); i++)
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
				return (IIOMetadataNode) root.item(i);
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	// ===========================================================
	// Colour reduction
	// ===========================================================

	/**
	 * Reduces the pixels (0 meaning transparent) to at most 256 colours. Up to that many distinct
	 * colours are kept exactly; otherwise the palette is found by median cut, weighted by how
	 * often each colour occurs.
	 */
	private static BufferedImage quantise(int[] px, int w, int h) {
		Map<Integer, Integer> counts = new HashMap<>();
		boolean anyClear = false;
		for (int p : px) {
			if (p == 0) anyClear = true;
			else counts.merge(p & 0xffffff, 1, Integer::sum);
		}
		// One of the 256 indices is kept back for the transparent colour when any pixel is clear.
		int room = anyClear ? 255 : 256;

		int[] colours = new int[counts.size()];
		int[] weights = new int[counts.size()];
		int n = 0;
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			colours[n] = e.getKey();
			weights[n++] = e.getValue();
		}

		int[] palette;
		Map<Integer, Integer> indexOf = new HashMap<>();
		if (n <= room) {
			palette = Arrays.copyOf(colours, n);
			for (int i = 0; i < n; i++) indexOf.put(colours[i], i);
		} else {
			List<int[]> boxes = medianCut(colours, weights, room);
			palette = new int[boxes.size()];
			for (int b = 0; b < boxes.size(); b++) {
				int[] box = boxes.get(b);
				long r = 0, g = 0, bl = 0, total = 0;
				for (int k = box[0]; k < box[1]; k++) {
					int c = colours[k];
					r += (long) ((c >> 16) & 0xff) * weights[k];
					g += (long) ((c >> 8) & 0xff) * weights[k];
					bl += (long) (c & 0xff) * weights[k];
					total += weights[k];
					indexOf.put(c, b);
				}
				// Each palette entry is the weighted average of its box. total is positive because
				// every box holds at least one colour with a count of at least 1.
				palette[b] = (int) ((r / total) << 16 | (g / total) << 8 | (bl / total));
			}
		}

		int size = palette.length + (anyClear ? 1 : 0);
		// A GIF colour table has at least two entries. An all-clear frame would otherwise need a
		// map of size 1.
		int mapSize = Math.max(2, size);
		byte[] rs = new byte[mapSize], gs = new byte[mapSize], bs = new byte[mapSize];
		for (int i = 0; i < palette.length; i++) {
			rs[i] = (byte) (palette[i] >> 16);
			gs[i] = (byte) (palette[i] >> 8);
			bs[i] = (byte) palette[i];
		}
		// The clear index comes after the palette: with 255 colours it is 255.
		int clearIndex = anyClear ? palette.length : -1;
		IndexColorModel icm = new IndexColorModel(8, mapSize, rs, gs, bs, clearIndex);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
		byte[] data = ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < px.length; i++)
			data[i] = (byte) (px[i] == 0 ? clearIndex : indexOf.get(px[i] & 0xffffff));
		return out;
	}

	/**
	 * Sorts the colours into at most maxBoxes ranges [start, end) of the colours array, splitting
	 * each time the box with the widest channel spread at its weighted median.
	 */
	private static List<int[]> medianCut(int[] colours, int[] weights, int maxBoxes) {
		List<int[]> boxes = new ArrayList<>();
		boxes.add(new int[] { 0, colours.length });
		while (boxes.size() < maxBoxes) {
			// bestSpread starts at 0, so a box whose channels are all equal is never chosen.
			int best = -1, bestSpread = 0, bestShift = 0;
			for (int b = 0; b < boxes.size(); b++) {
				int[] box = boxes.get(b);
				if (box[1] - box[0] < 2) continue;
				// Shift 0 is blue, 8 green and 16 red.
				for (int shift = 0; shift <= 16; shift += 8) {
					int lo = 255, hi = 0;
					for (int k = box[0]; k < box[1]; k++) {
						int v = (colours[k] >> shift) & 0xff;
						lo = Math.min(lo, v);
						hi = Math.max(hi, v);
					}
					if (hi - lo > bestSpread) {
						bestSpread = hi - lo;
						best = b;
						bestShift = shift;
					}
				}
			}
			// If no box can be split, fewer than maxBoxes boxes are returned.
			if (best < 0) break;
			int[] box = boxes.get(best);
			sortByChannel(colours, weights, box[0], box[1], bestShift);
			long total = 0;
			for (int k = box[0]; k < box[1]; k++) total += weights[k];
			long half = 0;
			int split = box[0] + 1;
			// Stopping at the second-last colour leaves at least one colour on each side. Weights
			// 1, 1, 6 give a total of 8 and a split at 2: [0, 2) and [2, 3).
			for (int k = box[0]; k < box[1] - 1; k++) {
				half += weights[k];
				split = k + 1;
				if (half * 2 >= total) break;
			}
			boxes.set(best, new int[] { box[0], split });
			boxes.add(new int[] { split, box[1] });
		}
		return boxes;
	}

	private static void sortByChannel(int[] colours, int[] weights, int from, int to, int shift) {
		long[] keyed = new long[to - from];
		for (int k = from; k < to; k++)
			keyed[k - from] = ((long) ((colours[k] >> shift) & 0xff) << 48) | ((long) (colours[k] & 0xffffff) << 24)
					| Math.min(weights[k], 0xffffff);
		Arrays.sort(keyed);
		for (int k = from; k < to; k++) {
			colours[k] = (int) ((keyed[k - from] >>> 24) & 0xffffff);
			weights[k] = (int) (keyed[k - from] & 0xffffff);
		}
	}
}
