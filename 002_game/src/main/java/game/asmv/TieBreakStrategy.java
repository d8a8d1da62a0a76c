/*
 * Chooses one player index among those sharing a score, each constant applying its own rule to a
 * scores array. The circular scans in next and prev skip index 0 when they wrap. Negative results
 * are sentinel codes: -1, -5, and -4 when no index matches.
 */
package game.asmv;

/** Tiebreak strategy */
public enum TieBreakStrategy
{
	ALL_DRAW
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return -1;
		}
	},
	SHARED_WIN
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return -5;
		}
	},
	BEST_UNIQUE
	{
		/** {@inheritDoc} */
		@Override
		@SuppressWarnings("boxing")
		public int select(final int current, final int best, final int[] scores)
		{
			// find the next highest score
			int nextBest = 0;
			// Scores {0,5,3,3,2} with best 5 give nextBest 3. Two players hold it, so the call
			// repeats with best 3, finds 2 held only once and returns index 4.
			for (final int n : scores)
			{
				if (n < best)
					nextBest = Math.max(nextBest,n);
			}
			// Because nextBest starts at 0, scores of 0 or less never count, and -1 follows when
			// no score lies between 0 and best.
			if (nextBest == 0) return -1;
			// is there only one
			int nbw = 0;
			for (final int n : scores) if (n == nextBest) nbw++;
			System.out.println(nbw);
			if (nbw == 1)
			{
				// which one is it?
				for (int i = 0; i < scores.length; i++)
				{
					if (scores[i] == nextBest) return i;
				}
				return -4;	// should never happen or error
			}
			// not unique yet
			return select(current,nextBest,scores);
		}
	},
	MOVE_ORDER
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return next(1,best,scores);
		}
	},
	REV_MOVE_ORDER
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return prev(scores.length-1,best,scores);
		}
	},
	NEXT_EXC
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			// Begins the scan just after the current player, wrapping by modulo.
			return next((current+1)%scores.length,best,scores);
		}
	},
	NEXT_INC
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return next(current,best,scores);
		}
	},
	PREV_EXC
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return prev((current-1)%scores.length,best,scores);
		}
	},
	PREV_INC
	{
		/** {@inheritDoc} */
		@Override
		public int select(final int current, final int best, final int[] scores)
		{
			return prev(current,best,scores);
		}
	}
	;

	/**
	 * @param current
	 * @param best
	 * @param scores
	 * @return result
	 */
	public abstract int select(int current, int best, int[] scores);

	static int next(final int start, final int best, final int[] scores)
	{
		// Checks start first, then walks upward, wrapping from the end back to 1; a full circle
		// without a match returns -4.
		int ptr = start;
		do
		{
			if (scores[ptr] == best) return ptr;
			ptr++;
			if (ptr >= scores.length) ptr = 1; // player 0 excluded
		} while(ptr != start);
		return -4;
	}

	static int prev(final int start, final int best, final int[] scores)
	{
		// Mirrors next: walks downward and wraps from below 1 to the last index.
		int ptr = start;
		do
		{
			if (scores[ptr] == best) return ptr;
			ptr--;
			if (ptr < 1) ptr = scores.length-1; // player 0 excluded
		} while(ptr != start);
		return -4;
	}
}
