/*
 * Produces the king's actions: castling options first while the king is unmoved, then single steps
 * or captures onto neighbouring cells that are not attacked. When generateOne is set, generation
 * stops as soon as the actions list is non-empty. threaten marks every neighbour as attacked and
 * records moves only onto legal passive endpoints. init stores a per-cell adjacency board in
 * data.extras keyed by this generator, and movesFrom reads it back, so init must run before
 * movesFrom.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.CastlingRequirements;
import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class King implements Generator
{

	// Possible castles!
	@Override
	public final void generate(final ChessEngine chessGame, final PieceState piece, final boolean isInCheck,final boolean generateOne)
	{
		final int cell = piece.cell;
		// Castling is only tried before the king's first move; each rule in castling[owner] is
		// checked on its own, and every rule that passes adds its own castle.
		if(!piece.hasMoved)
		{
			for (final CastlingRequirements requirements : chessGame.data.castling[piece.owner])
			{
				// The checks are chained with && so once one fails, the later engine queries for
				// this rule are skipped, though the ally lookup below still runs.
				boolean isValidCastle = (piece.cell == requirements.royalFrom); // king is in the right position
				isValidCastle = isValidCastle && isValidEndpoint(chessGame,requirements,requirements.royalTo);

				final PieceState ally = chessGame.pieceForCell(requirements.allyFrom);

				// The ally must exist, be unmoved and belong to the same owner; its piece type is
				// not checked.
				isValidCastle = isValidCastle && ((ally != null) && !ally.hasMoved && (ally.owner == piece.owner));

				isValidCastle = isValidCastle && isValidEndpoint(chessGame,requirements,requirements.allyTo);

				// The king's start cell, its destination and every noChecks cell must all be
				// unattacked.
				isValidCastle = isValidCastle && (!chessGame.isAttacked(requirements.royalFrom));
				isValidCastle = isValidCastle && (!chessGame.isAttacked(requirements.royalTo));
				for (final int cel : requirements.noChecks)
					isValidCastle = isValidCastle && (!chessGame.isAttacked(cel));
				// Cells that must be clear may still hold the king or the ally themselves, since
				// isValidEndpoint accepts royalFrom and allyFrom.
				for (final int cell1 : requirements.isEmpty)
					isValidCastle = isValidCastle && isValidEndpoint(chessGame,requirements,cell1);
				if (isValidCastle)
				{
					chessGame.addCastle(requirements);
					if(generateOne && !chessGame.isEmptyActionsList())
						return;
				}
			}
		}
		for (final int to : chessGame.topology().neighbours()[cell])
		{
			//check if empty
			if (chessGame.isLegalPassiveEndpoint(piece, to) && !chessGame.isAttacked(to))
			{ // need to filter out threatened zones anyway
				chessGame.addTranslate(piece, cell, to);
				if(generateOne && !chessGame.isEmptyActionsList())
					return;
			}
			else
				if (chessGame.canCapture(piece, to) && !chessGame.isAttacked(to))
				{
					// need to filter out threatened zones anyway
					chessGame.addCapture(piece, cell, to);
					if(generateOne && !chessGame.isEmptyActionsList())
						return;
				}
		}
	}

	/**
	 * True when the cell is empty or is a cell the castling pieces vacate; e.g. a rule whose
	 * royalTo equals allyFrom passes even though the ally stands there.
	 */
	private static final boolean isValidEndpoint(final ChessEngine chessGame, final CastlingRequirements requirements, final int endPoint)
	{
		return ((endPoint == requirements.allyFrom) || (endPoint == requirements.royalFrom) || (chessGame.pieceForCell(endPoint) == null));
	}

	@Override
	public final void threaten(final ChessEngine chessGame, final PieceState piece, final ThreatMap into)
	{
		final int cell = piece.cell;
		into.piecePresent(piece);
		for (final int to : chessGame.topology().neighbours()[cell])
		{
			// Every neighbour is attacked whether or not it is occupied.
			into.attack(piece, to);
			if (chessGame.isLegalPassiveEndpoint(piece, to))
				into.moveTo(piece, to);
		}
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topo)
	{
		final IBitBoard2D[] cache = new IBitBoard2D[topo.cellCount()];
		// Only live cells get a board; other entries of the cache stay null.
		for (final int start : topo.liveCells())
		{
			cache[start] = data.bbContext.createBitBoard2D(start);
			cache[start] = cache[start].allAdjacent(data.bbContext);
		}
		data.extras.put(this, cache);
	}

	/**
	 * Returns the cached board itself rather than a copy, and ignores the piece, owner and
	 * forAttacksIn.
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine chessGame, final Piece p, final int owner, final int cell, final boolean forAttacksIn)
	{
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
		result.append("Steps one space in any direction, cannot move into or through check.<br/>");
		// pLimit is used as the player index into the castling table; each rule is listed as its
		// label, the king's path and the ally's path in cell descriptions.
		if (chessGame.data.castling[pLimit].length > 0)
		{
			result.append("Special moves: ");
			for (final CastlingRequirements requirements : chessGame.data.castling[pLimit])
			{
				result.append("<br/>");
				result.append(requirements.label).append(": ").append(chessGame.topology().cellToDescription(requirements.royalFrom)).append("->").append(chessGame.topology().cellToDescription(requirements.royalTo))
						.append(", ").append(chessGame.topology().cellToDescription(requirements.allyFrom)).append("->").append(chessGame.topology().cellToDescription(requirements.allyTo));
			}
		}
	}

}
