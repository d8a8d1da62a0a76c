package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A leaper over fixed offsets. If isPassive is set, it only translates and neither captures nor
 * threatens.
 */
public final class Jumper implements Generator
{
	private final int[][] shifts;
	private final boolean isPassive;

	public Jumper(final int[][] shifts, final boolean isPassive)
	{
		this.shifts = shifts;
		this.isPassive = isPassive;
	}

	public Jumper(final int[][] shifts)
	{
		this(shifts, false);
	}

	public final void generate(final ChessEngine game, final PieceState jumper, final boolean isInCheck, final boolean justOne)
	{
		final int from = jumper.cell;
		final int who = jumper.owner;

		final IBitBoard2D jumps = getJumpMap(game, who, from);
		for (int to = jumps.nextSetBit(0); to >= 0; to = jumps.nextSetBit(to + 1))
		{
			// An empty cell that can be entered is never also tried as a capture.
			if (game.isLegalPassiveEndpoint(jumper, to))
			{
				game.addTranslate(jumper, from, to);
			}
			else if (!isPassive)
			{
				if (game.canCapture(jumper, to))
				{
					game.addCapture(jumper, from, to);
				}
			}
		}
	}

	public final void threaten(final ChessEngine game, final PieceState jumper, final ThreatMap threatMap)
	{
		// A passive jumper returns before piecePresent, so its own cell is not marked in the
		// threat map either.
		if (isPassive)
			return;

		final int from = jumper.cell;
		final int who = jumper.owner;

		// (effect) Mark the jumper's position as occupied.
		threatMap.piecePresent(jumper);

		final IBitBoard2D jumps = getJumpMap(game, who, from);

		// (trigger) Threaten each of the matches found.
		for (int to = jumps.nextSetBit(0); to >= 0; to = jumps.nextSetBit(to + 1))
		{
			// (effect) Mark the candidate exposed to an attack by the jumper.
			threatMap.attack(jumper, to);

			// (test) Test if this pair is a legal passive endpoint.
			if ( game.isLegalPassiveEndpoint(jumper, to) )
			{
				// (effect) Mark this position as safe.
				threatMap.moveTo(jumper, to);
			}
		}
	}

	private static final int transformX(final int who, final int dx, final int dy)
	{
		switch (who)
		{
			case 1:
				return dx;
			case 2:
				return -dx;
			case 3:
				return dy;
			case 4:
				return -dy;
			default:
				return dx;
		}
	}

	private static final int transformY(final int who, final int dx, final int dy)
	{
		switch (who)
		{
			case 1:
				return dy;
			case 2:
				return -dy;
			case 3:
				return dx;
			case 4:
				return -dx;
			default:
				// For unlisted players dx is returned here, so the y offset repeats x.
				return dx;
		}
	}

	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		return getJumpMap(game, who, from);
	}

	private IBitBoard2D getJumpMap(final ChessEngine game, final int who, final int from)
	{
		// Reads the cache that init stored under this instance; each Jumper has its own cache.
		final IBitBoard2D[][] jumpMap = (IBitBoard2D[][]) game.data.extras.get(this);

		final Topology t = game.topology();

		// (test) If we haven't cached the moves yet, do it.
		if (jumpMap[who][from] == null)
		{
			// (record) Create the movemap for this position.
			jumpMap[who][from] = game.data.bbContext.createBitBoard2D();

			// (record) Fetch the grid position of the starting position.
			final int[] pos = t.getCell(from).gridPos;

			// (test) Check positions at possible jumps (remember to account for player orientation).
			for (final int[] element : shifts)
			{
				// (record) Calculate the resulting x and y position (considering this player's orientation).
				final int x = pos[0] + transformX(who, element[0], element[1]);
				final int y = pos[1] + transformY(who, element[0], element[1]);

				// (test) Test if this potential movement or capture lies on the board.
				if (t.onBoard(x, y))
				{
					// (add) Set this bit.
					jumpMap[who][from].set(t.calcCellId(x, y));
				}
			}
		}

		return jumpMap[who][from];
	}

	public final void init(final ChessImmutables data, final Topology t)
	{
		// (record) Create and cache the storage for dynamic jump moves for each position.
		final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers + 1][t.cellCount()];

		// (update) Update the extras field to include the information we just created.
		data.extras.put(this, jumpMap);
	}

	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		// (method) Provide a simple description of the piece's capabilities.
		description.append("Leaps over intervening pieces.<br/>");

		// (help) Introduce the list of possible jumps.
		description.append("From the 1st player's perspective, can make the following jumps:<br/>");

		// (setup) Tracks whether a separator is needed before the next entry.
		boolean first = true;

		// (test) Generate the list of possible jumps, oriented for the given player.
		for (final int[] element : shifts)
		{
			if (! first)
				description.append(",");
			first = false;

			final int dx = transformX(who, element[0], element[1]);
			final int dy = transformY(who, element[0], element[1]);

			description.append("{").append(dx > 0 ? "+" : "").append(dx).append(",").append(dy > 0 ? "+" : "").append(dy)
					.append("}");
		}
	}

	public void modifyRules(final ChessImmutables data)
	{
		// No need to do anything here.
	}
}
