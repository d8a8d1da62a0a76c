package aiai.core.utility;

import aiai.core.action.ActionInstance;
import aiai.core.utility.random.FastRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Specific maths functions required by AI Archaeology 
 *
 */
public class FastMaths {
	/**
	 * Table size. Arguments below it read precomputed values; larger ones are computed directly.
	 */
	private static final int MAX_STORED = 100000;

	private static final float[] LOOKUP_RECIP_SQRT = new float[MAX_STORED];

	static {
		// 1/sqrt(0) would be infinite, so slot 0 holds 1 instead.
		LOOKUP_RECIP_SQRT[0] = 1;
		for (int i = 1; i < MAX_STORED; i++) {
			LOOKUP_RECIP_SQRT[i] = 1f / (float)Math.sqrt(i);
		}
	}
	
	private static final float[] LOOKUP_SQRT_LOG = new float[MAX_STORED];
	
	static {
		// log(0) is undefined, so slot 0 holds -1.
		LOOKUP_SQRT_LOG[0] = -1;
		for (int i = 1; i < MAX_STORED; i++) {
			LOOKUP_SQRT_LOG[i] = (float)Math.sqrt(Math.log(i));
		}
	}
	
	private static final float[] LOOKUP_RECIP = new float[MAX_STORED];
	
	static {
		// Slot 0 holds 0, so divideByInt(x, 0) returns 0 rather than infinity.
		LOOKUP_RECIP[0] = 0;
		for (int i = 1; i < MAX_STORED; i++) {
			LOOKUP_RECIP[i] = 1f / i;
		}
	}

	/**
	 * reciprocal of the square root of an integer
	 * @param value a non-negative integer; values below MAX_STORED use the lookup table
	 * @return reciprocal of the square root of value
	 */
	public static final float intRootRecip(int value) {
		if (value < LOOKUP_RECIP_SQRT.length) {
			return LOOKUP_RECIP_SQRT[value];
		} else {
			return 1f / (float)(Math.sqrt(value));
		}
	}

	/**
	 * Approximates 1/sqrt(value) from a bit-level initial guess refined by one Newton step. The
	 * result is approximate and only meaningful for positive input.
	 */
	public static final float fastInvSqrt(float value) {
		float half = 0.5f * value;
		int i = Float.floatToIntBits(value);
		i = 0x5f3759df - (i >> 1); // evil floating point bit level hacking
		float approximation = Float.intBitsToFloat(i);
		approximation *= (1.5f - half * approximation * approximation); // less good floating point bit level hacking
		return approximation;
	}

	/**
	 * Double-precision form of the same approximation, with one Newton step.
	 */
	public static final double fastInvSqrtD(double value) {
		double half = 0.5 * value;
		long i = Double.doubleToLongBits(value);
		i = 0x5_fe6ec85_e7de30daL - (i >> 1); // evil floating point bit level hacking
		double approximation = Double.longBitsToDouble(i);
		approximation *= (1.5 - half * approximation * approximation); // less good floating point bit level hacking
		return approximation;
	}

	public static final float intRootLog(int value) {
		if (value < LOOKUP_SQRT_LOG.length) {
			return LOOKUP_SQRT_LOG[value];
		} else {
			return (float)(Math.sqrt(Math.log(value)));
		}
	}

	/**
	 * Smallest k with 2^k >= n: 8 gives 3, 9 gives 4, 1 gives 0.
	 */
	public static final int ceilLog2n(int n) {
		int topBit = Integer.highestOneBit(n);
		return (n == topBit ? Integer.numberOfTrailingZeros(topBit) : 1 + Integer.numberOfTrailingZeros(topBit) );
	}

	/**
	 * Randomise the passed list
	 * @param list
	 */
	public static final void scramble(final int[] list) {
		scramble(ThreadLocalRandom.current(), list);
	}

	/**
	 * Randomise the passed list - provides an implementation of the Fisher-Yates shuffle
	 * @param rand non-threadsafe, fast but second-order generator
	 * @param list element initial order
	 */
	public static final void scramble(final Random rand, final int[] list) {
		// Fisher-Yates shuffle algorithm (see also Durstenfeld's algorithm).
		for (int i=list.length-1;i>=1;i--) {
			// r ranges over 0..i inclusive, so an element may stay put; this keeps every order
			// equally likely.
			final int r = rand.nextInt(i + 1);
			final int temp = list[i];
			list[i]=list[r];
			list[r]=temp;
		}
	}

