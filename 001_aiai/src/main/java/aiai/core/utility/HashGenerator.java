package aiai.core.utility;

import java.util.Random;

/**
 * Makes the random keys of Zobrist hashing: a position's hash is the xor of the keys of its parts.
 */
public final class HashGenerator {

	private HashGenerator() {
	}

	/**
	 * @return a generator seeded from the class name, so every instance of a game class (in every
	 * run) gets the same keys and their hashes can be compared and stored.
	 */
	public static Random classRng(Class<?> clazz) {
		// A 64-bit string hash of the full class name. Renaming or moving the class changes every
		// key and so every stored hash.
		long seed = 1125899906842597L;
		for (char c : clazz.getName().toCharArray())
			seed = 31 * seed + c;
		// java.util.Random gives the same sequence for the same seed on every JVM, so the keys
		// repeat across runs.
		return new Random(seed);
	}

	public static long[] hashArray1D(Random r, int n) {
		long[] keys = new long[n];
		// Keys depend on the order in which they are drawn, so adding or moving a draw shifts
		// every later key of the class.
		for (int i = 0; i < n; i++)
			keys[i] = r.nextLong();
		return keys;
	}

	public static long[][] hashArray2D(Random r, int n1, int n2) {
		long[][] keys = new long[n1][];
		for (int i = 0; i < n1; i++)
			keys[i] = hashArray1D(r, n2);
		return keys;
	}

	public static long[][][] hashArray3D(Random r, int n1, int n2, int n3) {
		long[][][] keys = new long[n1][][];
		for (int i = 0; i < n1; i++)
			keys[i] = hashArray2D(r, n2, n3);
		return keys;
	}

	public static long[][][][] hashArray4D(Random r, int n1, int n2, int n3, int n4) {
		long[][][][] keys = new long[n1][][][];
		for (int i = 0; i < n1; i++)
			keys[i] = hashArray3D(r, n2, n3, n4);
		return keys;
	}

	public static long[][][][][] hashArray5D(Random r, int n1, int n2, int n3, int n4, int n5) {
		long[][][][][] keys = new long[n1][][][][];
		for (int i = 0; i < n1; i++)
			keys[i] = hashArray4D(r, n2, n3, n4, n5);
		return keys;
	}

	/**
	 * Hashes a 64-bit board a byte at a time: byte i (bits 8i to 8i+7) picks its key from row
	 * offset + i of hashes, which needs rows offset to offset + 7 of 256 keys each.
	 */
	public static long bitboardHash(long[][] hashes, long bits, int offset) {
		long hash = 0;
		for (int i = 0; i < 8; i++)
			hash ^= hashes[offset + i][(int) ((bits >>> (8 * i)) & 0xFF)];
		return hash;
	}
}
