package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.Arrays;

/**
 * A piece capable of leaping various steps along a radial ray, capturing any pieces in the way along the way
 * 
 */
public final class RadialLion implements Generator
{
	/**
	 * A private key object gives each instance its own slot in the shared extras map.
	 */
	private final Object		JUMPS	= new Object();
	/** The directions of travel for each player */
	private final int[][]		directions;
	/** Additional movement generator */
	private final Generator		secondary;
	/** The number of steps available */
	private final int			stepCount;

	public RadialLion(final int[][] directions, final Generator secondary, final int stepCount)
	{
		this.directions = directions;
		this.secondary = secondary;
		this.stepCount = stepCount;
	}

	/**
	 * @see game.chess.generator.Generator#init(game.chess.ChessImmutables, aiai.core.world.topology.Topology)
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		// The first index is the owner number, so it is sized numPlayers + 1 and slot 0 goes
		// unused; the cache is filled lazily by movesFrom.
		final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers + 1][t.cellCount()];
		data.extras.put(this.JUMPS, jumpMap);
		this.secondary.init(data, t);
	}

	/**
	 * @see game.chess.generator.Generator#generate(game.chess.ChessEngine, game.chess.piece.PieceState, boolean, boolean)
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState piece, final boolean isInCheck, final boolean justOne)
	{
		final Topology t = game.data.topology;
		final IBitBoard2D promoZone = game.data.allPromotionCells[piece.owner];

		// Step to the first free adjacent cell and back again
		for (final int dirn : this.directions[piece.owner - 1])
		{
			final int to = t.adjacencies()[piece.cell][dirn];
			if (to < 0)
				continue;
			if (!game.isLegalPassiveEndpoint(piece, to))
				continue;
			// The intermediate cell may not lie in the promotion zone
			if (promoZone.get(to))
				continue;
			game.addMultiMove(piece, piece.cell, new int[] { to, piece.cell });
			break;
		}

		// Build up the set of possible moves...
		final int[] steps = new int[this.stepCount];
		for (final int dirn : this.directions[piece.owner - 1])
		{
			// Sized for a uid that packs a stepCount-bit capture/promotion mask under a distance
			// above it; for example, with stepCount 2 the uid is below 16, and the array holds 1
			// << 6 = 64 entries.
			final boolean[] moves = new boolean[1 << (this.stepCount + 4)];
			// Marks the empty, distance-zero sequence as seen, so staying in place is never
			// produced as a move.
			setUnique(moves, 0, 0);
			final int[] ray = game.data.topology.radials()[piece.cell][dirn];
			recurse(game, t, piece, promoZone, dirn, ray, steps, 0, 0, moves, 0);
		}

		// Delegate generation to the secondary movement generator...
		this.secondary.generate(game, piece, isInCheck, justOne);
	}

	/** Recursive call to build up the list of possible moves */
	private final void recurse(final ChessEngine game, final Topology t, final PieceState piece, final IBitBoard2D promoZone,
		final int dirn, final int[] ray, final int[] steps, final int distStart, final int count, final boolean[] moves, final int state)
	{
		// Each deeper level begins further out along the ray, so the piece only moves outwards
		// except for the single step back tried below.
		for (int dist = distStart; dist < this.stepCount && dist < ray.length; dist++)
		{
			final int to = ray[dist];

			// Skip cells that can neither be entered nor captured
			if (!game.isLegalPassiveEndpoint(piece, to) && !game.canCapture(piece, to))
				continue;

			steps[count] = to;

			// Record cells that capture or enter the promotion zone in the state bitmask
			final int idx = !promoZone.get(to) && !game.canCapture(piece, to) ? state : state | (1 << dist);

			// The key joins the mask with the final distance; the first sequence to reach a given
			// outcome is kept and later equivalent ones are dropped.
			if (setUnique(moves, idx, dist + 1))
				game.addMultiMove(piece, piece.cell, Arrays.copyOf(steps, count + 1));

			if (dist + 1 < this.stepCount)
			{
				// Try stepping back one cell...
				if (dist == 0)
				{
					// From the first ray cell, stepping back means returning to the start cell,
					// which is recorded as distance 0.
					steps[count + 1] = piece.cell;
					if (setUnique(moves, idx, 0))
						game.addMultiMove(piece, piece.cell, Arrays.copyOf(steps, count + 2));
				}
				else if (dist > 0)
				{
					final int to2 = ray[dist - 1];
					// Going back onto a capture or promotion cell adds its bit, so the key
					// reflects everything affected on the way.
					final int idx2 = !promoZone.get(to2) && !game.canCapture(piece, to2) ? idx : idx | (1 << (dist - 1));
					steps[count + 1] = to2;
					if (setUnique(moves, idx2, dist))
					{
						if (game.isLegalPassiveEndpoint(piece, to2) || game.canCapture(piece, to2))
							game.addMultiMove(piece, piece.cell, Arrays.copyOf(steps, count + 2));
					}
				}
			}

			// Recursion depth is limited by stepCount, and steps has exactly stepCount slots.
			recurse(game, t, piece, promoZone, dirn, ray, steps, dist + 1, count + 1, moves, idx);
		}
	}

