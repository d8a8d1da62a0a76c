/*
 * Contributes nothing to move generation: generate, threaten, init, describeMoves and modifyRules
 * all have empty bodies. movesFrom creates a new empty bitboard from the game's bitboard context
 * on every call and returns it.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/** A NoOp piece generator implementation: generates no moves or threats */

public final class NoOp implements Generator
{
	@Override
	public final void generate(ChessEngine game,PieceState dummy,boolean isInCheck,boolean justOne) {}

	@Override
	public final void threaten(ChessEngine game, PieceState dummy, ThreatMap threatMap) {}

	@Override
	public final void init(ChessImmutables data,Topology t) {}

	@Override
	public final IBitBoard2D movesFrom(ChessEngine game,Piece dummy,int dummy2, int dummy3, boolean dummy4)
	{ IBitBoard2D noMoves = game.data.bbContext.createBitBoard2D();
	  return noMoves;
	}

	@Override
	public final void describeMoves(ChessEngine game, Piece dummy1,int dummy2, StringBuilder dummy3) {}

	@Override
	public void modifyRules(ChessImmutables data) {}
}
