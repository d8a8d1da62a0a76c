package search.ab;

import java.util.Arrays;
import java.util.List;

/**
 * A line of play (principal variation) of an alpha-beta search: the moves, the hash of the
 * position after each and the change each move made to the hash. A line made for one move keeps
 * that move at its head when the best line found below it is merged in.
 */
public class Line
{
	/**
	 * The three arrays hold one slot per move and are kept the same length by every method here.
	 */
	public int[] moves;
	/** Hash of the position after each move. */
	public long[] hashes;
	/** Hash change (relative action hash) of each move. */
	public long[] dhashes;

	/** How many leading moves belong to this line itself and survive a merge. */
	private final int own;
	/** Where a root line records each line it takes on, or null. */
	private final List<int[]> history;

	/** An empty root line; every line merged into it is also added to history (which may be null). */
	public Line(List<int[]> history)
	{
		this.moves = new int[0];
		this.hashes = new long[0];
		this.dhashes = new long[0];
		this.own = 0;
		this.history = history;
	}

	/** A line of one move, leading to the position with the given hash. */
	public Line(int move, long hash, long dhash)
	{
		this.moves = new int[] { move };
		this.hashes = new long[] { hash };
		this.dhashes = new long[] { dhash };
		this.own = 1;
		this.history = null;
	}

	/** Replaces everything after this line's own moves with the other line. */
	public void merge(Line other)
	{
		// A root line owns no moves, so a merge replaces all of it, while a one-move line keeps
		// its head. The min covers a copyFrom that left fewer moves than own.
		int keep = Math.min(own, moves.length);
		int length = keep + other.moves.length;

		// copyOf pads with zeros that the arraycopy calls overwrite. For example, own 1 with moves
		// [5] merged with [3, 7] gives [5, 3, 7].
		int[] newMoves = Arrays.copyOf(moves, length);
		long[] newHashes = Arrays.copyOf(hashes, length);
		long[] newDhashes = Arrays.copyOf(dhashes, length);
		System.arraycopy(other.moves, 0, newMoves, keep, other.moves.length);
		System.arraycopy(other.hashes, 0, newHashes, keep, other.hashes.length);
		System.arraycopy(other.dhashes, 0, newDhashes, keep, other.dhashes.length);

		moves = newMoves;
		hashes = newHashes;
		dhashes = newDhashes;
		// History gets a clone, so later merges do not alter lines already recorded.
		if (history != null)
			history.add(moves.clone());
	}

	/** Takes on a copy of the other line's moves. */
	public void copyFrom(Line other)
	{
		// own and history are left as they were, so a later merge still keeps only the first own
		// moves.
		moves = other.moves.clone();
		hashes = other.hashes.clone();
		dhashes = other.dhashes.clone();
	}

	@Override
	public String toString()
	{
		return Arrays.toString(moves);
	}
}
