/*
 * Holds one worm placement as cells it must occupy and cells it must not.
 */
package game.walton.dale.archworm;

import java.util.Arrays;

/**
 * Specific arrangement of worms
 */
public class WormCast
{
	final int[] must;
	final int[] never;

	public WormCast(final int[] must, final int[] never)
	{
		this.must = must;
		this.never = never;
	}

	public Long uid(final long[] hashes)
	{
		// The sum is order-independent, so the same four cells give the same uid in any order;
		// long addition wraps on overflow.
		return hashes[must[0]] + hashes[must[1]] + hashes[must[2]] + hashes[must[3]];
	}

	public boolean coversCell(final int cell)
	{
		// Only the first four must entries are checked, as in uid.
		if (must[0] == cell || must[1] == cell || must[2] == cell || must[3] == cell)
			return true;
		return false;
	}

	public int[] toArray()
	{
		final int[] ret = Arrays.copyOf(must, must.length + never.length);
		// never is written from index 4, which lines up when must has exactly four entries: must
		// {1,2,3,4} and never {9} give {1,2,3,4,9}.
		System.arraycopy(never, 0, ret, 4, never.length);
		return ret;
	}
}
