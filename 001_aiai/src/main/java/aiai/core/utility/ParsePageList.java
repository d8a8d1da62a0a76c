package aiai.core.utility;

/**
 * Reads a list of pages such as "0-3,7,9-" into flags, one per page.
 */
public final class ParsePageList {

	private ParsePageList() {
	}

	/**
	 * Items are separated by commas; each is a page or a range "a-b", where a missing a means the
	 * first page and a missing b the last. Pages past the end are clamped to the last page.
	 *
	 * @param pageCount the number of pages, numbered from 0.
	 * @return flags for pages 0 to pageCount - 1, set for the pages listed.
	 */
	public static boolean[] parse(String list, int pageCount) {
		boolean[] pages = new boolean[pageCount];
		// An empty list or empty items such as "1,,2" set nothing; a bad number throws
		// NumberFormatException.
		for (String item : list.split(",")) {
			item = item.trim();
			if (item.isEmpty())
				continue;
			int dash = item.indexOf('-');
			int from;
			int to;
			if (dash < 0) {
				from = to = Integer.parseInt(item);
			} else {
				String start = item.substring(0, dash).trim();
				String end = item.substring(dash + 1).trim();
				from = start.isEmpty() ? 0 : Integer.parseInt(start);
				// "-3" is the range 0 to 3 and "5-" runs from 5 to the last page, so a negative
				// page cannot be written.
				to = end.isEmpty() ? pageCount - 1 : Integer.parseInt(end);
			}
			// Only pages inside 0 to pageCount - 1 are set; a range with from greater than to sets
			// none.
			for (int page = Math.max(0, from); page <= Math.min(to, pageCount - 1); page++)
				pages[page] = true;
		}
		return pages;
	}
}
