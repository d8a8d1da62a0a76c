package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class Slider implements Generator {
	/**
	 * Per player, the direction indices to slide along.
	 */
	private final int[][] directions;
	/**
	 * Num cells it can trace along the given path. If -1, trace as long as it's passable; if 0 then trace up to half of the board's first
	 * dimension. Default = -1.
	 */
	private final int maxDistance;
	/**
	 * true = moves only (no captures or threats); false = moves and captures
	 */
	private final boolean isPassive;

	/**
	 * Piece can move along its given sliding directions up to the specified number of squares.
	 * 
	 * @param directions
	 * @param maxDistance
	 * @param isPassive
	 */
	public Slider(final int[][] directions, final int maxDistance, final boolean isPassive) {
		this.directions = directions;
		this.maxDistance = maxDistance;
		this.isPassive = isPassive;
	}

	/**
	 * Delegate, maxDistance of infinity.
	 * 
	 * @param directions
	 */
	public Slider(final int[][] directions) {
		// The defaults are unlimited range (-1) and non-passive, so the piece both moves and
		// captures.
		this(directions, -1, false);
	}

	/*
	 * Adds the captures and moves along each sliding direction. With justOne, returns as soon as an action has been added.
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne) {
		int distance;
		final int from = slider.cell;
		for (final int dirn : this.directions[slider.owner - 1]) {
			// Starting in that direction,
			// look at the very next piece over, and at each piece after that.
			distance = 0;
			for (final int to : game.topology().radials()[from][dirn]) {

				// Capture. We check for captures first so they get priority over moves.
				if (!this.isPassive && game.canCapture(slider, to)) {
					game.addCapture(slider, from, to);
					// With justOne the caller needs only to know that some action exists, so
					// generation stops at the first one added.
					if (justOne && !game.isEmptyActionsList()) {
						return;
					}
				}

				// Stop if piece is not passable over.
				// (Note that captures have priority over moves.)
				if (!game.isPassable(slider, to)) {
					break;
				}

				// Passive move.
				if (game.isLegalPassiveEndpoint(slider, to)) {
					game.addTranslate(slider, from, to);
					if (justOne && !game.isEmptyActionsList()) {
						return;
					}
				}

				distance++;

				// The cap is tested after the square is handled, so the square that reaches the
				// limit is still added.
				if (tooFar(distance, game.topology().dimensions()[0])) {
					break;
				}

			} // for
		} // for
	}

	/**
	 * We threat a lot of spaces.
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap) {
		// A passive slider neither captures nor threatens, so it adds nothing to the threat map,
		// not even its presence.
		if (this.isPassive) {
			return;
		}

		final int from = slider.cell;
		threatMap.piecePresent(slider);
		for (final int dirn : this.directions[slider.owner - 1]) {
			// skipped is set at the first blocker. Squares up to and including it are attacks;
			// squares after it are only x-ray threats, up to and including the next blocker, where
			// the ray stops.
			boolean skipped = false;
			int distance = 0;
			for (final int to : game.topology().radials()[from][dirn]) {

				if (!skipped) {
					threatMap.attack(slider, to);
					if (game.isPassable(slider, to)) {
						threatMap.moveTo(slider, to);
					} else {
						skipped = true;
					}
				} else {
					threatMap.threaten(slider, to);
					if (!game.isPassable(slider, to)) {
						break;
					}
				}

				distance++;

				if (tooFar(distance, game.topology().dimensions()[0])) {
					break;
				}

			} // for
		} // for
	}

	/**
	 * Whether the slide has gone past the allowed distance.
	 * 
	 * @param distance
	 *            How far we've gone
	 * @param boardLength
	 *            How far is too far
	 * @return true if the slide must stop
	 */
	private final boolean tooFar(final int distance, final int boardLength) {
		// maxDistance works in three modes. A positive value caps the slide at that many squares;
		// with 3, distance 3 stops it after three squares. Zero caps it at half the first board dimension; on a board
		// 8 wide, distance 4 stops it after four squares. -1 means no cap here.
		if ((this.maxDistance > 0 && distance >= this.maxDistance) || (this.maxDistance == 0 && distance >= (boardLength >> 1))) {
			return true;
		}
		return false;
	}

	// Did not check for valid enemy pieces!
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks) {
		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();

		int i;

		if (!isAttacks) {
			for (final int dirn : this.directions[who - 1]) {
				i = 0;
				for (final int to : game.topology().radials()[from][dirn]) {
					temp.set(to);
					i++;

					if (tooFar(i, game.topology().dimensions()[0])) {
						break;
					}
				}
			}
		} else if (!this.isPassive) {
			// Attacks only look at the first space of each ray.
			for (final int dirn : this.directions[who - 1]) {
				final int[] ray = game.topology().radials()[from][dirn];
				if (ray.length > 0) {
					temp.set(ray[0]);
				}
			}
		}
		return temp;
	}

	// Describes the slide length and directions.
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description) {
		description.append("Slides ");
		if (this.maxDistance == -1) {
			description.append("any distance ");
		} else {
			if (this.maxDistance == 0) {
				description.append("up to ").append(game.topology().dimensions()[0]).append(" squares ");
			} else {
				description.append("up to ").append(this.maxDistance).append(" squares ");
			}
		}

		if (this.directions == ChessConstants.ORTHOGONALS) {
			description.append(" orthogonally");
		} else if (this.directions == ChessConstants.DIAGONALS) {
			description.append(" diagonally");
		} else if (this.directions == ChessConstants.ALL_DIRECTIONS) {
			description.append(" in any direction");
		} else {
			for (final int dirn : this.directions[who - 1]) {
				if (dirn != this.directions[who - 1][0]) {
					description.append(",");
				}
				if (dirn == this.directions[who - 1][this.directions[0].length - 1]) {
					description.append(" or ");
				}
				description.append(game.topology().directionName(dirn));
			} // for
		} // else
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topology) {
	}

	@Override
	public void modifyRules(final ChessImmutables data) {
	}
}
