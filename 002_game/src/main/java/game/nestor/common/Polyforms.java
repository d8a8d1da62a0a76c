package game.nestor.common;

import aiai.core.graphics.ImageSet;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Geometry and drawing shared by the shape sets of the stacking games.
 * <p>
 * A grid is given by one lattice step {dx, dy, dOrientation} per direction index: square and hex
 * grids have no orientation, while a triangle grid alternates up (0) and down (1) triangles and a
 * step is only possible when it lands on orientation 0 or 1. An orientation (op) maps each
 * direction of a shape's paths to a board direction.
 */
public final class Polyforms {

	/** Depths of stacking that are drawn in their own shade; deeper pieces use the last one. */
	public static final int DEPTHS = 6;

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private Polyforms() {
	}

	/**
	 * The cells a shape covers when its origin is at {0, 0, parity}, or null when a step is not
	 * possible from where it starts.
	 */
	static int[][] cells(int[][] paths, int[] op, int[][] steps, int parity) {
		List<int[]> result = new ArrayList<>();
		// The origin is always element 0, and every path restarts from it.
		result.add(new int[] { 0, 0, parity });
		for (int[] path : paths) {
			int x = 0, y = 0, o = parity;
			for (int dir : path) {
				int[] step = steps[op[dir]];
				x += step[0];
				y += step[1];
				o += step[2];
				// On a triangle grid, a step that is not possible from the current triangle leaves
				// o at -1 or 2. Square and hex steps never change o, so they never return null.
				if (o < 0 || o > 1) return null;
				// Cells shared by several paths are kept only once.
				if (!contains(result, x, y, o)) result.add(new int[] { x, y, o });
			}
		}
		return result.toArray(new int[0][]);
	}

	private static boolean contains(List<int[]> cells, int x, int y, int o) {
		for (int[] c : cells)
			if (c[0] == x && c[1] == y && c[2] == o) return true;
		return false;
	}

