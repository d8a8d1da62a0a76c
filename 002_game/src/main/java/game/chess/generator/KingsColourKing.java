/*
 * Generates a king that steps to neighbouring cells only inside its owner's Castle zone, with no
 * castling and never onto attacked cells. threaten applies the same Castle filter, attacking
 * in-castle neighbours and recording moves onto passive endpoints. init caches, per live cell, the
 * neighbours lying in either player's Castle, and movesFrom returns that shared board whatever the
 * owner.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class KingsColourKing implements Generator
{

	// No castling.  Kings Colour restriction is a neighbour override
	@Override
	public final void generate(final ChessEngine chessGame, final PieceState piece, final boolean isInCheck,final boolean generateOne)
	{
		// The owner's Castle zone is fetched on every call; generateOne ends generation once any
		// action exists.
		final IBitBoard2D myCastle = chessGame.data.namedZone(piece.owner, "Castle");
		final int cell = piece.cell;
		for (final int to : chessGame.topology().neighbours()[cell])
		{
			// Neighbours outside the owner's castle produce neither moves nor captures.
			if (myCastle.get(to))
			{
				// An empty legal cell gives a translate; otherwise a capturable cell gives a
				// capture, both only when the cell is unattacked.
				if (chessGame.isLegalPassiveEndpoint(piece, to) && !chessGame.isAttacked(to))// NEVER MOVE INTO DANGER
				{
					chessGame.addTranslate(piece, cell, to);
					if(generateOne && !chessGame.isEmptyActionsList())
						return;
				}
				else
					if (chessGame.canCapture(piece, to) && !chessGame.isAttacked(to))// NEVER MOVE INTO DANGER
					{
						chessGame.addCapture(piece, cell, to);
						if(generateOne && !chessGame.isEmptyActionsList())
							return;
					}

			}
		}

	}

	@Override
	public final void threaten(final ChessEngine chessGame, final PieceState piece, final ThreatMap into)
	{
		final IBitBoard2D myCastle = chessGame.data.namedZone(piece.owner, "Castle");
		final int cell = piece.cell;
		into.piecePresent(piece);
		for (final int to : chessGame.topology().neighbours()[cell])
		{
			if (myCastle.get(to))
			{
				into.attack(piece, to);
				if (chessGame.isLegalPassiveEndpoint(piece, to))
					into.moveTo(piece, to);
			}
		}
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topo)
	{
		// union of both players' castles
		final IBitBoard2D myCastle = data.namedZone(1, "Castle").deepCopy();
		myCastle.or(data.namedZone(2, "Castle").deepCopy());
		final IBitBoard2D[] cache = new IBitBoard2D[topo.cellCount()];
		for (final int start : topo.liveCells())
		{
			cache[start] = data.bbContext.createBitBoard2D(start);
			// The cache is shared by both owners, so it uses the union; generate and threaten
			// narrow to the owner's own castle at run time.
			for (final int to : topo.neighbours()[start])
			{
				if (myCastle.get(to))
					cache[start].set(to);
			}
		}
		data.extras.put(this, cache);
	}

	@Override
	public final IBitBoard2D movesFrom(final ChessEngine chessGame, final Piece pieceType, final int owner, final int cell, final boolean forAttacksIn)
	{
		// owner is ignored, so the result covers both castles, and the cached board is returned
		// without copying.
		final IBitBoard2D[] cache = (IBitBoard2D[]) chessGame.data.extras.get(this);
		return cache[cell];
	}

	@Override
	public void modifyRules(final ChessImmutables data)
	{
		return;
	}

	@Override
	public final void describeMoves(final ChessEngine chessGame, final Piece pieceType, final int pLimit, final StringBuilder result)
	{
		result.append("Moves one space in any direction (including knight moves).<br/>");
		result.append("Cannot move into or through check.<br/>");
		result.append("Cannot leave the castle.<br/>");
	}

}
