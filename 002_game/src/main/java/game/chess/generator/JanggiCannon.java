package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.xiangqi.XiangqiPieces;

/**
 * Moves by jumping exactly one screen. Another JCANNON can never be a screen or a capture target.
 */
public final class JanggiCannon implements Generator
{
	private final int[][] directions;
	/**
	 * When true, non-capture moves are made only before the screen; when false, only after it.
	 */
	private final boolean movesBeforeScreen;

	public JanggiCannon(final int[][] directions, final boolean movesBeforeScreen)
	{
		this.directions = directions;
		this.movesBeforeScreen = movesBeforeScreen;
	}

	public final void generate(final ChessEngine game, final PieceState cannon, final boolean isInCheck, final boolean justOne)
	{
		// (record) Record the cannon's position.
		final int from = cannon.cell;

		// (test) For all of the possible directions the cannon may move, do...
		for (final int dirn : directions[cannon.owner-1])
		{
			// (record) Variable to determine if we have encountered a screen yet in this ray.
			int skipped = 0;

			// (record) Fetch the radials for this particular direction.
			for (final int to : game.topology().radials()[from][dirn])
			{
				// (record) Record whether or not there is a piece to attack at the candidate cell
				//          (it may be an empty cell).
				final PieceState target = game.pieceForCell(to);

				// (test) Check whether we're still looking for the first jump.
				if (skipped == 0)
				{
					// (test) Test if the cannon may move here.
					if (movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to))
					{
						// A translate is added before the screen test, so the cannon may stop on
						// empty cells short of the screen in this mode.
						game.addTranslate(cannon, from, to);
					}

					// (test) Check if the piece here can serve as a screen.
					if ( !game.isPassable(cannon, to) && target.pieceType != XiangqiPieces.JCANNON )
					{
						// (update) Note this screen we are jumping over so no more non-captures
						//          may occur.
						skipped++;
					}

					// (test) Test if this target is an illegal screen.
					else if( !game.isPassable(cannon, to) && target.pieceType == XiangqiPieces.JCANNON )
					{
						// A blocking JCANNON cannot serve as a screen, so nothing beyond it in
						// this ray is reachable.
						break;
					}
				}
				// (test) Determine if we have found our second jump yet.
				else if(skipped == 1)
				{
					// (test) Test if the cannon may move here.
					if (!movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to))
					{
						game.addTranslate(cannon, from, to);
					}

					// (test) Test if the candidate position is an enemy piece.
					if ( game.canCapture(cannon, to) && target.pieceType != XiangqiPieces.JCANNON )
					{
						game.addCapture(cannon, from, to);
					}

					// (test) Stop at the first piece after the screen.
					if( !game.isPassable(cannon, to) )
					{
						// The first blocker after the screen ends the ray, whether or not it was
						// captured.
						break;
					}
				}

				// (test) Test if we quit early at the first possible chance.
				if (justOne)
				{
					// Returns as soon as any action exists, which may be one added by an earlier
					// generator.
					if (!game.isEmptyActionsList())
						return;
				}

			}
		}
	}

	/**
	 * The threatened/attacked state counts as 0 before the screen, 1 after it, and 2 after the
	 * attacked piece; cells at 0 and 2 are threatened only.
	 */
	public final void threaten(final ChessEngine game, final PieceState cannon, final ThreatMap threatMap)
	{
		// (record) Record the cannon's position.
		final int from = cannon.cell;

		// (effect) Mark the cannon's position as occupied.
		threatMap.piecePresent(cannon);

		// (test) For all of the possible directions the cannon may move, do...
		for (final int dirn : directions[cannon.owner-1])
		{
			// (record) Variable to determine if we have encountered a screen yet in this ray.
			int skipped = 0;

			// (record) Fetch the radials for this particular direction.
			for (final int to : game.topology().radials()[from][dirn])
			{
				// (record) Record whether or not there is a piece to attack at the candidate cell
				//          (it may be an empty cell).
				final PieceState target = game.pieceForCell(to);

				// (test) Check whether we're still looking for the first jump.
				if (skipped == 0)
				{
					// (effect) Mark this position as now potentially threatened.
					threatMap.threaten(cannon, to);

					// (test) Test if the cannon may move here.
					if (movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to))
					{
						threatMap.moveTo(cannon, to);
					}

					// (test) Check if we can have a hypothetical in-ray attack at this point.
					if ( !game.isPassable(cannon, to) && target.pieceType != XiangqiPieces.JCANNON )
					{
						// (update) Note this screen we are jumping over so no non-captures may occur.
						skipped++;
					}

					// (test) Test if this target is an illegal mid-ray position.
					else if( ! game.isPassable(cannon, to) && target.pieceType == XiangqiPieces.JCANNON )
					{
						break;
					}
				}
				// (test) Determine if we have found our second jump yet.
				else if(skipped == 1)
				{
					// (test) Test if the cannon may move here.
					if (! movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to))
					{
						threatMap.moveTo(cannon, to);
					}

					// (test) Test if the candidate position is an enemy piece.
					if ( ! game.isPassable(cannon, to) && target.pieceType != XiangqiPieces.JCANNON )
					{
						// This goes on to state 2 so that cells behind the attacked piece are
						// still marked threatened up to the next blocker.
						skipped++;

						// (effect) Mark this position as now potentially threatened.
						threatMap.attack(cannon, to);
					}

					// (test) Test if this target is an illegal mid-ray position.
					else if( ! game.isPassable(cannon, to) && target.pieceType == XiangqiPieces.JCANNON )
					{
						break;
					}
				}
				// (test) Test if we are past the attacked piece.
				else if(skipped == 2)
				{
					// (effect) Mark this position as now potentially threatened.
					threatMap.threaten(cannon, to);

					// (trigger) Stop processing the ray since we have hit a non-playable position.
					if( ! game.isPassable(cannon, to) )
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Attack queries return only the second cell of each ray (ray[1]), the nearest cell that can
	 * be hit past a screen. Non-attack queries return whole rays only when movesBeforeScreen is
	 * true, and an empty board otherwise.
	 */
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
				// (record) Store the in-ray positions.
				final int[] ray = game.topology().radials()[from][dirn];

				// (test) Ensure the ray has at least two positions to visit.
				if ( ray.length > 1 )
				{
					// (add) Record the position.
					temp.set( ray[1] );
				}
			}

			// (return) Return the result.
			return temp;
		}

		// (test) Test if this cannon can move before jumping over a piece.
		if ( movesBeforeScreen )
		{
			// (test) Test over all applicable directions.
			for (final int dirn : directions[who-1])
			{
				// (record) Store the in-ray position.
				final int[] ray = game.topology().radials()[from][dirn];

				// (test) Test over the possible in-ray movement positions.
				for (final int to : ray)
				{
					// (add) Record the position.
					temp.set( to );
				}
			}

			// (return) Return the result.
			return temp;
		}
		else
		{
			// (return) Return the result.
			return temp;
		}
	}

	public final void init(final ChessImmutables data, final Topology topology)
	{
		// No need to do anything here.
	}

	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
	{
		// (help) Describe the legal moves of the source piece.
		description.append("Slides any distance ");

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

		// (help) Describe that this cannon may move only after jumping exactly over one piece
		//        regardless of color.
		description.append("<br/>Can only move or capture after jumping exactly one piece.  May not capture or leap over other Janggi Cannons.");

		// (test) Test if Janggi Cannons must jump over a piece before moving or capturing.
		if ( ! movesBeforeScreen )
		{
			description.append("<br/>Cannot stop before jumping.");
		}
	}

	public void modifyRules(final ChessImmutables data)
	{
		// Moves are not restricted while the player is in check.
		data.restrictMovesWhenInCheck = false;
	}
}