	/** A text key for a cell set that is the same for every translation of it. */
	static String key(int[][] cells) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		for (int[] c : cells) {
			minX = Math.min(minX, c[0]);
			minY = Math.min(minY, c[1]);
		}
		List<String> parts = new ArrayList<>();
		// Offsets are never negative after subtracting the minimum. Zero-padding makes the string
		// sort match the numeric sort for offsets up to 99.
		for (int[] c : cells) parts.add(String.format("%02d,%02d,%d", c[0] - minX, c[1] - minY, c[2]));
		// Sorting makes the key independent of the order in which the paths visit the cells.
		parts.sort(null);
		return String.join(";", parts);
	}

	/** The key of a shape under an orientation, whichever origin parity makes it possible. */
	static String key(int[][] paths, int[] op, int[][] steps) {
		int[][] cells = cells(paths, op, steps, 0);
		// A shape whose origin must be a down triangle only works from parity 1.
		if (cells == null) cells = cells(paths, op, steps, 1);
		return cells == null ? null : key(cells);
	}

	/**
	 * The orientations of a shape that give different placements, in the order of allOps: each
	 * is the first op of allOps that produces its image.
	 */
	public static int[][] orientations(int[][] paths, int[][] steps, int[][] allOps) {
		List<String> seen = new ArrayList<>();
		List<int[]> result = new ArrayList<>();
		for (int[] op : allOps) {
			String k = key(paths, op, steps);
			// A null key means the op fits from neither parity, so it is left out. Later ops with
			// an image already seen are dropped, so the index of an op in the result is the index
			// used in the shape keys.
			if (k != null && !seen.contains(k)) {
				seen.add(k);
				result.add(op);
			}
		}
		return result.toArray(new int[0][]);
	}

	/**
	 * Paths from the first cell to every leaf of a breadth-first spanning tree of the cells, as
	 * direction indices; walking them all visits every cell.
	 */
	static int[][] paths(int[][] cells, int[][] steps) {
		int n = cells.length;
		int[] parent = new int[n], via = new int[n];
		boolean[] reached = new boolean[n], hasChild = new boolean[n];
		Arrays.fill(parent, -1);
		int[] queue = new int[n];
		int head = 0, tail = 0;
		// The search starts from cell 0, which becomes the origin of every path.
		queue[tail++] = 0;
		reached[0] = true;
		while (head < tail) {
			int c = queue[head++];
			for (int dir = 0; dir < steps.length; dir++) {
				int x = cells[c][0] + steps[dir][0], y = cells[c][1] + steps[dir][1], o = cells[c][2] + steps[dir][2];
				// Linear search over the cells, so the cost grows with the square of the shape
				// size times the number of directions.
				for (int k = 0; k < n; k++)
					if (!reached[k] && cells[k][0] == x && cells[k][1] == y && cells[k][2] == o) {
						reached[k] = true;
						parent[k] = c;
						via[k] = dir;
						hasChild[c] = true;
						queue[tail++] = k;
					}
			}
		}
		List<int[]> result = new ArrayList<>();
		// Cell 0 is the root and gets no path of its own. Only leaves get paths, since every inner
		// cell lies on the way to some leaf. For example, a straight row of three cells gives a
		// single path of two equal steps.
		for (int k = 1; k < n; k++) {
			if (hasChild[k]) continue;
			List<Integer> path = new ArrayList<>();
			// Prepends while climbing to the root, so each path runs from the origin out to the
			// leaf.
			for (int c = k; parent[c] != -1; c = parent[c]) path.add(0, via[c]);
			result.add(path.stream().mapToInt(Integer::intValue).toArray());
		}
		return result.toArray(new int[0][]);
	}

	/**
	 * Every shape of the given number of cells that differs from the others under the given
	 * orientations, each as paths from its origin, in a fixed order.
	 */
	public static int[][][] freeShapes(int size, int[][] steps, int[][] allOps) {
		List<int[][]> fixed = new ArrayList<>();
		// Growth starts from one up triangle. On square and hex grids o stays 0, so that cell is
		// simply the origin.
		fixed.add(new int[][] { { 0, 0, 0 } });
		for (int k = 1; k < size; k++) {
			TreeMap<String, int[][]> grown = new TreeMap<>();
			for (int[][] shape : fixed)
				for (int[] c : shape)
					for (int[] step : steps) {
						int o = c[2] + step[2];
						// Skips steps that are not possible from this triangle.
						if (o < 0 || o > 1) continue;
						int x = c[0] + step[0], y = c[1] + step[1];
						boolean present = false;
						for (int[] d : shape) present |= d[0] == x && d[1] == y && d[2] == o;
						if (present) continue;
						int[][] bigger = Arrays.copyOf(shape, shape.length + 1);
						bigger[shape.length] = new int[] { x, y, o };
						// The key is the same for every translation, so only one fixed shape is
						// kept per translation class. The TreeMap keeps the order fixed from run
						// to run.
						grown.putIfAbsent(key(bigger), normalise(bigger));
					}
			// After size - 1 rounds, each fixed shape has exactly size cells.
			fixed = new ArrayList<>(grown.values());
		}
		// One representative of each free shape, identified by the least key of its images
		TreeMap<String, int[][]> free = new TreeMap<>();
		for (int[][] shape : fixed) {
			int[][] p = paths(shape, steps);
			String least = null;
			for (int[] op : allOps) {
				String k = key(p, op, steps);
				// Orientations that cannot be walked give a null key and are skipped.
				if (k != null && (least == null || k.compareTo(least) < 0)) least = k;
			}
			// The first fixed shape in key order is the one whose paths represent the free shape.
			free.putIfAbsent(least, p);
		}
		// Sorted by least key; this is the fixed order the shape enums rely on for their names.
		return free.values().toArray(new int[0][][]);
	}

	/** The cells moved so the least corner is at 0, 0, sorted, with an up triangle first if any. */
	private static int[][] normalise(int[][] cells) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		for (int[] c : cells) {
			minX = Math.min(minX, c[0]);
			minY = Math.min(minY, c[1]);
		}
		int[][] result = new int[cells.length][];
		for (int i = 0; i < cells.length; i++) result[i] = new int[] { cells[i][0] - minX, cells[i][1] - minY, cells[i][2] };
		// Sorting by orientation first puts an up triangle at index 0 whenever the shape has one,
		// so its paths can be walked from parity 0.
		Arrays.sort(result, Comparator.<int[]>comparingInt(c -> c[2]).thenComparingInt(c -> c[1]).thenComparingInt(c -> c[0]));
		return result;
	}

	/**
	 * Pixel offsets of a shape's cells from its origin cell under an orientation, measured on the
	 * board where the whole shape fits; element 0 is the origin. Null if it fits nowhere.
	 */
	static int[][] pixelOffsets(int[][] paths, int[] op, BoardSkin skin, Topology topo) {
		List<XYZ> positions = skin.getPositions();
		int[][] adjacent = topo.adjacencies();
		// Uses the first live cell, in topology order, from which every path stays on the board. A
		// negative adjacency means stepping off the board.
		for (int origin : topo.liveCells()) {
			List<Integer> cells = new ArrayList<>();
			cells.add(origin);
			boolean fits = true;
			for (int[] path : paths) {
				int pos = origin;
				for (int dir : path) {
					// op maps the shape's direction to the board direction.
					pos = adjacent[pos][op[dir]];
					if (pos < 0) break;
					// Cells are kept in first-visit order, with the origin at index 0.
					if (!cells.contains(pos)) cells.add(pos);
				}
				if (pos < 0) {
					fits = false;
					break;
				}
			}
			if (!fits) continue;
			XYZ o = positions.get(origin);
			int[][] result = new int[cells.size()][];
			for (int i = 0; i < result.length; i++) {
				XYZ p = positions.get(cells.get(i));
				result[i] = new int[] { p.x - o.x, p.y - o.y };
			}
			return result;
		}
		return null;
	}

	/** Links between the cells of a shape that follow each other on a path, as offset indices. */
	private static List<int[]> links(int[][] paths, int[] op, BoardSkin skin, Topology topo, int[][] offsets) {
		// Walk the paths again on the same kind of placement and pair consecutive offsets
		List<int[]> links = new ArrayList<>();
		int[][] adjacent = topo.adjacencies();
		List<XYZ> positions = skin.getPositions();
		// Repeats the origin search of pixelOffsets with the same test, so it finds the same
		// placement and its pixel positions match the offsets.
		for (int origin : topo.liveCells()) {
			boolean fits = true;
			List<int[]> found = new ArrayList<>();
			for (int[] path : paths) {
				// Every path starts at the origin, which is offset index 0.
				int pos = origin, prevIndex = 0;
				for (int dir : path) {
					int next = adjacent[pos][op[dir]];
					if (next < 0) {
						fits = false;
						break;
					}
					// indexOf returns 0, the origin, when no offset matches.
					int index = indexOf(offsets, positions.get(next), positions.get(origin));
					found.add(new int[] { prevIndex, index });
					prevIndex = index;
					pos = next;
				}
				if (!fits) break;
			}
			if (fits) {
				links.addAll(found);
				break;
			}
		}
		return links;
	}

	private static int indexOf(int[][] offsets, XYZ p, XYZ origin) {
		for (int i = 0; i < offsets.length; i++)
			if (offsets[i][0] == p.x - origin.x && offsets[i][1] == p.y - origin.y) return i;
		return 0;
	}

	/** Grey level of a player's piece at a depth below the top of the stacks. */
	private static Color shade(int colour, int depth, int[] whiteShades, int[] blackShades) {
		// Colour 1 takes the white shades. A depth past the last shade uses the last one.
		int level = (colour == 1 ? whiteShades : blackShades)[Math.min(depth, whiteShades.length - 1)];
		return new Color(level, level, level);
	}

	/**
	 * Adds to the drawer the images of a placed shape for every depth, keyed by the shape's keys;
	 * deeper pieces are drawn darker or lighter and a little smaller (by shrink per level).
	 */
	public static void render(Polyomino shape, BoardSkin skin, Drawer d, Topology topo, int colour, int[] op,
			int[] whiteShades, int[] blackShades, double shrink) {
		// The depth 0 key serves as a marker that all depths of this op have already been added.
		if (d.containsKey(shape.key(colour, 0, op))) return;
		int[][] offsets = pixelOffsets(shape.getPaths(), op, skin, topo);
		if (offsets == null) return;
		List<int[]> links = links(shape.getPaths(), op, skin, topo, offsets);
		int cellSize = skin.getCellSize();
		for (int depth = 0; depth < DEPTHS; depth++) {
			// For example, cellSize 40, shrink 1.1 and depth 2 give a radius of 40 * 0.42 / 1.21,
			// about 13.9.
			double radius = cellSize * 0.42 / Math.pow(shrink, depth);
			BufferedImage img = draw(offsets, links, 1.0, radius, shade(colour, depth, whiteShades, blackShades), false);
			int[] corner = corner(offsets, 1.0, radius);
			// The top of the stack gets layer 26 and depth 5 gets 21.
			d.add(shape.key(colour, depth, op), new ImageSet(corner[0], corner[1], 20 + DEPTHS - depth, img));
		}
	}

	/**
	 * Adds to the drawer the small picture of a shape shown in the tray, and its crossed-out form
	 * (key with "x") for an orientation that cannot be placed.
	 */
	public static void renderOff(Polyomino shape, BoardSkin skin, Drawer d, Topology topo, int colour, int[] op,
			int[] whiteShades, int[] blackShades) {
		String key = shape.key(colour, -1, op);
		if (d.containsKey(key)) return;
		int[][] offsets = pixelOffsets(shape.getPaths(), op, skin, topo);
		if (offsets == null) return;
		List<int[]> links = links(shape.getPaths(), op, skin, topo, offsets);
		int cellSize = skin.getCellSize();
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		for (int[] o : offsets) {
			minX = Math.min(minX, o[0]);
			maxX = Math.max(maxX, o[0]);
			minY = Math.min(minY, o[1]);
			maxY = Math.max(maxY, o[1]);
		}
		// The whole shape is scaled into one tray cell
		double extent = Math.max(maxX - minX, maxY - minY) + cellSize;
		double scale = cellSize * 0.9 / extent;
		int[][] centred = new int[offsets.length][];
		for (int i = 0; i < offsets.length; i++)
			centred[i] = new int[] { offsets[i][0] - (minX + maxX) / 2, offsets[i][1] - (minY + maxY) / 2 };
		double radius = cellSize * 0.42;
		Color c = shade(colour, 0, whiteShades, blackShades);
		int[] corner = corner(centred, scale, radius);
		d.add(key, new ImageSet(corner[0], corner[1], 20, draw(centred, links, scale, radius, c, false)));
		// The same picture with a cross, under the key with "x".
		d.add(key + "x", new ImageSet(corner[0], corner[1], 20, draw(centred, links, scale, radius, c, true)));
	}

	private static int[] corner(int[][] offsets, double scale, double radius) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		for (int[] o : offsets) {
			// Top-left of the scaled discs with a 2-pixel margin; it can be negative, and it is
			// passed on to ImageSet as the image offset.
			minX = Math.min(minX, (int) Math.floor(o[0] * scale - radius * scale) - 2);
			minY = Math.min(minY, (int) Math.floor(o[1] * scale - radius * scale) - 2);
		}
		return new int[] { minX, minY };
	}

	/** Draws the cells as joined discs, scaled about the origin; crossed out when unavailable. */
	private static BufferedImage draw(int[][] offsets, List<int[]> links, double scale, double radius, Color fill, boolean crossed) {
		int[] corner = corner(offsets, scale, radius);
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int[] o : offsets) {
			maxX = Math.max(maxX, (int) Math.ceil(o[0] * scale + radius * scale) + 2);
			maxY = Math.max(maxY, (int) Math.ceil(o[1] * scale + radius * scale) + 2);
		}
		// At least 1 by 1, because a BufferedImage cannot have zero width or height.
		int w = Math.max(1, maxX - corner[0]), h = Math.max(1, maxY - corner[1]);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double r = radius * scale;
		// A light fill gets a dark edge, and a dark fill a light one.
		Color edge = fill.getRed() > 128 ? Color.DARK_GRAY : Color.LIGHT_GRAY;
		// Outline first, a little wider, then the fill on top, so joins stay seamless
		for (int pass = 0; pass < 2; pass++) {
			g.setColor(pass == 0 ? edge : fill);
			// The fill is drawn smaller than the outline by a tenth of the radius, at least 1
			// pixel, so a ring of edge colour stays visible.
			double rr = pass == 0 ? r : Math.max(0, r - Math.max(1, r / 10));
			// Links are drawn 1.2 times the disc radius wide, with round caps, so discs and links
			// merge.
			g.setStroke(new BasicStroke((float) (rr * 1.2), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int[] link : links) {
				int[] a = offsets[link[0]], b = offsets[link[1]];
				g.drawLine((int) Math.round(a[0] * scale) - corner[0], (int) Math.round(a[1] * scale) - corner[1],
						(int) Math.round(b[0] * scale) - corner[0], (int) Math.round(b[1] * scale) - corner[1]);
			}
			for (int[] o : offsets) {
				int x = (int) Math.round(o[0] * scale) - corner[0], y = (int) Math.round(o[1] * scale) - corner[1];
				g.fillOval((int) Math.round(x - rr), (int) Math.round(y - rr), (int) Math.round(2 * rr), (int) Math.round(2 * rr));
			}
		}
		if (crossed) {
			g.setColor(new Color(200, 0, 0, 180));
			g.setStroke(new BasicStroke((float) Math.max(2, r / 4)));
			// Crosses the whole image from corner to corner.
			g.drawLine(0, 0, w, h);
			g.drawLine(0, h, w, 0);
		}
		g.dispose();
		return img;
	}
}