	/**
	 * @param rand non-threadsafe, fast but second-order generator
	 * @return n integers, from 0 to n-1, in a random order
	 */
	public static final int[] randomPermutation(final Random rand, final int n) {
		// Inside-out Fisher-Yates fills and shuffles in one pass. The old value at r moves to slot
		// i, then r takes i. n = 0 gives an empty array.
		final int[] list = new int[n];
		for (int i=0;i<n;i++) {
			final int r = rand.nextInt(i + 1);
			list[i]=list[r];
			list[r]=i;
		}
		return list;
	}
	/**
	 * @param rand non-threadsafe, fast but second-order generator
	 * @param n number of states
	 * @param offset first state
	 * @return n integers, from offset to offset+n-1, in a random order
	 */
	public static final int[] randomPermutation(final Random rand, final int n, final int offset) {
		final int[] list = new int[n];
		for (int i=0;i<n;i++) {
			final int r = rand.nextInt(i + 1);
			list[i]=list[r];
			list[r]= i + offset;
		}
		return list;
	}

	/**
	 * @param rand
	 * @param n number of items
	 * @return n integers, from 0 to n-1, in a random order
	 */
	public static final int[] fastRandomPermutation(FastRandom rand, final int n) {
		final int[] list = new int[n];
		for (int i=0;i<n;i++) {
			final int r = rand.nextInt(i + 1);
			list[i]=list[r];
			list[r]=i;
		}
		return list;
	}

	/**
	 * @param offset Index of first item to be randomised
	 * @param rand
	 * @param items number of items
	 * @return n integers, from 0 to n-1, in an order with one partition randomised and the other in natural order
	 */
	public static final int[] randomPermutationAfterOffset(final int offset, final Random rand, final int items) {
		final int[] list = new int[items];
		for (int i=0;i<offset;i++) {
			list[i]=i;
		}
		
		for (int i=offset;i<items;i++) {
			// r is drawn from [offset, i], so the first offset entries keep their natural order.
			final int r = rand.nextInt(i - offset + 1) + offset;
			list[i]=list[r];
			list[r]=i;
		}
		return list;
	}

	/**
	 * @param rand
	 * @param items number of items
	 * @param offset Index of last item that is randomised (others are in assumed natural order)
	 * @return n integers, from 0 to n-1, in an order with one partition randomised and the other in natural order
	 */
	public static final int[] randomPermutationBeforeOffset(Random rand, int items, int offset) {
		final int[] list = new int[items];

		// Only the first offset entries are shuffled among themselves; the rest stay in natural
		// order.
		for (int i=0;i<offset;i++) {
			final int r= rand.nextInt(i+1);
			list[i] = list[r];
			list[r] = i;
		}
		for (int i=offset;i<items;i++) {
			list[i]=i;
		}
		
		return list;
	}

	/**
	 * @param rand
	 * @param n number of items
	 * @param partition index where the two partitions divide
	 * @return n integers, from 0 to n-1, in an order where each partition is itself randomised independently
	 */
	public static final int[] permutationWithPartition(Random rand, final int n, int partition) {
		final int[] list = new int[n];
		
		// The i < n guard lets partition exceed n.
		for (int i=0;i<partition && i < n;i++) {
			final int r= rand.nextInt(i+1);
			list[i] = list[r];
			list[r] = i;
		}
		
		for (int i=partition;i<n;i++) {
			final int r = rand.nextInt(i - partition + 1) + partition;
			list[i]=list[r];
			list[r]=i;
		}
		
		return list;
	}
	
