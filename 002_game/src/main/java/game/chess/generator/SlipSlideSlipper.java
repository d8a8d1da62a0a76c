package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Steps once, then slides, or slides, then steps once.
 */
public final class SlipSlideSlipper implements Generator {
	/**
	 * Per player, a list of {dx, dy, slide direction}.
	 */
	private final int[][][] directions;

	/**
	 * @param directions
	 */
	public SlipSlideSlipper(final int[][][] directions) {
		this.directions = directions;
	}

	/*
	 * As usual, let captures have precedence over translations.
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState piece, final boolean isInCheck, final boolean justOne) {

		// Cells already added, so the two phases don't add the same move twice.
		final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();

		final Topology t = game.topology();

		final int from = piece.cell;

		// Step 1: step, then slide
		for (final int[] dirns : this.directions[piece.owner - 1]) {
			final int step = doStep(t, from, dirns);
			// The stepped-to square must be passable before sliding on from it. A blocker there
			// cannot be captured along this path, because the code never calls addMoveOrCapture on
			// it.
			if (step >= 0 && game.isPassable(piece, step)) {
				for (final int to : game.topology().radials()[step][dirns[2]]) {
					if (!addMoveOrCapture(game, piece, visited, to)) {
						break;
					}
				}
			}
		}

		// Step 2: slide, then step
		for (final int[] dirns : this.directions[piece.owner - 1]) {
			for (final int to : game.topology().radials()[from][dirns[2]]) {
				// On the slide-then-step path, every square slid over must be passable. The final
				// step is then tried from each of them, so a slide of zero squares is never
				// produced.
				if (!game.isPassable(piece, to)) {
					break;
				}

				final int step = doStep(t, to, dirns);

				if (step < 0) {
					// If the step from this point falls off the board, the slide goes on, because
					// a step from a later square may still land on the board.
					continue;
				}

				addMoveOrCapture(game, piece, visited, step);
			}
		}

	}

	/* Little static helper functions */

	/**
	 * Given the visits, compute moves and captures, returning whether it is passable.
	 * 
	 * @param game
	 * @param piece
	 * @param visited
	 * @param to
	 * @return whether the cell is passable
	 */
	private final static boolean addMoveOrCapture(final ChessEngine game, final PieceState piece, final IBitBoard2D visited, final int to) {
		// Has it already been visited?
		if (game.canCapture(piece, to) && !visited.get(to)) {
			game.addCapture(piece, piece.cell, to);
		}
		// The visited check keeps a cell from being added twice, but both a capture and a
		// translate can still be added for the same cell on its first visit.
		if (game.isLegalPassiveEndpoint(piece, to) && !visited.get(to)) {
			game.addTranslate(piece, piece.cell, to);
		}
		visited.set(to);
		return game.isPassable(piece, to);
	}

	/**
	 * One-off. Doesn't test passability. Allocates.
	 * 
	 * @param t
	 * @param from
	 * @param dirns
	 * @return the target cell, or -1 if off the board
	 */
	private final static int doStep(final Topology t, final int from, final int[] dirns) {
		// The grid position is cloned so that adding the offset does not change the cell's stored
		// coordinates.
		final int[] coords = t.getCell(from).gridPos.clone();

		coords[0] += dirns[0];
		coords[1] += dirns[1];

		if (t.onBoard(coords)) {
			return t.calcCellId(coords);
		}
		return -1;
	}

	@Override
	public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap) {

		final Topology t = game.topology();

		final int from = slider.cell;
		threatMap.piecePresent(slider);

		// Step 1
		for (final int[] dirns : this.directions[slider.owner - 1]) {
			final int step = doStep(t, from, dirns);
			if (step >= 0) {
				boolean skipped = false;

				if (!game.isPassable(slider, step)) {
					skipped = true;
				}

				for (final int to : game.topology().radials()[step][dirns[2]]) {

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
				}
			}
		}

		// Step 2
		for (final int[] dirns : this.directions[slider.owner - 1]) {
			boolean skipped = false;
			for (final int to : game.topology().radials()[from][dirns[2]]) {

				if (!game.isPassable(slider, to)) {
					// Threats look through one blocker on the slide. After it the final steps are
					// only x-ray threats, and a second blocker ends the ray.
					if (skipped) {
						break;
					} else {
						skipped = true;
					}
				}

				final int step = doStep(t, to, dirns);

				if (step < 0) {
					continue;
				}

				if (!skipped) {
					threatMap.attack(slider, step);
					if (game.isPassable(slider, step)) {
						threatMap.moveTo(slider, step);
					}
				} else {
					threatMap.threaten(slider, step);
				}
			}
		}

	}

	// Did not check for valid enemy pieces!
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks) {
		final Topology t = game.topology();

		final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();

		if (isAttacks) {
			for (final int[] dirns : this.directions[who - 1]) {
				final int step = doStep(t, from, dirns);
				if (step >= 0) {
					// The attack set takes only one slide square past the step, using adjacency,
					// where -1 means no neighbour.
					final int to = t.adjacencies()[step][dirns[2]];
					if (to >= 0) {
						temp.set(to);
					}
				}
			}
		} else {
			// Step 1
			for (final int[] dirns : this.directions[who - 1]) {
				final int step = doStep(t, from, dirns);
				if (step >= 0) {

					temp.set(step);

					for (final int to : game.topology().radials()[step][dirns[2]]) {
						temp.set(to);
					}
				}
			}

		}

		return temp;
	}

	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description) {
		description.append("Steps once, then slides, or vice versa. Must slide at least one step. Directions from player 1's perspective:<br/>");
		for (final int[] dirns : this.directions[0]) {
			description.append("&nbsp;&nbsp;&nbsp;step (").append(dirns[0]).append(",").append(dirns[1]).append(") slide ").append(game.topology().directionName(dirns[2])).append("<br/>");
		}
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topology) {
	}

	@Override
	public void modifyRules(final ChessImmutables data) {
	}

}
