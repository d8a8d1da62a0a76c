package aiai.core.utility;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return how many times part occurs in text, not counting overlaps; e.g. "a b c" holds " "
	 * twice.
	 */
	public static int count(String text, String part) {
		// An empty part would match at every index without advancing, so it counts as 0.
		if (part.isEmpty())
			return 0;
		int count = 0;
		for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length()))
			count++;
		return count;
	}
}
