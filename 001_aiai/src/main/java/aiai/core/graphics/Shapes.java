package aiai.core.graphics;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Arrow and path outlines for marking moves on a board.
 */
public final class Shapes {

	private Shapes() {}

	/**
	 * A closed arrow outline from (x1, y1) to (x2, y2), to be filled or drawn: a shaft an eighth of
	 * a cell wide ending in a head a third of a cell long and wide. Equal end points give an empty
	 * shape.
	 */
	public static Shape createArrowShape(double cellSize, double x1, double y1, double x2, double y2) {
		Path2D.Double path = new Path2D.Double();
		double dx = x2 - x1, dy = y2 - y1;
		double len = Math.sqrt(dx * dx + dy * dy);
		// A zero length has no direction to divide by.
		if (len == 0) return path;
		double ux = dx / len, uy = dy / len;	// along the arrow
		double nx = -uy, ny = ux;				// across it
		// These are half widths measured from the centre line. The shaft is cellSize/16 on each
		// side and the head cellSize/6. For example, cellSize 48 gives a 6 pixel shaft, a 16 pixel
		// wide head and a 16 pixel head length.
		double shaft = cellSize / 16;
		double headW = cellSize / 6;
		// Capped at the arrow's length so that the head's base never lies behind the start point.
		double headL = Math.min(cellSize / 3, len);
		double bx = x2 - ux * headL, by = y2 - uy * headL;

		path.moveTo(x1 + nx * shaft, y1 + ny * shaft);
		path.lineTo(bx + nx * shaft, by + ny * shaft);
		path.lineTo(bx + nx * headW, by + ny * headW);
		path.lineTo(x2, y2);
		path.lineTo(bx - nx * headW, by - ny * headW);
		path.lineTo(bx - nx * shaft, by - ny * shaft);
		path.lineTo(x1 - nx * shaft, y1 - ny * shaft);
		path.closePath();
		return path;
	}

	/**
	 * An open arrow to be stroked: a line from (x1, y1) to (x2, y2) with two barbs at the end, each
	 * a quarter of a cell long at 30 degrees to the line.
	 */
	public static Shape createArrowShape2(double cellSize, double x1, double y1, double x2, double y2) {
		Path2D.Double path = new Path2D.Double();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		addBarbs(path, x1, y1, x2, y2, cellSize / 4);
		return path;
	}

	/**
	 * An open line from (x1, y1) to (x2, y2) with barbs at both ends, for exchanges. The barbs are a
	 * quarter of the line long, at most 20 pixels.
	 */
	public static Shape createDoubleArrowShape(double x1, double y1, double x2, double y2) {
		double len = Math.hypot(x2 - x1, y2 - y1);
		// For example, a 40 pixel line gets 10 pixel barbs, and any line of 80 pixels or more gets
		// 20.
		double barb = Math.min(20, len / 4);
		Path2D.Double path = new Path2D.Double();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		addBarbs(path, x1, y1, x2, y2, barb);
		addBarbs(path, x2, y2, x1, y1, barb);
		return path;
	}

	private static void addBarbs(Path2D.Double path, double x1, double y1, double x2, double y2, double barb) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		for (double side : new double[] { -Math.PI / 6, Math.PI / 6 }) {
			// atan2 gives the direction towards (x2, y2). Adding pi points back along the line,
			// and plus or minus pi/6 splays the two barbs 30 degrees to either side.
			double a = angle + Math.PI + side;
			// Each barb starts with its own moveTo, so the barbs are separate open strokes rather
			// than part of a closed outline.
			path.moveTo(x2, y2);
			path.lineTo(x2 + barb * Math.cos(a), y2 + barb * Math.sin(a));
		}
	}

	/**
	 * An open path through the points in order whose corners are rounded: each turn starts radius
	 * pixels before the corner (at most half of either leg) and bends through a quadratic curve
	 * with the corner as its control point. The path starts at the first point and ends at the
	 * last.
	 */
	public static Shape pointsToCurvedPathSquare(List<? extends Point2D> pts, double radius) {
		GeneralPath path = new GeneralPath();
		// A null or empty list gives an empty path, and a single point gives only a moveTo.
		if (pts == null || pts.isEmpty()) return path;
		Point2D first = pts.get(0);
		path.moveTo(first.getX(), first.getY());
		for (int i = 1; i < pts.size(); i++) {
			Point2D corner = pts.get(i);
			// The last point has no outgoing leg, so it is reached by a straight line.
			if (i == pts.size() - 1) {
				path.lineTo(corner.getX(), corner.getY());
				break;
			}
			Point2D prev = pts.get(i - 1), next = pts.get(i + 1);
			double inLen = prev.distance(corner), outLen = corner.distance(next);
			// Repeated points would divide by zero below, so such a corner is kept sharp.
			if (inLen == 0 || outLen == 0) {
				path.lineTo(corner.getX(), corner.getY());
				continue;
			}
			// At most half of the shorter leg, so the roundings of neighbouring corners never
			// overlap. For example, radius 10 with legs of 12 and 30 gives r 6.
			double r = Math.min(radius, Math.min(inLen, outLen) / 2);
			double ax = corner.getX() + (prev.getX() - corner.getX()) * r / inLen;
			double ay = corner.getY() + (prev.getY() - corner.getY()) * r / inLen;
			double bx = corner.getX() + (next.getX() - corner.getX()) * r / outLen;
			double by = corner.getY() + (next.getY() - corner.getY()) * r / outLen;
			path.lineTo(ax, ay);
			path.quadTo(corner.getX(), corner.getY(), bx, by);
		}
		return path;
	}
}
