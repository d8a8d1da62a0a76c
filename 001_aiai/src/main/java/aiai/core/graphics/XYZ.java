package aiai.core.graphics;

/**
 * A pixel position (x, y) with a depth z, e.g. the centre of a board cell and its stacking level.
 */
public class XYZ {
	public final int x;
	public final int y;
	public final int z;

	public XYZ(int x, int y) {
		this(x, y, 0);
	}

	public XYZ(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * @return a new position moved by the given amounts.
	 */
	public XYZ shift(int dx, int dy, int dz) {
		return new XYZ(x + dx, y + dy, z + dz);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof XYZ)) return false;
		XYZ p = (XYZ) o;
		return x == p.x && y == p.y && z == p.z;
	}

	@Override
	public int hashCode() {
		// Equal positions give equal hashes. An overflowing product just wraps, which keeps this
		// agreement with equals.
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