	/**
	 * @param rand 
	 * @param n number of items
	 * @param offsets sorted array of integers defining partitions
	 * @return n integers, from 0 to n-1, in an order where each partition is itself randomised independently
	 */
	public static final int[] permutationWithPartitions(Random rand, final int n, int... offsets) {
		final int[] list = new int[n];
		
		int i = 0;
		// Each offset ends a partition, so offsets must be ascending. The final partition runs
		// from the last offset to n.
		for (int offset : offsets) {
			// each partition is shuffled from its own start index
			final int start = i;
			while (i < offset) {
				final int r = rand.nextInt(i - start + 1) + start;
				list[i]=list[r];
				list[r]=i++;
			}
		}
		
		int offset = i;
		
		for (;i<n;i++) {
			final int r = rand.nextInt(i - offset + 1) + offset;
			list[i]=list[r];
			list[r]=i;
		}
		
		return list;
	}

	public static final long nextLong(final Random rand) {
		// Builds the result from four 16-bit draws, each shifted up in turn.
		long result = rand.nextInt(0xffff);
		result <<= 16;
		result |= rand.nextInt(0xffff);
		result <<= 16;
		result |= rand.nextInt(0xffff);
		result <<= 16;
		result |= rand.nextInt(0xffff);
		return result;
	}

	/**
	 * Divide an integer by another, with lookup to avoid dividing
	 * @param value Number to divide
	 * @param divisor
	 * @return
	 */
	public static final float divideByInt(float value, int divisor) {
		if (divisor < LOOKUP_RECIP.length) {
			
			return value * LOOKUP_RECIP[divisor];
		}
		// else do the explicit division
		return value / divisor;
	}

	/**
	 * Select a random item based on a list of probabilities which must add up to 1.0
	 * @param r random number generator
	 * @param ds array of probabilities
	 * @return index of the randomly selected item
	 */
	public static int selectRandom(final Random r, final double[] ds) {
		// Probabilities are subtracted until p goes negative. The last index absorbs any rounding
		// remainder. For example, {0.2, 0.5, 0.3} with p = 0.75 gives 0.55, then 0.05, so index 2.
		if (ds.length == 1) {
			return 0;
		}

		double p = r.nextDouble();
		for (int i = 0; i < ds.length - 1; i++) {
			p -= ds[i];
			if (p < 0) {
				return i;
			}
		}
		return ds.length - 1;
	}

	/**
	 * GCD finds the largest positive (+ve) integer that divides two integers. 
	 * Note this uses the Euclidean remainder method.
	 * @param a larger number 
	 * @param b small number
	 * @return the Greatest Common Divisor of two integers
	 */
	public static int GCD(int a, int b) {
		// The result is non-negative, and GCD(0, 0) is 0. Argument order does not matter, since
		// the first call swaps them.
		if (b == 0) {
			return Math.abs(a);
		} else {
			return GCD(b, a % b);
		}
	}

	/**
	 * Return the sign of an int
	 * @param v
	 * @return
	 */
	public static int sign(int v) {
		// Arithmetic shift spreads the sign bit, so this gives -1 for negatives and 1 for zero or
		// positives.
		return 1 | (v >> 31);
	}

	/**
	 * Reorders moves according to their priority, from highest to lowest.
	 * <br>NOTE a randomised order is used as a baseline to prevent an ordering bias for equal priority moves
	 * @param moves
	 * @return order
	 */
	public static int[] priorityOrdering (final List<? extends ActionInstance> moves) {
		// The returned indices are ordered by ascending priority, with ties in random order.
		final int[] weights = new int[moves.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = moves.get(i).priority();
		}
		return weightSort(weights);
	}

	/**
	 * Gnome sort based on the provided weights, which should be unique (see randomPermutation)
	 * @param weights
	 * @return order of weights in ascending order
	 */
	@Deprecated
	public static int[] gnomeSort(final int[] weights, final int[] moveList) {
		int pos = 1;
		while (pos < weights.length){
			final int i1 = moveList[pos - 1];
			final int i2 = moveList[pos];
			final int w1 = weights[i1];
			final int w2 = weights[i2];

			final int delta = sign(w2 - w1);
			final int winner = Math.max(delta, 0);
			final int loser = Math.max(-delta, 0);
			moveList[pos] = winner * i2 + loser * i1;
			moveList[pos - 1] = loser * i2 + winner * i1;

			pos = Math.max(1, pos + delta);
		}
		return moveList;
	}