	/** @return Whether it is unique */
	private final boolean setUnique(final boolean[] moves, final int idx, final int dist)
	{
		// Example: with stepCount 3, idx 0b101 and dist 2 give uid 0b101 | (2 << 3) = 21.
		final int uid = idx | (dist << this.stepCount);
		final boolean val = moves[uid];
		moves[uid] = true;
		return !val;
	}

	/**
	 * @see game.chess.generator.Generator#threaten(game.chess.ChessEngine, game.chess.piece.PieceState,
	 *      game.chess.ThreatMap)
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState piece, final ThreatMap threatMap)
	{
		final Topology t = game.data.topology;
		threatMap.piecePresent(piece);
		for (final int dirn : this.directions[piece.owner - 1])
		{
			final int[] ray = game.data.topology.radials()[piece.cell][dirn];
			for (int dist = 0; dist < this.stepCount && dist < ray.length; dist++)
			{
				final int to = ray[dist];
				// Cells on the ray are attacked even when nearer cells are occupied, because the
				// piece captures along the way instead of being blocked.
				if (to >= 0 && game.isLegalPassiveEndpoint(piece, to))
					threatMap.moveTo(piece, to);

				// Every reachable cell on the ray is attacked
				if (to >= 0)
					threatMap.attack(piece, to);
			}
		}

		// Delegate generation to the secondary movement generator...
		this.secondary.threaten(game, piece, threatMap);
	}

	/**
	 * @see game.chess.generator.Generator#movesFrom(game.chess.ChessEngine, game.chess.piece.Piece, int, int, boolean)
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		// Cache of ray cells per owner and start cell, built on first use; a defensive copy is
		// taken before it is merged with the secondary result.
		final IBitBoard2D[][] jumpMap = (IBitBoard2D[][]) game.data.extras.get(this.JUMPS);

		// Do we need to recompute the basic jump vectors?
		if (jumpMap[who][from] == null)
		{
			jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
			for (final int dirn : this.directions[who - 1])
			{
				final int[] ray = game.topology().radials()[from][dirn];
				for (int idx = 0; idx < ray.length && idx < this.stepCount; idx++)
					jumpMap[who][from].set(ray[idx]);
			}
		}

		final IBitBoard2D result = jumpMap[who][from].deepCopy();
		result.or(this.secondary.movesFrom(game, pieceType, who, from, isAttacks));
		return result;
	}

	/**
	 * @see game.chess.generator.Generator#describeMoves(game.chess.ChessEngine, game.chess.piece.Piece, int,
	 *      java.lang.StringBuilder)
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		description.append("Makes up to ").append(this.stepCount).append(" steps ");
		for (final int dirn : this.directions[who - 1])
		{
			if (dirn != this.directions[who - 1][0])
				description.append(",");
			// Compares with the final entry of player 1's direction list, taking its length from
			// directions[0].
			if (dirn == this.directions[who - 1][this.directions[0].length - 1])
				description.append(" or ");

			description.append(game.topology().directionName(dirn));

		}
		description.append("<br/>");
		description.append("May backtrack one step.<br/>");
		description.append("May capture multiple pieces.<br/>");
		description.append("May return to its' start position.<br/>");
		description.append("<br/>");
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
}
