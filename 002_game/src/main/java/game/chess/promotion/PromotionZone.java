/*
 * Zone-based promotion: a piece promotes when its move ends in the cells of one of its promotion
 * entries, or, with promoteWhenLeavingZone set, starts in them. Each public add method first
 * filters by the owner's combined promotion cells and by the promotable set. It then runs its
 * helper twice: first for compulsory entries only, and, if none matched, again for optional ones.
 * Returning true marks the promotion as compulsory. Subclasses override isAvailableForPromotion to
 * restrict which targets are offered.
 */
package game.chess.promotion;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.Promotion;
import game.chess.actions.CapturePromote;
import game.chess.actions.MultiStep;
import game.chess.actions.PawnMultiMove;
import game.chess.actions.TranslatePromote;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;

import java.util.List;

public class PromotionZone extends BasePromotionRule {

	public PromotionZone(Object definition, Topology topology) {
		super(definition, topology);
	}

	@Override
	public final boolean addTranslatePromotes(ChessEngine engine, PieceState state, int from, int to) {
		// Because && binds tighter than ||, this rejects moves with neither end in a promotion
		// cell, as well as pieces that cannot promote.
		if (!engine.data.allPromotionCells[state.owner].get(to) && !engine.data.allPromotionCells[state.owner].get(from)
				|| !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);

		// Compulsory entries are tried first; if any matched, the method returns true at once and
		// no optional targets are added.
		boolean must = doTranslatePromotes(engine, promos, from, to, true, state.owner);
		if (must)
			return true;
		doTranslatePromotes(engine, promos, from, to, false, state.owner);

		return false;
	}

	private final boolean doTranslatePromotes(ChessEngine engine, List<Promotion> promos, int from, int to, boolean mustOnly, int who) {
		boolean must = false;
		if (promos == null)
			return must;
		for (Promotion pr: promos) {
			if (mustOnly != pr.isCompulsory)
				continue;
			// An entry applies when the move ends in its cells, or when it starts in them and
			// promoteWhenLeavingZone is set.
			if (!pr.locations.get(to) && !(pr.locations.get(from) && engine.data.promoteWhenLeavingZone))
				continue;

			// Set as soon as an entry matches, even if every target is later filtered out or
			// illegal.
			must |= pr.isCompulsory;
			for (Piece p : pr.targets) {
				if (isAvailableForPromotion(engine, p, who)) {
					final TranslatePromote action = new TranslatePromote(from, to, p);
					if (engine.isLegalAction(action)) {
						engine.addAction(action);
					}
				}
			}
		}
		return must;
	}

	protected boolean isAvailableForPromotion(ChessEngine engine, Piece targetPiece, int owner) {
		// Without promoteToOffboardOnly every target is offered; otherwise only pieces the owner
		// has at least one of off the board, counted by ordinal.
		if (!engine.data.promoteToOffboardOnly)
			return true;
		return engine.getOff()[owner][targetPiece.ordinal()] > 0;
	}

	@Override
	public final boolean addCapturePromotes(ChessEngine engine, PieceState state, int from, int to, int cap) {
		if (!engine.data.allPromotionCells[state.owner].get(to) && !engine.data.allPromotionCells[state.owner].get(from)
				|| !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);

		boolean must = doCapturePromotes(engine, promos, from, to, cap, true, state.owner);
		if (must)
			return true;
		doCapturePromotes(engine, promos, from, to, cap, false, state.owner);

		return false;
	}

	private final boolean doCapturePromotes(ChessEngine engine, List<Promotion> promos, int from, int to, int cap, boolean mustOnly, int who) {
		boolean must = false;
		if (promos == null)
			return must;
		for (Promotion pr: promos) {
			if (mustOnly != pr.isCompulsory)
				continue;
			if (!pr.locations.get(to) && !(pr.locations.get(from) && engine.data.promoteWhenLeavingZone))
				continue;

			must |= pr.isCompulsory;
			for (Piece p : pr.targets) {
				if (isAvailableForPromotion(engine, p, who)) {
					final CapturePromote action = new CapturePromote(from, to, cap, p);
					if (engine.isLegalAction(action)) {
						// Each added capture-promotion clears the engine's stable flag, as the
						// other capture paths in these rules also do.
						engine.setStable(false);
						engine.addAction(action);
					}
				}
			}
		}
		return must;
	}

	@Override
	public PieceSet promotionsForPiece(ChessEngine engine, int who, Piece piece) {
		final PieceSet results = engine.data.pieceResolver.emptySet();
		List<Promotion> pieceList = engine.data.promotions.get(who).get(piece);
		if (pieceList == null)
			return results;
		for (Promotion p : pieceList) {
			results.addAll(p.targets);
		}
		return results;
	}

	private final boolean doPawnPromotes(ChessEngine engine, List<Promotion> promos, int from, int[] via, int to, boolean mustOnly, int who) {
		boolean must = false;
		if (promos == null)
			return must;
		for (Promotion pr: promos) {
			if (mustOnly != pr.isCompulsory)
				continue;
			if (!pr.locations.get(to) && !(pr.locations.get(from) && engine.data.promoteWhenLeavingZone))
				continue;

			must |= pr.isCompulsory;
			for (Piece p : pr.targets) {
				if (isAvailableForPromotion(engine, p, who)) {
					final PawnMultiMove action = new PawnMultiMove(from, via, to, p);
					if (engine.isLegalAction(action)) {
						engine.addAction(action);
					}
				}
			}
		}
		return must;
	}

	@Override
	public boolean addPawnMultimovePromotes(ChessEngine engine, PieceState state, int from, int[] via, int to) {
		// Unlike translate and capture moves, this early filter checks only the destination cell,
		// so a move that leaves the zone is rejected before the helper's leaving-zone test.
		if (!engine.data.allPromotionCells[state.owner].get(to) || !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);

		boolean must = doPawnPromotes(engine, promos, from, via, to, true, state.owner);
		if (must)
			return true;
		doPawnPromotes(engine, promos, from, via, to, false, state.owner);

		return false;
	}

	@Override
	public boolean addMultiMovePromotes(ChessEngine engine, PieceState state, int from, int[] path) {
		int to = path[path.length-1];
		if (!engine.data.allPromotionCells[state.owner].get(to) || !engine.data.promotablePieces.contains(state.pieceType))
			return false;

		List<Promotion> promos = engine.data.promotions.get(state.owner).get(state.pieceType);

		boolean must = doMultiPromotes(engine, promos, from, path, true, state.owner);
		if (must)
			return true;
		doMultiPromotes(engine, promos, from, path, false, state.owner);

		return false;
	}

	private final boolean doMultiPromotes(ChessEngine engine, List<Promotion> promos, int from, int[] path, boolean mustOnly, int who) {
		int to = path[path.length-1];
		boolean must = false;
		if (promos == null)
			return must;
		for (Promotion pr: promos) {
			if (mustOnly != pr.isCompulsory)
				continue;
			// Only the final path cell is tested here, so promoteWhenLeavingZone has no effect on
			// multi-step moves.
			if (!pr.locations.get(to))
				continue;

			must |= pr.isCompulsory;
			for (Piece p : pr.targets) {
				if (isAvailableForPromotion(engine, p, who)) {
					final MultiStep action = new MultiStep(from, path, p);
					if (engine.isLegalAction(action)) {
						engine.addAction(action);
					}
				}
			}
		}
		return must;
	}
}
