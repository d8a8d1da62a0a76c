package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Generates moves along each direction's ray, but only from the cell at index minDistance onward;
 * cells nearer than that are skipped over whether or not they are occupied.
 */
public final class HopSlider implements Generator
{
	/**
	 * Indexed by owner minus one, so it needs one row of direction indices per player.
	 */
	private final int[][] directions;

	private final int minDistance;
	/**
	 * Inclusive index limit on each ray; Integer.MAX_VALUE means the ray's length is the only
	 * limit.
	 */
	private final int maxDistance;

	/**
	  Note: Distances are specified in terms of board radial positions.
	 */
	public HopSlider(final int[][] directions, final int minDistance, final int maxDistance)
	{
		this.directions = directions;

		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
	}

	public HopSlider(final int[][] directions, final int minDistance)
	{
		// With no maximum given, only the ray's own length limits the slide.
		this(directions, minDistance, Integer.MAX_VALUE);
	}

	public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne)
	{
		// (record) Record the source position.
		final int from = slider.cell;

		// (test) Test over all applicable directions.
		for (final int dirn : directions[slider.owner-1])
		{
			// (record) Store the in-ray position.
			final int[] ray = game.topology().radials()[from][dirn];

			// (test) Test over the possible in-ray movement positions.
			for (int distance = 0; distance < ray.length && distance <= maxDistance; distance++)
			{
				// (record) Record the candidate position.
				final int to = ray[distance];

				// (test) Test if the candidate position is at a sufficiently large distance.
				if (distance >= minDistance)
				{
					// (test) Test if the slider may capture an opponent piece at this position.
					if (game.canCapture(slider, to))
					{
						// The capture is recorded before the passability test, so an enemy piece
						// that blocks the ray can still be taken before the scan stops.
						game.addCapture(slider, from, to);
					}

					// (test) Test if the slider may pass over the candidate position.
					if (game.isPassable(slider, to))
					{
						// (test) Test if the slider may move here.
						if (game.isLegalPassiveEndpoint(slider, to))
						{
							// A passable cell only gets a translate if it is also a legal passive
							// endpoint; the scan goes on past it either way.
							game.addTranslate(slider, from, to);
						}

					}
					// (trigger) By definition, stop our search since we cannot pass this piece.
					else
					{
						// The first blocking cell at or beyond minDistance ends this ray, while
						// blockers before minDistance are ignored.
						break;
					}
				}
			}
		}
	}

	/**
	 * Cells before minDistance are neither attacked nor threatened; from there on, direct attacks
	 * run up to the first blocker and threats carry on to the cell after it.
	 */
	public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap)
	{
		// (record) Record the source position.
		final int from = slider.cell;

		// (effect) Mark the slider's position as occupied.
		threatMap.piecePresent(slider);

		// (test) Test over all applicable directions.
		for (final int dirn : directions[slider.owner-1])
		{
			// (record) Store the in-ray position.
			final int[] ray = game.topology().radials()[from][dirn];

			// (record) Count of pieces along the ray, excluding the slider.
			int skips = 0;

			// (test) Test over the possible in-ray movement positions.
			for (int distance = 0; distance < ray.length && distance <= maxDistance; distance++)
			{
				// (record) Record the candidate position.
				final int to = ray[distance];

				// (test) Test if the candidate position is at a sufficiently large distance.
				if (distance >= minDistance)
				{
					// (test) Test if we have skipped over any pieces.
					if (skips == 0)
					{
						// (effect) Mark the visited position as exposed.
						threatMap.attack(slider, to);

						// (test) Test if the slider may pass over the candidate position.
						if (game.isPassable(slider, to))
						{
							// (effect) Mark the pass is safe to move through.
							threatMap.moveTo(slider, to);
						}
						// (trigger) The slider cannot pass this piece; keep scanning for positions threatened behind it.
						else
						{
							// (update) Note that we skipped a piece.
							skips++;
						}
					}
					else
					{
						// (effect) Mark the visited position as exposed.
						threatMap.threaten(slider, to);

						// (test) End the search since we can reach no further.
						if (!game.isPassable(slider, to))
						{
							// The second blocking cell beyond minDistance ends the scan, so at
							// most one piece is seen through.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Attack queries always return an empty board; otherwise every ray cell from minDistance to
	 * maxDistance is set, with occupancy ignored.
	 */
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		// (setup) Create the result to return.
		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();

		// (test) Only non-attack queries yield any positions.
		if (! isAttacks)
		{
			// (test) Test over all applicable directions.
			for (final int dirn : directions[who-1])
			{
				// (record) Store the in-ray position.
				final int[] ray = game.topology().radials()[from][dirn];

				// (test) Test over the possible in-ray movement positions.
				for (int distance = 0; distance < ray.length && distance <= maxDistance; distance++)
				{
					// (record) Record the candidate position.
					final int to = ray[distance];

					// (test) Test if the candidate position is at a sufficiently large distance.
					if (distance >= minDistance)
					{
						temp.set(to);
					}
				}
			}

		}

		// (return) Return the resulting bitboard.
		return temp;
	}

	/**
	 * No per-board cache is needed, because every ray is read straight from the topology.
	 */
	public final void init(final ChessImmutables data, final Topology topology)
	{
		// No need to do anything here.
	}

	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		// (setup) Describe the minimum necessary distance that the rook must "hop" over.
		description.append("Must hop over " + minDistance + " squares at the start of its sliding moves.  ");

		// (help) Describe any maximum slide distance.
		description.append("Slides ");

		// (test) Test if this piece does not have a maximum distance it can slide.
		if (maxDistance == -1 || maxDistance == Integer.MAX_VALUE)
		{
			description.append("any distance ");
		}
		else
		{
			// A limit of 0 is described as the first board dimension, but the loops still use 0 as
			// the index limit.
			if (maxDistance == 0)
				description.append("up to ").append(game.topology().dimensions()[0]).append(" squares ");
			else
				description.append("up to ").append(maxDistance).append(" squares ");
		}

		// (test) Test if this slider moves orthogonally, or diagonally.
		if (directions == ChessConstants.ORTHOGONALS)
		{
			// Compared by reference, so a copy of a shared direction table falls through to the
			// per-direction list.
			description.append(" orthogonally");
		}
		else if (directions == ChessConstants.DIAGONALS)
		{
			description.append(" diagonally");
		}
		else if (directions == ChessConstants.ALL_DIRECTIONS)
		{
			description.append(" in any direction");
		}
		// (generate) Describe the legal directions in which this piece may move.
		else
		{
			// (capture) The possible directions in which this slider may move.
			for (final int dirn : directions[who-1])
			{
				// (test) Test if this is not the first entry.
				if (dirn != directions[who-1][0])
					description.append(",");

				// (test) Test if this is the last entry.
				if (dirn == directions[who-1][directions[0].length-1])
					description.append(" or ");

				// (add) Record the direction.
				description.append(game.topology().directionName(dirn));
			}
		}
	}

	public void modifyRules(final ChessImmutables data)
	{
		// No need to do anything here.
	}
}
