/*
 * Holds a set of pieces that can be iterated, checked for membership and added to; it has no
 * removal methods.
 */
package game.chess.piece;

import java.util.Iterator;

public interface PieceSet extends Iterable<Piece> {

	int size();

	boolean isEmpty();

	boolean contains(Object o);

	@Override
	Iterator<Piece> iterator();

	<T extends Piece> boolean add(T e);

	<T extends PieceSet> boolean addAll(T c);
	
}
