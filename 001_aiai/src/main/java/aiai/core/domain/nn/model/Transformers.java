package aiai.core.domain.nn.model;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

/**
 * Turns game states into the input planes of a neural network.
 */
public final class Transformers {

	private Transformers() {
	}

	/**
	 * Makes the planes of a bitboard game, [plane][x][y], with cell c at x = c % cols and
	 * y = c / cols as in the bitboards. board[0] holds the empty cells and board[1..] the pieces
	 * of each player. The planes are, in order: the pieces of the player to move, the pieces of
	 * the other players in turn order, the empty cells, and the cells of the board (all ones on
	 * live cells), so a two player game gives four planes.
	 *
	 * @param topology the board, whose dimensions give the size of the planes
	 * @param mover    the player to move, from 1
	 * @param board    the bitboards: empties first, then one per player
	 * @return the planes
	 */
	public static int[][][] bitPlanesToLayers(Topology topology, int mover, IBitBoard2D[] board) {
		final int[] dims = topology.dimensions();
		final int cols = dims[0];
		// A one-dimensional topology gets planes one row high.
		final int rows = dims.length > 1 ? dims[1] : 1;
		final int players = board.length - 1;
		// There is one plane per player, one for empties and one for the board, so board.length +
		// 1. Two players give 3 bitboards and 4 planes.
		final int[][][] layers = new int[board.length + 1][cols][rows];

		// The players' pieces, starting with the player to move
		for (int i = 0; i < players; i++) {
			// The players are taken in turn order starting from the mover. With 3 players and
			// mover 2, i = 0, 1, 2 gives players 2, 3, 1.
			final int who = (mover - 1 + i) % players + 1;
			fill(layers[i], board[who], cols);
		}
		fill(layers[players], board[0], cols);

		for (final int cell : topology.liveCells()) {
			// Only live cells are set, so cells that are not part of the board stay 0 in this
			// plane.
			layers[players + 1][cell % cols][cell / cols] = 1;
		}
		return layers;
	}

	private static void fill(int[][] layer, IBitBoard2D bits, int cols) {
		// The loop ends when nextSetBit returns a negative value once no set bit is left.
		for (int cell = bits.nextSetBit(0); cell >= 0; cell = bits.nextSetBit(cell + 1)) {
			layer[cell % cols][cell / cols] = 1;
		}
	}
}
