/*
 * Test run against the engine's state after a move. Returning true rejects the move.
 */
package game.chess.constraint;

import game.chess.ChessEngine;

public interface Constraint {

	public boolean isForbidden(final ChessEngine ce);
}
