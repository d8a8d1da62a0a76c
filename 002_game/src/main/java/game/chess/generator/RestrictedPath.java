/*
 * Generates leaper moves that follow fixed sequences of direction steps through the topology's
 * adjacency table, landing only inside a per-player named zone. generate, threaten and movesFrom
 * each walk the same paths from the piece's cell. The first two also require each cell before the
 * last to be passable, while movesFrom ignores occupancy and caches its result per player and
 * cell. That cache sits in the shared extras map under this instance, so init must run before
 * movesFrom.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Leaps along fixed paths of directions, landing only within a named zone; intervening cells must be passable.
 */
public final class RestrictedPath implements Generator
{
	/**
	 * Indexed by player number minus one, then by path; each path is a list of direction indices
	 * applied one adjacency step at a time.
	 */
	private final int[][][]	directions;
	private final String	zoneName;

	public RestrictedPath(final int[][][] directions, final String zoneName)
	{
		this.directions = directions;
		this.zoneName = zoneName;
	}

	/**
	 * @see game.chess.generator.Generator#init(game.chess.ChessImmutables, aiai.core.world.topology.Topology)
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		// Sized numPlayers + 1 so it can be indexed directly by player number; every slot starts
		// null and is filled on demand by movesFrom.
		final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers + 1][t.cellCount()];
		data.extras.put(this, jumpMap);
	}

	/**
	 * @see game.chess.generator.Generator#generate(game.chess.ChessEngine, game.chess.piece.PieceState, boolean, boolean)
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState stepper, final boolean isInCheck, final boolean justOne)
	{
		final int from = stepper.cell;
		final IBitBoard2D zone = getZone(game.data, stepper.owner);

		// For example, a path {N, N, E} steps north twice and then east: both northern cells must
		// be passable, and only the eastern cell is judged as a landing.
		paths:
		for (final int[] path : this.directions[stepper.owner - 1])
		{
			int to = from;
			for (int s = 0; s < path.length; ++s)
			{
				final int dirn = path[s];
				to = game.topology().adjacencies()[to][dirn];
				// A negative adjacency means the step leaves the board, so the whole path is
				// dropped.
				if (to < 0)
					continue paths;

				// The final step is excluded here because an occupied endpoint may still be
				// captured below.
				if (s < path.length - 1 && !game.isPassable(stepper, to))
					continue paths;
			}
			// An endpoint outside the zone gives neither a move nor a capture; a capture is tried
			// only when the cell is not a legal quiet landing.
			if (zone.get(to) && game.isLegalPassiveEndpoint(stepper, to))
			{
				game.addTranslate(stepper, from, to);

				// With justOne the search stops as soon as any action has been recorded.
				if (justOne && !game.isEmptyActionsList())
					return;
			}
			else if (zone.get(to) && game.canCapture(stepper, to))
			{
				game.addCapture(stepper, from, to);

				if (justOne && !game.isEmptyActionsList())
					return;
			}
		}
	}

	/**
	 * @see game.chess.generator.Generator#threaten(game.chess.ChessEngine, game.chess.piece.PieceState,
	 *      game.chess.ThreatMap)
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState stepper, final ThreatMap threatMap)
	{
		final int from = stepper.cell;
		final IBitBoard2D zone = getZone(game.data, stepper.owner);
		threatMap.piecePresent(stepper);

		paths:
		for (final int[] path : this.directions[stepper.owner - 1])
		{
			int to = from;
			for (int s = 0; s < path.length; ++s)
			{
				final int dirn = path[s];
				to = game.topology().adjacencies()[to][dirn];
				if (to < 0)
					continue paths;

				if (s < path.length - 1 && !game.isPassable(stepper, to))
					continue paths;
			}
			if (zone.get(to) && game.isLegalPassiveEndpoint(stepper, to))
				threatMap.moveTo(stepper, to);

			// Zone endpoints are attacked even when occupied or not enterable.
			if (zone.get(to))
				threatMap.attack(stepper, to);
		}
	}

	private final IBitBoard2D getZone(final ChessImmutables data, final int who)
	{
		IBitBoard2D namedZone = data.namedZone(who, this.zoneName);
		// With no zone of that name, a freshly created board is flipped, so landing is treated as
		// unrestricted; this allocates a new board on every such call.
		if (namedZone == null)
		{
			namedZone = data.bbContext.createBitBoard2D();
			namedZone.flip(data.bbContext);
		}
		return namedZone;
	}

	/**
	 * @see game.chess.generator.Generator#movesFrom(game.chess.ChessEngine, game.chess.piece.Piece, int, int, boolean)
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		final IBitBoard2D[][] jumpMap = (IBitBoard2D[][]) game.data.extras.get(this);

		// Do we need to recompute the basic jump vectors?
		if (jumpMap[who][from] == null)
		{
			// Occupancy, passability and the isAttacks flag are not consulted, so the cached set
			// is the geometric reach of the paths clipped to the zone.
			final IBitBoard2D zone = getZone(game.data, who);

			jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
			paths:
			for (final int[] path : this.directions[who - 1])
			{
				int to = from;
				for (int s = 0; s < path.length; ++s)
				{
					final int dirn = path[s];
					to = game.topology().adjacencies()[to][dirn];
					if (to < 0)
						continue paths;
				}

				if (zone.get(to))
					jumpMap[who][from].set(to);
			}
		}

		// The cached board itself is returned, not a copy, so every caller for this player and
		// cell shares it.
		return jumpMap[who][from];

	}

	/**
	 * @see game.chess.generator.Generator#describeMoves(game.chess.ChessEngine, game.chess.piece.Piece, int,
	 *      java.lang.StringBuilder)
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		description
			.append(
				"<br/>From the 1st player's perspective, can leap along the following paths (intervening squares must be empty):<br/>");
		boolean first = true;
		// Each path is printed as {dir,dir,...}, with paths separated by commas.
		for (final int[] shift : this.directions[who - 1])
		{
			if (!first)
				description.append(",");
			first = false;
			description.append("{");
			for (int j = 0; j < shift.length; j++)
			{
				description.append(game.topology().directionName(shift[j]));
				if (j != shift.length - 1)
					description.append(",");
			}
			description.append("}");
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
