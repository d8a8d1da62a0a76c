/*
 * Scores non-pawn pieces in two ways: static piece-square tables built from board geometry, and
 * per-position adjustments read from the current threat maps. midgamePST rewards distance from the
 * nearest edges. endgamePST starts from that table, damps the outer files and adds a smeared bonus
 * around promotion cells for pieces that can promote. addToScores and explainScores apply the same
 * rules to one piece, collecting midgame-only and shared terms and blending them with
 * game.interpolate. explainScores also records each term as HTML-style text, so the two must be
 * changed together.
 */
package game.chess.eval;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessUtils;
import game.chess.Promotion;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.List;

/**
 * A general evaluation for pieces other than pawns.
 */
public final class DefaultEvaluation implements PieceEvaluator {
	/**
	 * Multiplier on the summed squared edge distances in midgamePST.
	 */
	private static final int SCALE_FACTOR = 3;
	/**
	 * Value written on each promotion cell before smearing; it is well above the geometric values,
	 * e.g. 54 at a central cell of an 8x8 board.
	 */
	private static final int PROMOTION_FACTOR = 200;

	@Override
	public double [] midgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
		Topology t = game.topology();
		int ROWS = t.dimensions()[1];
		int COLS = t.dimensions()[0];
		double [] pcells = new double [t.cellCount()];
		for (int cell : t.liveCells()) {
			int [] coords = t.getCell(cell).gridPos; 
			// Distance to the nearer side, so both halves of the board mirror each other: on 8
			// columns, file 3 gives min(3, 4) = 3 and file 7 gives 0.
			int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
			int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
			
			// Grows quadratically towards the centre: on 8x8, cell (3,4) gets 3*(9+9) = 54, a
			// corner gets 0, and edge cell (0,3) gets 27.
			pcells[cell] = SCALE_FACTOR*(fromSideX*fromSideX + fromSideY*fromSideY);
		}
		return pcells;
	}
	@Override
	public final double[] endgamePST(ChessEngine game, Piece piece, int owner, double[] pieceScores) {
		double [] pcells = midgamePST(game, piece, owner, pieceScores);
		List<Promotion> promotions = game.data.promotions.get(owner).get(piece);
		// A piece with no promotion list for this owner keeps the midgame table unchanged.
		if (promotions == null || promotions.isEmpty()) return pcells;

		Topology t = game.topology();
		int COLS = t.dimensions()[0]; 
		// Promotion bonuses are kept in a separate array so that smearing spreads only them and
		// leaves the geometric values alone.
		double [] spcells = new double [t.cellCount()];
		for (Promotion pr: promotions) {
			for (int cell : t.liveCells()) {
				if (pr.locations.get(cell)) {
					spcells[cell] = PROMOTION_FACTOR;
				}
				// Damp the values on the two outermost files on each side.
				int [] coords = t.getCell(cell).gridPos;
				if (coords[0] == 0 || coords[0] == COLS-1) {
					// On 8x8, edge cell (0,3) drops from 27 to 5.4 after one division.
					pcells[cell] /= 5;
				}
				if (coords[0] == 1 || coords[0] == COLS-2) {
					pcells[cell] /= 2;
				}
			}
		}
		// Smearing runs after every promotion cell is marked, so overlapping promotion zones are
		// spread together.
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
		int ROWS = t.dimensions()[1];
		int [] coords = t.getCell(state.cell).gridPos; 
		int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
		int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
		// True only in the middle block: on 8x8, COLS/2-1 = 3, so files 3 and 4 on ranks 3 and 4,
		// four cells in all.
		boolean centred = fromSideX == COLS/2-1 && fromSideY == ROWS/2-1;
		
		ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
		ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
		t.getCell(state.cell);
		int mid = 0, end = 0, all = 0; 
		
		// Ties count as safe, including 0 against 0, so an unattacked, undefended piece gets this
		// bonus and also the undefended penalty below.
		if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
			all += game.data.pieceSafetyWt;
		}
		if (myThreatMap.cellAttacks[state.cell] == 0) {
			all -= game.data.undefendedPiecePenalty;
		}
		boolean isMinorPiece = state.isMinorPiece(game);
		// Reward developed minor pieces and major pieces kept back.
		if (isMinorPiece && state.hasMoved) {
			mid += game.data.moveMinorPiecesEarlyWt; 
		}
		if (!isMinorPiece && !state.hasMoved) {
			mid += game.data.moveMajorPiecesLateWt; 
		}
		// Outpost: a jumping piece in the centre block, covered by an own pawn and attacked by no
		// enemy piece.
		if (state.pieceType.isJumper() && centred && myThreatMap.pawnAttacks[state.cell] > 0 && enemyThreatMap.cellAttacks[state.cell] == 0) {
			mid += game.data.outpostWt; 
		}
		if (enemyThreatMap.pawnAttacks[state.cell] > 0) {
			all -= game.data.attackedByPawnPenalty;
		}
		// Terms in all apply to both phases, while the development and outpost terms stay
		// midgame-only.
		mid += all;
		end += all;
		// Only this owner's slot changes.
		scores[state.owner] += game.interpolate(mid, end);
	}
	
	@Override
	public final String explainScores(ChessEngine game, PieceState state) {
		Topology t = game.topology();
		int COLS = t.dimensions()[0];
		int ROWS = t.dimensions()[1];
		int [] coords = t.getCell(state.cell).gridPos; 
		int fromSideX = Math.min(coords[0], COLS - 1 - coords[0]);
		int fromSideY = Math.min(coords[1], ROWS - 1 - coords[1]);
		boolean centred = fromSideX == COLS/2-1 && fromSideY == ROWS/2-1;
		
		ThreatMap myThreatMap = game.threatMaps.myThreatMap(state.owner);
		ThreatMap enemyThreatMap = game.threatMaps.enemyThreatMap(state.owner);
		t.getCell(state.cell);
		StringBuilder sb = new StringBuilder(); 
		// Output is HTML-style text: <br/> separates lines and > is escaped as &gt;.
		sb.append(this.getClass().getSimpleName()).append("[<br/>");
		int mid = 0, end = 0, all = 0;
		if (myThreatMap.cellAttacks[state.cell] >= enemyThreatMap.cellAttacks[state.cell]) {
			all += game.data.pieceSafetyWt;
			sb.append("  defends&gt;=attacks: all+").append(game.data.pieceSafetyWt).append("<br/>");
		}
		if (myThreatMap.cellAttacks[state.cell] == 0) {
			all -= game.data.undefendedPiecePenalty;
			sb.append("  undefended: all-").append(game.data.undefendedPiecePenalty).append("<br/>");
		}
		boolean isMinorPiece = state.isMinorPiece(game);
		if (isMinorPiece && state.hasMoved) {
			mid += game.data.moveMinorPiecesEarlyWt;
			sb.append("  minor piece moved: mid+").append(game.data.moveMinorPiecesEarlyWt).append("<br/>");
		}
		if (!isMinorPiece && !state.hasMoved) {
			mid += game.data.moveMajorPiecesLateWt; // keep major pieces back
			sb.append("  major piece not moved: mid+").append(game.data.moveMajorPiecesLateWt).append("<br/>");
		}
		if (state.pieceType.isJumper() && centred && myThreatMap.pawnAttacks[state.cell] > 0 && enemyThreatMap.cellAttacks[state.cell] == 0) {
			mid += game.data.outpostWt; 
			sb.append("  outpost: mid+").append(game.data.outpostWt).append("<br/>");
		}
		if (enemyThreatMap.pawnAttacks[state.cell] > 0) {
			all -= game.data.attackedByPawnPenalty; // can be taken by pawn
			sb.append("  attacked by pawn: all-").append(game.data.attackedByPawnPenalty).append("<br/>");
		}
		mid += all;
		end += all;
		// Truncated to int for display only; addToScores adds the unrounded value.
		int current = (int) game.interpolate(mid, end);
		sb.append("  mid=").append(mid).append(", end=").append(end).append(", current=").append(current).append("<br/>]"); 
		sb.append("<br/>");
		return sb.toString();
	}

}
