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
 * A slider that may pass up to maxJumps blocking pieces along each ray.
 */
public final class JumpSlider implements Generator
{
	private final int[][] directions;

	private final int maxJumps;

	public JumpSlider(final int[][] directions, final int maxJumps)
	{
		this.directions = directions;

		this.maxJumps = maxJumps;
	}

	public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne)
	{
		// (record) Record the source position.
		final int from = slider.cell;

		// (test) Test over all applicable directions.
		for (final int dirn : directions[slider.owner-1])
		{
			// (record) Count of pieces along the ray, excluding the slider.
			int skips = 0;

			// (test) Test over the possible in-ray movement positions.
			for (final int to : game.topology().radials()[from][dirn])
			{
				// (test) Test if the slider may capture an opponent piece at this position.
				if (game.canCapture(slider, to))
				{
					// Both the capture and translate tests run on every cell, so cells beyond a
					// jumped piece can still be reached.
					game.addCapture(slider, from, to);
				}

				// (test) Test if we may jump here (must be passive action).
				if (game.isLegalPassiveEndpoint(slider, to))
				{
					game.addTranslate(slider, from, to);
				}

				// (test) Test if the slider may pass over the candidate position.
				if (!game.isPassable(slider, to))
				{
					// (update) Note we skipped a piece.
					skips++;

					// (test) End the search if we have exceeded the maximum number of skips.
					if (skips > maxJumps)
						break;
				}
			}
		}
	}

	public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap)
	{
		// (record) Record the source position.
		final int from = slider.cell;

		// (effect) Mark the slider's position as occupied.
		threatMap.piecePresent(slider);

		// (test) Test over all applicable directions.
		for (final int dirn : directions[slider.owner-1])
		{
			// (record) Count of pieces along the ray, excluding the slider.
			int skips = 0;

			// (test) Test over the possible in-ray movement positions.
			for (final int to : game.topology().radials()[from][dirn])
			{
				// (test) Test if we have skipped over the maximum number of pieces.
				if (skips <= maxJumps)
				{
					// (effect) Mark the visited position as exposed.
					threatMap.attack(slider, to);

					// (test) Test if the slider may pass over the candidate position.
					if (game.isPassable(slider, to))
					{
						// (effect) Mark the pass is safe to move through.
						threatMap.moveTo(slider, to);
					}
					// (trigger) The slider cannot pass this piece without jumping it.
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

					// (test) Test if we are done.
					if (!game.isPassable(slider, to))
					{
						break;
					}
				}
			}
		}
	}

	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
	{
		// (setup) Create the result to return.
		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();

		// (test) Test if we are to return only attacked positions.
		if (isAttacks)
		{
			// (test) Test over all applicable directions.
			for (final int dirn : directions[who-1])
			{
				// (record) Fetch the radials in this direction.
				final int[] ray = game.topology().radials()[from][dirn];

				// (test) Ensure there is a least one cell in this ray.
				if ( ray.length > 0 )
				{
					// (record) Record the first attacked cell.
					final int to = ray[0];

					// (add) Add this first move (only one per direction).
					temp.set(to);
				}
			}

			// (return) Return the result.
			return temp;
		}

		// (test) Test over all applicable directions.
		for (final int dirn : directions[who-1])
		{
			// (record) Test over the possible in-ray movement positions.
			for (final int to : game.topology().radials()[from][dirn])
			{
				// (add) Add this move.
				temp.set(to);
			}
		}

		// (return) Return the result.
		return temp;
	}

	public final void init(final ChessImmutables data, final Topology topology)
	{
		// No need to do anything here.
	}

	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		// (help) Describe the maximum number of pieces the slider may jump over.
		description.append("May jump over " + maxJumps + " pieces during its sliding moves.");

		// (help) Describe the legal moves of the source piece.
		description.append("Slides ");

		// (test) Test if this slider moves orthogonally, or diagonally.
		if (directions == ChessConstants.ORTHOGONALS)
		{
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
