/*
 * SkipSlider generates moves for a sliding piece whose first minDistance squares of each ray must
 * be passable but can't be landed on; any blocker there ends that direction. generate walks each
 * ray of the owner's directions and adds captures before translations. threaten records attacks,
 * moves and x-ray threats into the ThreatMap. movesFrom returns a bitboard of reachable squares
 * that ignores occupancy, and describeMoves writes a text summary from the same three fields.
 */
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
 * Lame ski-sliding pieces. They must skip the first minDistance squares of each slide, but may not jump over those squares. After the
 * skip zone they slide as usual, up to maxDistance.
 */
public final class SkipSlider implements Generator {
	/**
	 * Per player, the direction indices to slide along.
	 */
	private final int[][] directions;

	/**
	 * How many squares are skipped at the start of each slide.
	 */
	private final int minDistance;

	/**
	 * Default: infinite distance
	 */
	private final int maxDistance;

	/**
	 * New ski-slider type
	 * 
	 * @param directions
	 * @param cutoffDistance
	 * @param maxDistance
	 */
	public SkipSlider(final int[][] directions, final int cutoffDistance, final int maxDistance) {
		this.directions = directions;
		// The cutoffDistance argument is stored as minDistance: ray indices below it form the skip
		// zone.
		this.minDistance = cutoffDistance;
		this.maxDistance = maxDistance;
	}

	/**
	 * Delegate (no max distance).
	 */
	public SkipSlider(final int[][] directions, final int cutoffDistance) {
		// Integer.MAX_VALUE means the distance check never stops a slide before the ray runs out.
		this(directions, cutoffDistance, Integer.MAX_VALUE);
	}

	/*
	 * As usual, let captures have precedence over translations.
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne) {
		final int from = slider.cell;
		// Owners are numbered from 1, so player 1 uses row 0 of directions.
		for (final int dirn : this.directions[slider.owner - 1]) {

			final int[] ray = game.topology().radials()[from][dirn];
			int i = 0;

			rayLoop: do {
				// Ray indices count from 0, and the loop stops only once i passes maxDistance, so
				// index maxDistance itself is still examined.
				if (i >= ray.length || i > this.maxDistance) {
					break;
				}

				final int to = ray[i];

				// With minDistance 2, ray[0] and ray[1] must be passable to continue, and neither
				// is ever added as a destination.
				if (i < this.minDistance) {
					if (!game.isPassable(slider, to)) {
						break;
					}
				} else {

					// The capture is checked before passability so that the piece blocking the ray
					// can still be taken before the slide stops.
					if (game.canCapture(slider, to)) {
						game.addCapture(slider, from, to);
					}

					if (!game.isPassable(slider, to)) {
						break;
					}

					if (game.isLegalPassiveEndpoint(slider, to)) {
						game.addTranslate(slider, from, to);
					}
				}

				i++;

			} while (true);
		}
	}

	@Override
	public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap) {
		final int from = slider.cell;
		threatMap.piecePresent(slider);
		for (final int dirn : this.directions[slider.owner - 1]) {

			final int[] ray = game.topology().radials()[from][dirn];
			int i = 0;
			// Counts non-passable cells met so far; the skip zone tolerates one, and a second ends
			// the ray.
			int leaps = 0;

			rayLoop: do {
				if (i >= ray.length || i > this.maxDistance) {
					break;
				}

				final int to = ray[i];

				if (i < this.minDistance) {
					if (!game.isPassable(slider, to)) {
						if (++leaps > 1) {
							break;
						}
					}
				} else {

					// While nothing has blocked the line, squares are real attacks. The first
					// blocker is counted, and later squares become x-ray threats until the next
					// non-passable cell.
					if (leaps == 0) {
						threatMap.attack(slider, to);
						if (game.isPassable(slider, to)) {
							threatMap.moveTo(slider, to);
						} else {
							// Count it and keep going.
							leaps++;
						}

					} else {
						threatMap.threaten(slider, to);
						if (!game.isPassable(slider, to)) {
							break;
						}
					}
				}

				i++;

			} while (true);
		}
	}

	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks) {
		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
		// Attack queries always get an empty board from this generator.
		if (!isAttacks) {
			for (final int dirn : this.directions[who - 1]) {
				final int[] ray = game.topology().radials()[from][dirn];
				int i = 0;

				rayLoop: do {
					if (i >= ray.length || i > this.maxDistance) {
						break;
					}

					// Every ray square from index minDistance up to index maxDistance is set,
					// whether occupied or not.
					if (i >= this.minDistance) {
						final int to = ray[i];
						temp.set(to);
					}
					// Don't bother with knowing which ones are passable/legal.
					i++;
				} while (true);
			}
		}
		return temp;
	}

	/*
	 * Description of skiski slider.
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description) {
		description.append("" + "Lame ski-slider -- these pieces must skip the first " + this.minDistance
				+ " squares of their sliding moves, but may not jump over those squares.  ");

		description.append("After skipping (not leaping!) the first " + this.minDistance + " squares, slides ");
		// Both -1 and Integer.MAX_VALUE are described as unlimited, and 0 prints the board's first
		// dimension.
		if (this.maxDistance == -1 || this.maxDistance == Integer.MAX_VALUE) {
			description.append("any distance ");
		} else {
			if (this.maxDistance == 0) {
				description.append("up to ").append(game.topology().dimensions()[0]).append(" squares ");
			} else {
				description.append("up to ").append(this.maxDistance).append(" squares ");
			}
		}

		// These compare array references, so a direction table with equal contents but not the
		// shared constant falls through to listing named directions.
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

	/**
	 * No setup is needed because all state is fixed in the constructor.
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology topology) {
	}

	@Override
	public void modifyRules(final ChessImmutables data) {
	}
}
