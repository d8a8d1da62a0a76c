package aiai.core.utility.random;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fast, seedable, non thread-safe generator (xorshift64*) with the methods of java.util.Random.
 */
public class FastRandom extends Random {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances. Each seed() call advances it by a fixed step, so calls within one
	 * nanoTime tick still mix different inputs.
	 */
	private static final AtomicLong SEED_SEQUENCE = new AtomicLong(System.nanoTime());

	private long state;

	public FastRandom() {
		this(seed());
	}

	public FastRandom(long seed) {
		super(seed);
	}

	/**
	 * @return a fresh seed, different on each call, and never 0 or -1 (which callers take to mean
	 * "no seed").
	 */
	public static long seed() {
		long seed;
		do {
			seed = mix(SEED_SEQUENCE.addAndGet(0x9E3779B97F4A7C15L) ^ System.nanoTime());
		} while (seed == 0 || seed == -1);
		return seed;
	}

	/** Called by the Random constructor too, so state must not have an initialiser. */
	@Override
	public synchronized void setSeed(long seed) {
		super.setSeed(seed);
		state = mix(seed);
		// A zero state would stay zero forever under the xorshift steps, so it is replaced.
		if (state == 0)
			state = 0x9E3779B97F4A7C15L;
	}

	@Override
	protected int next(int bits) {
		// Takes the top bits of the 64-bit output, so every inherited method built on next draws
		// from this generator.
		return (int) (nextLong() >>> (64 - bits));
	}

	@Override
	public long nextLong() {
		state ^= state >>> 12;
		state ^= state << 25;
		state ^= state >>> 27;
		return state * 0x2545F4914F6CDD1DL;
	}

	/**
	 * @return a value from 0 to bound - 1, by multiply and shift rather than division.
	 */
	@Override
	public int nextInt(int bound) {
		if (bound <= 0)
			throw new IllegalArgumentException("bound must be positive");
		// A 31-bit value times bound, shifted down 31, lies in 0..bound-1 without overflow. For
		// example, 2^30 with bound 10 gives 5.
		return (int) (((nextLong() >>> 33) * bound) >>> 31);
	}

	/** The splitmix64 finaliser, which spreads close seeds far apart. */
	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
