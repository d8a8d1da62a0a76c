/*
 * Generates promotion actions for Chu Shogi style rules from the engine's per-owner promotion
 * tables. Translate and capture moves share the canPromote test, after a quick check that the move
 * touches the owner's promotion cells and that the piece is promotable. Multi-step moves use their
 * own path scan, and its form depends on allowIguiPromotion. Each candidate target becomes an
 * action that is added only if the engine judges it legal. Every add method returns false, so
 * promotion here is never reported as compulsory.
 */
package game.chess.promotion;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.Promotion;
import game.chess.actions.CapturePromote;
import game.chess.actions.MultiStep;
import game.chess.actions.TranslatePromote;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

import java.util.List;

public final class ChuShogiPromotion extends BasePromotionRule {

	/**
	 * Read from the definition's "allowIguiPromotion" key, default false. When true, multi-step
	 * moves are judged step by step rather than once for the whole path.
	 */
	private final boolean allowIguiPromotion;

	ChuShogiPromotion(Object definition, Topology topology) {
		super(definition, topology);
		allowIguiPromotion = JSONUtilities.findBoolean(definition, "allowIguiPromotion", false);
	}

	@Override
	public final boolean addTranslatePromotes(ChessEngine engine, PieceState state, int from, int to) {
		if (notInZone(engine, state, from, to) || !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);
		if (promos == null)
			return false;

		for (Promotion pr: promos) {
			boolean canPromote = canPromote(engine, state, from, to, pr);
			if (!canPromote)
				continue;
			for (Piece p : pr.targets) {
				final TranslatePromote action = new TranslatePromote(from, to, p);
				if (engine.isLegalAction(action)) {
					engine.addAction(action);
				}
			}

		}

		// Returns false even when actions were added.
		return false;
	}

	@Override
	public final boolean addCapturePromotes(ChessEngine engine, PieceState state, int from, int to, int cap) {
		if (notInZone(engine, state, from, to) || !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);
		if (promos == null)
			return false;

		for (Promotion pr: promos) {
			boolean canPromote = canPromote(engine, state, from, to, pr);
			if (!canPromote)
				continue;
			for (Piece p : pr.targets) {
				final CapturePromote action = new CapturePromote(from, to, cap, p);
				if (engine.isLegalAction(action)) {
					engine.setStable(false);
					engine.addAction(action);
				}
			}
		}

		return false;
	}

	/**
	 * Any one of three conditions qualifies: moving from outside pr's cells into them, starting
	 * inside them and landing on an occupied cell, or a pawn or lance reaching a cell from which
	 * its own generator yields no moves.
	 */
	private static final boolean canPromote(ChessEngine engine, PieceState state, int from, int to, Promotion pr) {
		boolean canPromote = pr.locations.get(to) && !pr.locations.get(from);
		canPromote = canPromote || (engine.pieceForCell(to) != null && pr.locations.get(from));
		canPromote = canPromote || (pawnOrLance(state) && noMovesAtDestination(engine, state, to));
		return canPromote;
	}

	/**
	 * True when neither end of the move lies in the owner's combined promotion cells, which lets
	 * both add methods skip the table lookup.
	 */
	private static final boolean notInZone(ChessEngine engine, PieceState state, int from, int to) {
		return !engine.data.allPromotionCells[state.owner].get(from) && !engine.data.allPromotionCells[state.owner].get(to);
	}

	private static final boolean noMovesAtDestination(ChessEngine engine, PieceState state, int to) {
		return state.pieceType.generator().movesFrom(engine, state.pieceType, state.owner, to, false).isEmpty();
	}

	private static final boolean pawnOrLance(PieceState state) {
		return state.pieceType.isPawn() || state.pieceType == AllShogiPieces.LANCE;
	}

	@Override
	public PieceSet promotionsForPiece(ChessEngine engine, int who, Piece piece) {
		// Union of the targets of all the piece's promotion entries for that player; it stays
		// empty when the table has no entry.
		final PieceSet results = engine.data.pieceResolver.emptySet();
		List<Promotion> pieceList = engine.data.promotions.get(who).get(piece);
		if (pieceList == null)
			return results;
		for (Promotion p : pieceList) {
			results.addAll(p.targets);
		}
		return results;
	}

	@Override
	public boolean addPawnMultimovePromotes(ChessEngine engine, PieceState state, int from, int[] via, int to) {
		// Not allowed
		return false;
	}

	@Override
	public boolean addMultiMovePromotes(ChessEngine engine, PieceState state, int from, int[] path) {
		if (!engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);
		if (promos == null)
			return false;

		// Holds the targets of the last matching entry, because later entries overwrite earlier
		// ones.
		PieceSet targets = null;
		if (!allowIguiPromotion) {
			boolean isCapture = false;
			// On the current board, a capture is any path cell holding a piece other than the
			// mover itself.
			for (int to : path) {
				isCapture = isCapture || (engine.pieceForCell(to) != null && engine.pieceForCell(to) != state);
			}

			for (Promotion pr: promos) {
				boolean canPromote = pr.locations.get(path[path.length-1]) && !pr.locations.get(from);
				canPromote = canPromote || (isCapture && pr.locations.get(from));
				if (canPromote)
					targets = pr.targets;
			}
		}

		else {
			int last = from;
			for (int to : path) {

				for (Promotion pr: promos) {
					// Each step is judged from the previous cell. For example, a path {a, b} whose
					// start lies outside the zone qualifies as soon as a is inside it.
					boolean canPromote = pr.locations.get(to) && !pr.locations.get(last);
					canPromote = canPromote || (engine.pieceForCell(to) != null && engine.pieceForCell(to) != state && pr.locations.get(last));
					if (canPromote)
						targets = pr.targets;
				}

				last = to;
			}
		}

		if (targets == null || targets.isEmpty())
			return false;

		for (Piece p : targets) {
			final MultiStep action = new MultiStep(from, path, p);
			if (engine.isLegalAction(action)) {
				engine.setStable(false);
				engine.addAction(action);
			}
		}

		return false;
	}
}
