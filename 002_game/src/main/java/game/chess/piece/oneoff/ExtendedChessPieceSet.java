package game.chess.piece.oneoff;

import game.chess.piece.Piece;
import game.chess.piece.PieceSet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * Piece set holding only ExtendedChessPieces; backed by an EnumSet, so it iterates in ordinal order.
 */
public class ExtendedChessPieceSet implements PieceSet {
	private final EnumSet<ExtendedChessPieces> internal;

	public ExtendedChessPieceSet() {
		internal = EnumSet.noneOf(ExtendedChessPieces.class);
	}

	@Override
	public int size() {
		return internal.size();
	}

	@Override
	public boolean isEmpty() {
		return internal.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		// An EnumSet returns false for an object of another type instead of throwing.
		return internal.contains(o);
	}

	@Override
	public Iterator<Piece> iterator() {
		// The unmodifiable view widens the element type to Piece, and its iterator throws
		// UnsupportedOperationException on remove.
		return Collections.<Piece>unmodifiableSet(internal).iterator();
	}

	/**
	 * The cast throws ClassCastException for a piece from another piece set.
	 */
	@Override
	public <T extends Piece> boolean add(T e) {
		return internal.add((ExtendedChessPieces) e);
	}

	@Override
	public <T extends PieceSet> boolean addAll(T c) {
		boolean changed = false;
		// Uses |= rather than || so every piece is still added after the first one that changes
		// the set.
		for (Piece p : c) changed |= add(p);
		return changed;
	}
}
