package aiai.core.geometry;

import java.awt.Point;

/**
 * The straight line through two points of the plane (in double precision, so constructions such as
 * bisectors keep their accuracy until a point is asked for).
 */
public final class Line {

	public final double x1, y1, x2, y2;

	public Line(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public Line(Point from, Point to) {
		this(from.x, from.y, to.x, to.y);
	}

	/**
	 * @return the perpendicular bisector of the segment between the two points: the points as far
	 * from one as from the other.
	 */
	public Line getBisector() {
		double mx = (x1 + x2) / 2;
		double my = (y1 + y2) / 2;
		// The second point is the midpoint plus the segment's direction turned a quarter turn.
		// Example: (0,0)-(2,0) gives (1,0)-(1,2).
		return new Line(mx, my, mx - (y2 - y1), my + (x2 - x1));
	}

	/**
	 * @return the point where this line and that one cross, rounded to whole coordinates, or null
	 * if they are parallel.
	 */
	public Point getIntersection(Line that) {
		double dx1 = x2 - x1, dy1 = y2 - y1;
		double dx2 = that.x2 - that.x1, dy2 = that.y2 - that.y1;
		double denominator = dx1 * dy2 - dy1 * dx2;
		// This is an exact zero test: lines that coincide also give null, and nearly parallel
		// lines give a very distant point.
		if (denominator == 0)
			return null;
		// t is measured along this line from (x1, y1). The lines are unbounded, so the crossing
		// may lie outside either pair of points.
		double t = ((that.x1 - x1) * dy2 - (that.y1 - y1) * dx2) / denominator;
		return new Point((int) Math.round(x1 + t * dx1), (int) Math.round(y1 + t * dy1));
	}
}
