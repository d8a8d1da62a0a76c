package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A movement generator representing a piece that leaps multiple times in the same direction, whilst the target square is
 * empty. Unless passive, it may capture the first piece in its way.
 */
public final class Rider implements Generator
{
	/** The individual shifts to repeat. */
	private final int[][]	shifts;
	/** The maximum number of steps to take */
	private final int		maxDistance;
	/** Whether the piece is non-capturing */
	private final boolean	isPassive;

	/** Creates a riding generator basing it off the shifts */
	public Rider(final int[][] shifts, final int maxDistance, final boolean isPassive)
	{
		this.shifts = shifts;
		this.maxDistance = maxDistance;
		this.isPassive = isPassive;
	}

	/** Creates a riding generator basing it off the shifts */
	public Rider(final int[][] shifts)
	{
		this(shifts, -1, false);
	}

	/**
	 * A negative limit means no limit, positive caps the step count, and zero caps it at half the
	 * first board dimension; for example, a width of 8 allows 4.
	 */
	private final boolean tooFar(final int distance, final int boardLength)
	{
		// If specified the upper limit...
		if (this.maxDistance > 0 && distance >= this.maxDistance)
			return true;
		// A limit of zero means half the board width...
		if (this.maxDistance == 0 && distance >= (boardLength >> 1))
			return true;
		return false;
	}

	/**
	 * @see game.chess.generator.Generator#generate(game.chess.ChessEngine, game.chess.piece.PieceState, boolean, boolean)
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState rider, final boolean isInCheck, final boolean justOne)
	{
		final int from = rider.cell;
		final Topology t = game.topology();
		final int[] pos = t.getCell(from).gridPos;

		for (final int[] shift : this.shifts)
		{
			int distance = 0;
			int x = pos[0] + transformX(rider.owner, shift[0], shift[1]);
			int y = pos[1] + transformY(rider.owner, shift[0], shift[1]);
			while (t.onBoard(x, y))
			{
				final int to = t.calcCellId(x, y);

				// If there's a capture along the way then add
				if (!this.isPassive && game.canCapture(rider, to))
				{
					game.addCapture(rider, from, to);
					if (justOne && !game.isEmptyActionsList())
						return;
				}

				// If there's something occupying this position, you can't keep riding
				if (!game.isPassable(rider, to))
					break;

				if (game.isLegalPassiveEndpoint(rider, to))
				{
					game.addTranslate(rider, from, to);
					if (justOne && !game.isEmptyActionsList())
						return;
				}

				x += transformX(rider.owner, shift[0], shift[1]);
				y += transformY(rider.owner, shift[0], shift[1]);
				// Stop once past the distance limit
				if (tooFar(++distance, t.dimensions()[0]))
					break;
			}
		}
	}

	/**
	 * @see game.chess.generator.Generator#threaten(game.chess.ChessEngine, game.chess.piece.PieceState,
	 *      game.chess.ThreatMap)
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState rider, final ThreatMap threatMap)
	{
		// Passive pieces threaten nothing
		if (this.isPassive)
			return;

		final int from = rider.cell;
		final Topology t = game.topology();
		final int[] pos = t.getCell(from).gridPos;

		threatMap.piecePresent(rider);
		// One ray can never hold more cells than the longer board side, so the buffer is large
		// enough at that size.
		final int[] ray = new int[Math.max(t.dimensions()[0], t.dimensions()[1])];

		for (final int[] shift : this.shifts)
		{
			int rcount = 0;
			int skipped = 0;
			int x = pos[0] + transformX(rider.owner, shift[0], shift[1]);
			int y = pos[1] + transformY(rider.owner, shift[0], shift[1]);
			while (t.onBoard(x, y))
			{
				final int to = t.calcCellId(x, y);
				ray[rcount++] = to;

				// Up to the first blocker the cells are attacked
				if (skipped == 0)
				{
					threatMap.attack(rider, to);
					if (game.isPassable(rider, to))
						threatMap.moveTo(rider, to);
					else
						++skipped;
				}
				else
				{
					// Beyond the first blocker, threaten up to the next blocker
					threatMap.threaten(rider, to);
					if (!game.isPassable(rider, to))
						break;
				}

				x += transformX(rider.owner, shift[0], shift[1]);
				y += transformY(rider.owner, shift[0], shift[1]);
				// Stop once past the distance limit
				if (tooFar(rcount, t.dimensions()[0]))
					break;
			}
		}
	}

	/**
	 * @see game.chess.generator.Generator#movesFrom(game.chess.ChessEngine, game.chess.piece.Piece, int, int, boolean)
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
		final Topology t = game.topology();
		final int[] pos = t.getCell(from).gridPos;

		// The movement set ignores blockers and covers the full ride up to the distance limit.
		if (!isAttacks)
		{
			for (final int[] shift : this.shifts)
			{
				int count = 0;
				int x = pos[0] + transformX(who, shift[0], shift[1]);
				int y = pos[1] + transformY(who, shift[0], shift[1]);
				while (t.onBoard(x, y))
				{
					temp.set(t.calcCellId(x, y));
					x += transformX(who, shift[0], shift[1]);
					y += transformY(who, shift[0], shift[1]);
					// Stop once past the distance limit
					if (tooFar(++count, t.dimensions()[0]))
						break;
				}
			}

			return temp;
		}
		else
		{
			// Passive pieces attack nothing
			if (this.isPassive)
				return temp;

			// The attack set holds only the first leap of each shift, not the whole ride.
			for (final int[] shift : this.shifts)
			{
				int x = pos[0] + transformX(who, shift[0], shift[1]);
				int y = pos[1] + transformY(who, shift[0], shift[1]);
				if (t.onBoard(x, y))
					temp.set(t.calcCellId(x, y));
			}
			return temp;
		}
	}

	/**
	 * @see game.chess.generator.Generator#init(game.chess.ChessImmutables, aiai.core.world.topology.Topology)
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		/* Ignored */
	}

	/**
	 * Reorients a shift given from player 1's view: player 2 is mirrored, and players 3 and 4 have
	 * their axes swapped, with 4 also negated.
	 */
	private final static int transformX(final int who, final int dx, final int dy)
	{
		switch (who)
		{
		case 3:
			return dy;
		case 4:
			return -dy;
		case 1:
			return dx;
		case 2:
			return -dx;
		}
		return dx;
	}

	private final static int transformY(final int who, final int dx, final int dy)
	{
		switch (who)
		{
		case 3:
			return dx;
		case 4:
			return -dx;
		case 1:
			return dy;
		case 2:
			return -dy;
		}
		// Falls back to dx, not dy, for owners outside 1 to 4.
		return dx;
	}

	/**
	 * @see game.chess.generator.Generator#describeMoves(game.chess.ChessEngine, game.chess.piece.Piece, int,
	 *      java.lang.StringBuilder)
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		description.append("May leap repeatedly in the same direction, so long as each destination square is empty.<br/>");
		description
			.append(
				"From the 1st player's perspective, can make the following jumps, then repeat them in the same direction of movement:<br/>");
		boolean first = true;
		for (final int[] shift : this.shifts)
		{
			if (!first)
				description.append(",");
			first = false;
			final int dx = transformX(who, shift[0], shift[1]);
			final int dy = transformY(who, shift[0], shift[1]);
			description.append("{").append(dx > 0 ? "+" : "").append(dx).append(",").append(dy > 0 ? "+" : "").append(dy).append("}");
		}
	}

	/**
	 * @see game.chess.generator.Generator#modifyRules(game.chess.ChessImmutables)
	 */
	@Override
	public void modifyRules(final ChessImmutables data)
	{
		/* Ignored */
	}
}
