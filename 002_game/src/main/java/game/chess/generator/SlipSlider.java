package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Steps once, then slides.
 */
public final class SlipSlider implements Generator {
	/**
	 * Per player, a list of {dx, dy, slide direction}.
	 */
	private final int[][][] directions;

	/**
	 * @param directions
	 */
	public SlipSlider(final int[][][] directions) {
		this.directions = directions;
	}

	/*
	 * As usual, let captures have precedence over translations.
	 */
	@Override
	public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne) {

		// Cells already added, so no move is added twice.
		final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();

		final Topology t = game.topology();

		final int from = slider.cell;

		// Step 1
		for (final int[] dirns : this.directions[slider.owner - 1]) {
			final int step = doStep(t, from, dirns);
			// The step square is a possible target itself, and the slide goes on only if that
			// square is passable. A capture on the step square therefore ends that direction.
			if (step >= 0 && addMoveOrCapture(game, slider, visited, step)) {
				for (final int to : game.topology().radials()[step][dirns[2]]) {
					if (!addMoveOrCapture(game, slider, visited, to)) {
						break;
					}
				}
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
		final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();

		final Topology t = game.topology();

		final int from = slider.cell;
		threatMap.piecePresent(slider);

		// Step 1
		for (final int[] dirns : this.directions[slider.owner - 1]) {
			final int step = doStep(t, from, dirns);
			if (step >= 0) {
				boolean skipped = false;

				// The visited check stops two entries that share a step square from recording it
				// twice. Squares along the slides are not checked, so they can be recorded again.
				if (!visited.get(step)) {
					threatMap.attack(slider, step);
				}

				if (game.isPassable(slider, step)) {
					if (!visited.get(step)) {
						threatMap.moveTo(slider, step);
					}
				} else {
					// A blocked step square makes the whole slide from it x-ray only. The first
					// blocker met on the slide then ends the ray.
					skipped = true;
				}
				visited.set(step);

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
					// Don't actually test for passability here.
					temp.set(step);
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
		description.append("Steps once, then slides. Directions from player 1's perspective:<br/>");
		for (final int[] dirns : this.directions[0]) {
			description.append("&nbsp;&nbsp;&nbsp;step (").append(dirns[0]).append(",").append(dirns[1]).append(") then slide ").append(game.topology().directionName(dirns[2])).append("<br/>");
		}
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topology) {
	}

	@Override
	public void modifyRules(final ChessImmutables data) {
	}

}
