/*
 * Scores pawn-like pieces with piece-square tables built from board geometry and double-move
 * cells, plus structural terms read from both owners' threat maps. midgamePST favours central
 * files and distance from the edge ranks, and shifts value from the single-step cell to the
 * double-step cell of each double-move start. endgamePST damps the outer files of that table and
 * adds a smeared bonus around promotion cells. addToScores checks blocked centre pawns, passed,
 * flanked, isolated, doubled and backward pawns, and pawn safety, then blends the midgame and
 * endgame totals. explainScores repeats the same checks while writing HTML-style text.
 */
package game.chess.eval;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessUtils;
import game.chess.Promotion;
import game.chess.ThreatMap;
import game.chess.generator.DirectionProvider;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.List;

/**
 * An evaluation appropriate for pawns and similar pieces.
 */
public final class PawnEvaluation implements PieceEvaluator {
	/**
	 * Multiplier in midgamePST, giving 2*x*x*y, so file distance weighs more than rank distance.
	 */
	private static final int SCALE_FACTOR = 2;
	/**
	 * Shift between the single-step and double-step cells; endgamePST also uses it as the
	 * edge-file divisor.
	 */
	private static final int DOUBLE_MOVE_FACTOR = 5;
	/**
	 * Value written on promotion cells before smearing.
	 */
	private static final int PROMOTION_FACTOR = 200;

	@Override
	public final double[] midgamePST(ChessEngine game, Piece piece, int owner, final double[] ignoreRestOfProns) {
		Topology t = game.topology();
		int ROWS = t.dimensions()[1];
		int COLS = t.dimensions()[0];
		
		double [] pcells = new double [t.cellCount()];
		// The cast requires the piece's generator to be a DirectionProvider; any other generator
		// throws ClassCastException here.
		DirectionProvider gen = (DirectionProvider) piece.generator();
		// Cells from which this piece may double-move; when it is null the double-move adjustment
		// is skipped.
		IBitBoard2D dmz = game.data.pieceDMZ.get(owner).get(piece);
		
		for (int cell : t.liveCells()) {
			int [] coords = t.getCell(cell).gridPos; 
			int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
			int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
			
			// Uses += rather than = because the double-move step below can write to cells this
			// loop has not reached yet. On 8x8, cell (3,1) scores 2*9*1 = 18 and (3,3) scores 54,
			// and any edge file scores 0.
			pcells[cell] += SCALE_FACTOR*fromSideX*fromSideX*fromSideY;
			// From a double-move cell, favour the double step over the single step.
			if (dmz != null && dmz.get(cell)) {
				for (int d : gen.dashDirections(owner)) {
					// A negative adjacency means there is no neighbour in that direction, so the
					// walk stops.
					int step = t.adjacencies()[cell][d]; 
					if (step < 0) continue;
					pcells[step] -= DOUBLE_MOVE_FACTOR;
					int dbl = t.adjacencies()[step][d]; 
					if (dbl < 0) continue;
					// From start cell (3,1) on 8x8, moving towards higher ranks, (3,2) drops from
					// 36 to 31 and (3,3) rises from 54 to 59.
					pcells[dbl] += DOUBLE_MOVE_FACTOR;
				}
			}
		}
		
		return pcells;
	}

	@Override
	public final double[] endgamePST(ChessEngine game, Piece piece, int owner, final double[] ignoreRestOfProns) {
		double [] pcells = midgamePST(game, piece, owner, ignoreRestOfProns);
		List<Promotion> promotions = game.data.promotions.get(owner).get(piece);
		// Without promotions the midgame table is returned undamped.
		if (promotions == null || promotions.isEmpty()) return pcells;

		Topology t = game.topology();
		int COLS = t.dimensions()[0]; 
		double [] spcells = new double [t.cellCount()];
		for (Promotion pr: promotions) {
			for (int cell : t.liveCells()) {
				if (pr.locations.get(cell)) {
					spcells[cell] = PROMOTION_FACTOR;
				}
			}
		}
		// On an edge file the base term is 0 (fromSideX = 0), so dividing there only shrinks the
		// double-move adjustments. On the next file the base halves, e.g. 8x8 cell (1,3) goes from
		// 6 to 3.
		for (int cell : t.liveCells()) {
			// Damp the values on the two outermost files on each side.
			int [] coords = t.getCell(cell).gridPos;
			if (coords[0] == 0 || coords[0] == COLS-1) {
				pcells[cell] /= DOUBLE_MOVE_FACTOR;
			}
			if (coords[0] == 1 || coords[0] == COLS-2) {
				pcells[cell] /= 2;
			}
		}
		// Smearing touches only the promotion bonus array, after every promotion cell is marked.
		ChessUtils.smear(t, spcells);
		for (int cell : t.liveCells()) {
			pcells[cell] += spcells[cell];
		}
		return pcells;
	}


