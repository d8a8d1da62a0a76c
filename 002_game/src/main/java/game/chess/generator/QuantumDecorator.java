package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A move generator that, in addition to the wrapped movement set, lets an unobserved piece move to any unobserved,
 * unoccupied space
 */
public final class QuantumDecorator implements Generator, DirectionProvider
{
	/** The original, non-quantum movement set. */
	private final Generator		secondary;

	public QuantumDecorator(final Generator secondary)
	{
		this.secondary = secondary;
	}

	/**
	 * @see game.chess.generator.Generator#generate(game.chess.ChessEngine, game.chess.piece.PieceState, boolean, boolean)
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState piece, final boolean isInCheck, final boolean justOne)
	{
		// The quantum jump set is computed from both players' threat maps as they stand now, so it
		// depends on those maps being filled before generation runs.
		final int from = piece.cell;
		final ThreatMap mine = game.threatMaps.myThreatMap(piece.owner);
		final ThreatMap enemy = game.threatMaps.enemyThreatMap(piece.owner);

		// Starts from a full board: an empty bitboard flipped sets every cell, and the masks below
		// then remove what is not allowed.
		final IBitBoard2D jumps = game.data.bbContext.createBitBoard2D();
		jumps.flip(game.data.bbContext);

		// Cannot move into cells we occupy or observe
		jumps.andNot(mine.attackedCellsAll);
		jumps.andNot(mine.occupiedCells);

		// Cannot move into cells the enemy occupies or observes
		jumps.andNot(enemy.attackedCellsAll);
		jumps.andNot(enemy.occupiedCells);

		// Only when the piece itself is unobserved
		if (!enemy.attackedCellsAll.get(from) && !mine.attackedCellsAll.get(from))
		{
			// Walks the set bits in ascending order; nextSetBit returns a negative value once no
			// bit remains, which ends the loop.
			for (int to = jumps.nextSetBit(0); to >= 0; to = jumps.nextSetBit(to + 1))
			{
				if (game.isLegalPassiveEndpoint(piece, to))
					game.addTranslate(piece, from, to);
			}
		}

		// Delegate generation to the original, non-quantum movement generator...
		this.secondary.generate(game, piece, isInCheck, justOne);
	}

	/**
	 * @see game.chess.generator.Generator#threaten(game.chess.ChessEngine, game.chess.piece.PieceState, game.chess.ThreatMap)
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState piece, final ThreatMap threatMap)
	{
		final int from = piece.cell;
		// Registers the piece before any cells are recorded against it.
		threatMap.piecePresent(piece);

		final ThreatMap mine = game.threatMaps.myThreatMap(piece.owner);
		final ThreatMap enemy = game.threatMaps.enemyThreatMap(piece.owner);

		final IBitBoard2D jumps = game.data.bbContext.createBitBoard2D();
		jumps.flip(game.data.bbContext);

		// Cannot move into cells we occupy or observe
		jumps.andNot(mine.attackedCellsAll);
		jumps.andNot(mine.occupiedCells);

		// Cannot move into cells the enemy occupies or observes
		jumps.andNot(enemy.attackedCellsAll);
		jumps.andNot(enemy.occupiedCells);

		// Only when the piece itself is unobserved
		if (!enemy.attackedCellsAll.get(from) && !mine.attackedCellsAll.get(from))
		{
			for (int to = jumps.nextSetBit(0); to >= 0; to = jumps.nextSetBit(to + 1))
			{
				if (game.isLegalPassiveEndpoint(piece, to))
					threatMap.moveTo(piece, to);
			}
		}

		// Delegate generation to the original, non-quantum movement generator...
		this.secondary.threaten(game, piece, threatMap);
	}

	/**
	 * @see game.chess.generator.Generator#init(game.chess.ChessImmutables, aiai.core.world.topology.Topology)
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		this.secondary.init(data, t);
	}

	/**
	 * @see game.chess.generator.Generator#movesFrom(game.chess.ChessEngine, game.chess.piece.Piece, int, int, boolean)
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		// Attack queries pass straight to the wrapped generator; only plain movement is widened to
		// the whole board.
		if (isAttacks)
			return this.secondary.movesFrom(game, pieceType, who, from, isAttacks);

		// Returns every cell, since an unobserved piece may in principle reach any unobserved one.
		final IBitBoard2D result = game.data.bbContext.createBitBoard2D();
		result.flip(game.data.bbContext);
		return result;
	}

	/**
	 * @see game.chess.generator.Generator#describeMoves(game.chess.ChessEngine, game.chess.piece.Piece, int,
	 *      java.lang.StringBuilder)
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		description.append("When <em>unobserved</em> may move to any <em>unobserved</em> space.<br/>");
		this.secondary.describeMoves(game, piece, who, description);
	}

	/**
	 * @see game.chess.generator.Generator#modifyRules(game.chess.ChessImmutables)
	 */
	@Override
	public void modifyRules(final ChessImmutables data)
	{
		/* Ignored */
	}

	/**
	 * @see game.chess.generator.DirectionProvider#stepDirections(int)
	 */
	@Override
	public int[] stepDirections(final int who)
	{
		// Returns null when the wrapped generator gives no directions, so callers must handle
		// null.
		if (this.secondary instanceof DirectionProvider)
			return ((DirectionProvider) this.secondary).stepDirections(who);
		return null;
	}

	/**
	 * @see game.chess.generator.DirectionProvider#dashDirections(int)
	 */
	@Override
	public int[] dashDirections(final int who)
	{
		if (this.secondary instanceof DirectionProvider)
			return ((DirectionProvider) this.secondary).dashDirections(who);
		return null;
	}

	/**
	 * @see game.chess.generator.DirectionProvider#captureDirections(int)
	 */
	@Override
	public int[] captureDirections(final int who)
	{
		if (this.secondary instanceof DirectionProvider)
			return ((DirectionProvider) this.secondary).captureDirections(who);
		return null;
	}
}