	/**
	 * InsertionSort - the version without the expense of nlog n random accesses of quick/mergesort 
	 * @param weights
	 * @param moveList
	 * @return ordering of the weights
	 */
	public static int[] insertionWeightSort(final int[] weights, final int[] moveList) {
		for (int from = 1 ; from < moveList.length ; from++) {
			final int keyIndex = moveList[from];
			final int keyValue = weights[keyIndex];

			int to = from;
			// Strict > keeps equal weights in their random starting order, so ties break randomly.
			while (to > 0 && weights[moveList[to - 1]] > keyValue) {
				moveList[to] = moveList[to - 1];
				to--;
			}
			moveList[to] = keyIndex;
		}
		return moveList;
	}

	/**
	 * Sort an array of weights.
	 * @param weights
	 * @return weight order
	 */
	public static int[] weightSort(final int[] weights) {
		return insertionWeightSort(weights, FastMaths.randomPermutation(ThreadLocalRandom.current(), weights.length));
	}

	/**
	 * @param i > 0
	 * @return a flat distribution
	 */
	public static double[] flatDistribution(int i) {
		final double[] dist = new double[i];
		if (i > 0) {
			Arrays.fill(dist, (1.0 / i));
		}
		return dist;
	}

	public static int[] lazyPartialPrioritySort(final List<ActionInstance> moves) {
		// A random start breaks ties randomly. moves must be non-empty.
		final int[] result = FastMaths.randomPermutation(ThreadLocalRandom.current(), moves.size());
		int pos = 0;
		int bestScore = moves.get(result[0]).priority();
		for (int i = 1 ; i < result.length ; i++) {
			final int score = moves.get(result[i]).priority();
			// if equal, we want the most randomised moves to be first
			if (score <= bestScore) {
				int t = result[pos];
				result[pos++] = result[i];
				result[i] = t;

				bestScore = score;
			}
		}
		// reverse order, because they have become sorted to the start of the list
		for (int i = 0 ; i < pos /2 ; i++) {
			int t = result[i];
			result[i] = result[pos - i - 1];
			result[pos - i - 1] = t;
		}
		return result;
	}

	/**
	 * Returns all subsets of subsetSize items, keeping input order. Size 0 gives one empty array.
	 * A size at or above the length returns allItems itself in a single entry.
	 */
	public static List<int[]> uniqueSubsets(int subsetSize, int[] allItems){
		List<int[]> result = new ArrayList<int[]>();
		if (subsetSize == 0){
			result.add(new int[0]);
			return result;
		}
		else if (subsetSize >= allItems.length) {
			result.add(allItems);
			return result;
		}
		int[] uniqueSubset = new int[subsetSize];
		for (int i = 0; i <= allItems.length - subsetSize; i++){
			FastMaths.recurseAddUniqueSubsets(result, 0, i, uniqueSubset, allItems);
		}
		return result;
	}

	private static void recurseAddUniqueSubsets(List<int[]> result, int uniqueSubsetIndex, int itemIndex, int[] uniqueSubset, 
			int[] items){
		uniqueSubset[uniqueSubsetIndex] = items[itemIndex];
		if (uniqueSubsetIndex >= uniqueSubset.length - 1){
			// The buffer is reused across calls, so each finished subset is cloned.
			result.add(uniqueSubset.clone());
		}
		else {
			// The upper bound leaves enough items to fill the remaining slots.
			for (int i = itemIndex + 1; i <= items.length - uniqueSubset.length + 1 + uniqueSubsetIndex; i++){
				recurseAddUniqueSubsets(result, uniqueSubsetIndex+1, i, uniqueSubset, items);
			}
		}
	}

	public static final int biasedRandom(final Random rand, final int max) {
		// A 30-bit draw is scaled by max, giving a value in [0, max). For example, max = 10 and l
		// = 2^29 give 5.
		final long l = rand.nextInt(0x4000_0000);
		return (int)((l * max) >>> 30 );
	}
	
	public static void reverse(final int[] array) {
		int top = 0;
		int bottom = array.length - 1;
		while (bottom > top) {
			int t = array[bottom];
			array[bottom] = array[top];
			array[top] = t;
			
			bottom--;
			top++;
		}
	}
}
