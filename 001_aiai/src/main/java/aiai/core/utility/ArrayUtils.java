package aiai.core.utility;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * @return one array holding the elements of all the given arrays, in order; e.g. two lists of
	 * move vectors joined into one.
	 */
	@SafeVarargs
	public static <T> T[] join(T[]... arrays) {
		int length = 0;
		for (T[] array : arrays)
			length += array.length;
		// Copying the first array keeps its runtime element type. At least one array must be
		// given, or this throws.
		T[] result = Arrays.copyOf(arrays[0], length);
		int pos = arrays[0].length;
		for (int i = 1; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
			pos += arrays[i].length;
		}
		return result;
	}
}
