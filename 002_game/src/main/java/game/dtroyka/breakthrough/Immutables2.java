/*
 * Precomputes, once per board, the goal rows, the forward cones and the per-cell scores that
 * Breakthrough2 reads, plus three weights from JSON with defaults.
 */
package game.dtroyka.breakthrough;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

/**
 * Precomputed board data for Breakthrough2 heuristics.
 */
public final class Immutables2 {

	final int pieceCountWt;
	final int unblockedScale64;
	final int safeScale64;
	final IBitBoard2D[] goals;
	final IBitBoard2D[][] cones;
	final int[][] cellScore;

	public Immutables2(final Breakthrough2 game, final Object json) {
		
		final Topology t = game.topology();
		final int cols = t.dimensions()[0];
		final int rows = t.dimensions()[1];
		final int cellCount = t.cellCount();
		
		// goal row for each player
		this.goals = new IBitBoard2D[game.numAgents()+1];
		goals[1] = game.context.createBitBoard2D();
		goals[2] = game.context.createBitBoard2D();
		for (int col=0; col<cols; ++col) {
			// Player 1's goal is the highest-numbered row and player 2's the lowest, mirroring the
			// start layout.
			goals[1].set(cols*rows - 1 - col);
			goals[2].set(col);
		}
		
		// precompute 'frontal cones'
		this.cones = new IBitBoard2D[game.numAgents()+1][cellCount];
		this.cellScore = new int[game.numAgents()+1][cellCount];
		for (int who=1; who<=2; ++who)
			for (int cell=0; cell<cellCount; ++cell) {
				cones[who][cell] = game.context.createBitBoard2D();
				recurseAddToCone(t, cones[who][cell], who, cell);
				
				final int[] coords = t.getCell(cell).gridPos;
				final int col = coords[0];
				final int row = coords[1];
				// rank counts rows from each player's home row, so both players share the same
				// formula.
				final int rank = (who == 1) ? row : (rows-1)-row;
				int thisCellScore = 1+rank;
				thisCellScore *= (2+rank);
				// Triangular score (1+rank)(2+rank)/2: rank 0 gives 1 and rank 3 gives 10.
				thisCellScore /= 2;
				
				// Adjust the scores for home-rank and edge cells.
				if (rank != rows-1) {
					if (rank == 0) {
						// c is the distance from the nearer edge; c&3 of 1 or 2 scores 15,
						// otherwise 5. On 8 columns, columns 1, 2, 5 and 6 get 15.
						final int c = (col <= cols/2) ? col : (cols-1)-col;
						thisCellScore = ((c&3) != 0) && ((c&3) != 3) ?
								15 :
								5;
					} else
					if (col == 0 || col == cols-1) {
						// Edge columns below the goal row score rank(1+rank)/2+1, so rank 3 gives
						// 7 instead of 10.
						thisCellScore = 1+rank;
						thisCellScore *= rank;
						thisCellScore /= 2;
						thisCellScore += 1;
					}
				}
				cellScore[who][cell] = thisCellScore;
			}
		
		// load non-structural constants from JSON specification
		this.pieceCountWt = JSONUtilities.findInt(json, "pieceCountWt", 10);
		this.unblockedScale64 = JSONUtilities.findInt(json, "unblockedScale64", 64);
		this.safeScale64 = JSONUtilities.findInt(json, "safeScale64", 32);
	}

	/**
	 * recursively add to bitBoard the cells diagonally and straight ahead of cell
	 */
	private void recurseAddToCone(
			final Topology t,
			final IBitBoard2D cone,
			final int who,
			final int cell) {
		// Stops at cells already added, since diagonal paths reach the same cell many ways; a
		// negative adjacency means off the board.
		if (cone.get(cell)) return;
		cone.set(cell);
		for (int d : Breakthrough2.DIAGONAL[who]) {
			final int next = t.adjacencies()[cell][d];
			if (next >= 0)
				recurseAddToCone(t, cone, who, next);
		}
		// also extend straight forwards
		final int next = t.adjacencies()[cell][Breakthrough2.FORWARDS[who]];
		if (next >= 0)
			recurseAddToCone(t, cone, who, next);
	}
}
