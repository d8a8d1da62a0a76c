/*
 * Promotes by capture rather than by zone: whether the mover promotes depends on what it captured.
 * A fixed forced table is keyed by victim type, and a normal table is keyed by mover type, built
 * from the definition's "promotions" pairs. A royal mover, or a capture whose victim is not in the
 * forced table, uses the normal table. Capture and multi-step adds return true when promotion is
 * compulsory, either because the victim forces it or because alwaysPromote is set. Plain
 * translations never promote.
 */
package game.chess.promotion;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.actions.CapturePromote;
import game.chess.actions.ChessAction;
import game.chess.actions.MultiStep;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

import java.util.EnumMap;
import java.util.EnumSet;

public final class LargeShogiCapturePromotions extends BasePromotionRule {

	private final EnumMap<AllShogiPieces, Piece> forcedPromotions;
	private final EnumMap<AllShogiPieces, Piece> normalPromotions;
	/**
	 * Holds the royal types plus every mover whose normal promotion is royal, so these pieces
	 * never take a forced promotion from a victim.
	 */
	private final EnumSet<AllShogiPieces> royals;
	private final boolean alwaysPromote;

	public LargeShogiCapturePromotions(Object definition, Topology topology) {
		super(definition, topology);
		alwaysPromote = JSONUtilities.findBoolean(definition, "alwaysPromote", false);

		forcedPromotions = new EnumMap<>(AllShogiPieces.class);

		forcedPromotions.put(AllShogiPieces.DEVA, AllShogiPieces.TEACHING_KING_PR);
		// Mapping each forced result to itself means that capturing an already promoted piece
		// forces the same promotion again.
		forcedPromotions.put(AllShogiPieces.TEACHING_KING_PR, AllShogiPieces.TEACHING_KING_PR);
		forcedPromotions.put(AllShogiPieces.DARK_SPIRIT, AllShogiPieces.BUDDHIST_SPIRIT_PR);
		forcedPromotions.put(AllShogiPieces.BUDDHIST_SPIRIT_PR, AllShogiPieces.BUDDHIST_SPIRIT_PR);

		royals = EnumSet.noneOf(AllShogiPieces.class);

		for (AllShogiPieces p : AllShogiPieces.values()) {
			if (p.isRoyal())
				royals.add(p);
		}

		normalPromotions = new EnumMap<>(AllShogiPieces.class);
		String[][] promotions = JSONUtilities.find2DStringArray(definition, "promotions");

		// Each row is read as [mover, promoted] by piece name. When a mover is listed twice, the
		// last row wins.
		for (String[] kv : promotions) {
			AllShogiPieces key = AllShogiPieces.resolvePiece(kv[0]);
			AllShogiPieces value = AllShogiPieces.resolvePiece(kv[1]);

			normalPromotions.put(key, value);
			if (value.isRoyal())
				royals.add(key);
		}
	}

	@Override
	public final boolean addTranslatePromotes(ChessEngine engine, PieceState state, int from, int to) {
		return false;
	}

	@Override
	public final boolean addCapturePromotes(ChessEngine engine, PieceState state, int from, int to, int cap) {
		final PieceState victim = engine.pieceForCell(to);
		boolean isForced = isForcedPromotionAfterCapture(victim.pieceType);

		Piece promotion = forcedPromotions.get(victim.pieceType);
		if (promotion == null || royals.contains(state.pieceType)) {
			promotion = normalPromotions.get(state.pieceType);
		}

		if (promotion == null)
			return false;

		final ChessAction action = new CapturePromote(from, to, cap, promotion);
		if (engine.isLegalAction(action)) {
			engine.setStable(false);
			engine.addAction(action);
		}

		// Returns true only in the compulsory case, and does so even when the action failed the
		// legality check.
		if (!(isForced || alwaysPromote))
			return false;

		return true;
	}

	@Override
	public final boolean isForcedPromotionAfterCapture(Piece victim) {
		// A capture is forced when alwaysPromote is set, when the victim is a key of the forced
		// table, or when the victim's name ends in "_PR".
		if (!alwaysPromote && !forcedPromotions.containsKey(victim) && !victim.name().endsWith("_PR"))
			return false;

		return true;
	}

	@Override
	public final PieceSet promotionsForPiece(ChessEngine engine, int who, Piece piece) {
		final PieceSet results = engine.data.pieceResolver.emptySet();

		final Piece forced = forcedPromotions.get(piece);
		if (forced != null)
			results.add(forced);
		final Piece normal = normalPromotions.get(piece);
		if (normal != null)
			results.add(normal);
		return results;
	}

	@Override
	public final boolean addPawnMultimovePromotes(ChessEngine engine, PieceState state, int from, int[] via, int to) {
		// Not allowed
		return false;
	}

	@Override
	public final boolean addMultiMovePromotes(ChessEngine engine, PieceState state, int from, int[] path) {
		Piece target = null;
		boolean isForced = false;
		// Each enemy victim on the path is examined, and the last one that yields a promotion
		// decides both the target and whether it is forced. Empty cells and the mover's own pieces
		// are skipped.
		for (int to : path) {
			final PieceState victim = engine.pieceForCell(to);
			if (victim == null || victim.owner == state.owner)
				continue;

			Piece promotion = forcedPromotions.get(victim.pieceType);
			if (promotion == null || royals.contains(state.pieceType)) {
				promotion = normalPromotions.get(state.pieceType);
			}
			if (promotion != null) {
				isForced = isForcedPromotionAfterCapture(victim.pieceType);
				target = promotion;
			}
		}

		if (target == null)
			return false;

		final MultiStep action = new MultiStep(from, path, target);
		if (engine.isLegalAction(action)) {
			engine.setStable(false);
			engine.addAction(action);
		}

		if (!(isForced || alwaysPromote))
			return false;

		return true;
	}
}
