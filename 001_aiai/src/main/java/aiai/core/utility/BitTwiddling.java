package aiai.core.utility;

/**
 * Small bit tricks on int and long masks.
 */
public final class BitTwiddling {

	private BitTwiddling() {
	}

	public static int countBits(int x) {
		return Integer.bitCount(x);
	}

	public static int countBits(long x) {
		return Long.bitCount(x);
	}

	/** @return the lowest set bit alone, e.g. 12 gives 4; 0 gives 0. */
	public static int bottomBit(int x) {
		// In two's complement, -x flips every bit above the lowest set one, so only that bit
		// survives the and.
		return x & -x;
	}

	public static long bottomBit(long x) {
		return x & -x;
	}

	/** @return the index of the lowest set bit, e.g. 12 gives 2; 0 gives 32. */
	public static int lowBitPos(int x) {
		return Integer.numberOfTrailingZeros(x);
	}

	/** @return true when at most one bit is set. */
	public static boolean leOneBitSet(int x) {
		// x - 1 clears the lowest set bit and sets the bits below it, so the result is 0 only for
		// 0 or a single bit, e.g. 8 & 7 = 0.
		return (x & (x - 1)) == 0;
	}

	public static boolean exactlyOneBitSet(int x) {
		return x != 0 && (x & (x - 1)) == 0;
	}

	public static int oneIfZero(int x) {
		return x == 0 ? 1 : 0;
	}

	/** @return the low 8 bits of x in reverse order, e.g. 1 gives 128. */
	public static int reverseByte(int x) {
		// Reversing all 32 bits puts the low byte, reversed, in the top 8 bits, and the shift
		// brings it back down.
		return (Integer.reverse(x) >>> 24) & 0xFF;
	}

	/**
	 * @return the index of the set bit of rank n (0 for the lowest), or -1 if fewer than n + 1 bits
	 * are set.
	 */
	public static int nthSetBit(long x, int n) {
		if (n < 0)
			return -1;
		long bits = x;
		for (int i = 0; i < n && bits != 0; i++)
			bits &= bits - 1;
		return bits == 0 ? -1 : Long.numberOfTrailingZeros(bits);
	}
}
