/*
 * Consequence that does nothing. The factory returns it for missing or unrecognised types.
 */
package game.chess.consequences;

import game.chess.ChessEngine;

public final class NoOp implements Consequence {

	@Override
	public final void applyConsequences(final ChessEngine ce, int from, final int to, final MoveType moveType) {
		//null op
	}

}