	@Override
	public final void addToScores(ChessEngine game, PieceState state, double[] scores) {
		Topology t = game.topology();
		int COLS = t.dimensions()[0];
		int [] coords = t.getCell(state.cell).gridPos; 
		int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
		// Checks the file only: on 8 files COLS/2-1 = 3, so files 3 and 4.
		boolean isCentre = fromSideX == COLS/2-1;
		DirectionProvider gen = (DirectionProvider) state.pieceType.generator();
		
		ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
		ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
		int column = coords[0];
		int mid = 0, end = 0;
		// A centre pawn still on its start square that cannot move loses half its value.
		if (isCentre && !state.hasMoved) {
			// The pawn counts as movable if the first cell in any dash direction exists and
			// game.isPassable accepts it. The || stops further calls once this is true.
			boolean canMove = false;
			for (int d : gen.dashDirections(state.owner)) {
				int step = t.adjacencies()[state.cell][d]; 
				canMove = canMove || step >= 0 && game.isPassable(state, step);
			}
			if (! canMove) { 
				// Subtracts half of this type's base midgame value for the owner; the endgame
				// total is unaffected.
				mid -= game.data.basePieceValues.get(state.owner).get(state.pieceType).baseMidValue/2.0;
			}
		}

		// Passed pawns.
		int ahead = enemyThreatMap.pawnsPerFile[column];
		// ahead is the enemy's pawn count on this file. flanked checks the neighbouring files,
		// with bounds tests so that file 0 and the last file look inward only.
		boolean flanked = column > 0 && enemyThreatMap.pawnsPerFile[column-1] > 0 
				|| column + 1 < enemyThreatMap.pawnsPerFile.length && enemyThreatMap.pawnsPerFile[column+1] > 0; 
		// No enemy pawn on this file or an adjacent one gives passedPawnWt. An empty file with
		// enemy pawns beside it gives flankedPawnWt instead. Both are endgame-only.
		if (ahead == 0 && !flanked) {
			end += game.data.passedPawnWt;
		} else if (ahead == 0) {
			end += game.data.flankedPawnWt;
		}
		
		// Isolated pawns.  
		boolean company = column > 0 && myThreatMap.pawnsPerFile[column-1] > 0 
				|| column + 1 < myThreatMap.pawnsPerFile.length && myThreatMap.pawnsPerFile[column+1] > 0;
		// Isolation is penalised, in both phases, only while an enemy pawn shares the file.
		if (ahead > 0 && ! company) {
			mid -= game.data.pawnIsolationPenalty;
			end -= game.data.pawnIsolationPenalty;
		}
		// Doubled pawns: full penalty on an edge file, half elsewhere.
		if (myThreatMap.pawnsPerFile[column] > 1) {
			// fromSideX is 0 only on the two edge files, which take the full penalty; other files
			// take half.
			mid -= fromSideX != 0 ? game.data.doubledPawnPenalty/2 : game.data.doubledPawnPenalty;
			end -= fromSideX != 0 ? game.data.doubledPawnPenalty/2 : game.data.doubledPawnPenalty;
		}
		// Ties, including 0 against 0, count as safe.
		if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
			mid += game.data.pawnSafetyWt;
			end += game.data.pawnSafetyWt;
		}
		// Backward pawns.
		if (ahead > 0 && myThreatMap.cellAttacks[state.cell] == 0) {
			// A pawn with no own attacker on its cell avoids the backward penalty only if
			// game.isDefending holds for some capture-direction neighbour.
			boolean isDefending = false;
			for (int d : gen.captureDirections(state.owner)) {
				int step = t.adjacencies()[state.cell][d]; 
				isDefending |= step >= 0 && game.isDefending(state, step);
			}
			if (!isDefending) {
				// The backward penalty is endgame-only.
				end -= game.data.backwardPawnPenalty;
			}
		}
		// Only this owner's slot receives the blended value.
		scores[state.owner] += game.interpolate(mid, end);
	}
	@Override
	public final String explainScores(ChessEngine game, PieceState state) {
		Topology t = game.topology();
		int COLS = t.dimensions()[0];
		int [] coords = t.getCell(state.cell).gridPos; 
		int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
		boolean isCentre = fromSideX == COLS/2-1;
		DirectionProvider gen = (DirectionProvider) state.pieceType.generator();
		
		ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
		ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
		int column = t.getCell(state.cell).gridPos[0];
		int mid = 0, end = 0;
		StringBuilder sb = new StringBuilder(); 
		// Output uses <br/> line breaks and escapes > as &gt;, as DefaultEvaluation does.
		sb.append(this.getClass().getSimpleName()).append("[<br/>");
		// A centre pawn still on its start square that cannot move loses half its value.
		if (isCentre && !state.hasMoved) {
			boolean canMove = false;
			for (int d : gen.dashDirections(state.owner)) {
				int step = t.adjacencies()[state.cell][d]; 
				canMove = canMove || step >= 0 && game.isPassable(state, step);
			}
			if (! canMove) { 
				mid -= state.currentValue(game)/2.0;
				sb.append("  centre pawn blocked on start: mid-").append(state.currentValue(game)/2.0).append("<br/>");
			}
		}

		// Passed pawns.
		int ahead = enemyThreatMap.pawnsPerFile[column];
		boolean flanked = column > 0 && enemyThreatMap.pawnsPerFile[column-1] > 0 
				|| column + 1 < enemyThreatMap.pawnsPerFile.length && enemyThreatMap.pawnsPerFile[column+1] > 0; 
		if (ahead == 0 && !flanked) {
			end += game.data.passedPawnWt;
			sb.append("  passed pawn: end+").append(game.data.passedPawnWt).append("<br/>");
		} else if (ahead == 0) {
			end += game.data.flankedPawnWt;
			sb.append("  flanked pawn: end+").append(game.data.flankedPawnWt).append("<br/>");
		}
		
		// Isolated pawns.  
		boolean company = column > 0 && myThreatMap.pawnsPerFile[column-1] > 0 
				|| column + 1 < myThreatMap.pawnsPerFile.length && myThreatMap.pawnsPerFile[column+1] > 0;
		if (ahead > 0 && ! company) {
			mid -= game.data.pawnIsolationPenalty;
			end -= game.data.pawnIsolationPenalty;
			sb.append("  isolated pawn: all-").append(game.data.pawnIsolationPenalty).append("<br/>");
		}
		if (myThreatMap.pawnsPerFile[column] > 1) {
			mid -= fromSideX != 0 ? game.data.doubledPawnPenalty/2 : game.data.doubledPawnPenalty;
			end -= fromSideX != 0 ? game.data.doubledPawnPenalty/2 : game.data.doubledPawnPenalty;
			if (fromSideX == 0) {
				sb.append("  doubled edge pawn: all-").append(game.data.doubledPawnPenalty).append("<br/>");
			} else {
				// The label shows the halved penalty that is actually subtracted on non-edge
				// files.
				sb.append("  doubled pawn: all-").append(game.data.doubledPawnPenalty/2).append("<br/>");
			}
		}
		if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
			mid += game.data.pawnSafetyWt;
			end += game.data.pawnSafetyWt;
			sb.append("  defends&gt;=attacks: all+").append(game.data.pawnSafetyWt).append("<br/>");
		}
		// Backward pawns.
		if (ahead > 0 && myThreatMap.cellAttacks[state.cell] == 0) {
			boolean isDefending = false;
			for (int d : gen.captureDirections(state.owner)) {
				int step = t.adjacencies()[state.cell][d]; 
				isDefending |= step >= 0 && game.isDefending(state, step);
			}
			if (!isDefending) {
				end -= game.data.backwardPawnPenalty;
				sb.append("  backwards pawn: end-").append(game.data.backwardPawnPenalty).append("<br/>");
			}
		}
		// Truncation affects only the displayed current value.
		int current = (int) game.interpolate(mid, end);
		sb.append("  mid=").append(mid).append(", end=").append(end).append(", current=").append(current).append("<br/>]"); 
		sb.append("<br/>");
		return sb.toString();
	}
}
