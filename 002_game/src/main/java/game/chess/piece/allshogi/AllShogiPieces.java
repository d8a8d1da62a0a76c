package game.chess.piece.allshogi;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.ShogiPawnEvaluation;
import game.chess.generator.Generator;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.SkinFileOption;

/** Static piece definitions for the AllShogi game
 */
public enum AllShogiPieces implements Piece {

	/**
	 * The constant list is empty, so values() is empty, resolvePiece always returns null and no
	 * instance is ever constructed.
	 */
	;

	private final SkinFileOption skinOptions;

	private final Generator generator;

	private final boolean isRoyal;

	private final boolean isJumper;

	private final String notation;

	private final PieceEvaluator pieceEvaluationGenerator;

	private ChessPieceSkin skin;
	private final String footnotes;

	AllShogiPieces(Generator generator, PieceEvaluator cellWeightGenerator, String notation, boolean isRoyal, boolean isJumper, SkinFileOption skinOptions, String footnotes) {
		this.skinOptions = skinOptions;
		this.generator = generator;
		this.isRoyal = isRoyal;
		this.isJumper = isJumper;
		this.notation = notation;
		this.pieceEvaluationGenerator = cellWeightGenerator;
		this.footnotes = footnotes;
	}
	@Override
	public ChessPieceSkin skin() {
		// Double-checked lazy creation: the unsynchronized read skips the lock once the skin
		// exists, and the second check under the lock keeps two threads from each building one.
		if (skin != null)return skin;
		synchronized (this) {
			if (skin != null)return skin;
			skin = new ChessPieceSkin(this, skinOptions);
		}
		return skin;
	}

	@Override
	public Generator generator() {
		return generator;
	}
	@Override
	public boolean isRoyal() {
		return isRoyal;
	}
	@Override
	public boolean isJumper() {
		return isJumper;
	}
	@Override
	public String notation() {
		return notation;
	}
	@Override
	public PieceEvaluator pieceEvaluationGenerator() {
		return pieceEvaluationGenerator;
	}
	@Override
	public boolean isPawn() {
		// Pawn status comes from the evaluator type, not from a separate flag.
		return pieceEvaluationGenerator instanceof ShogiPawnEvaluation;
	}
	@Override
	public String footnotes() {
		return footnotes;
	}

	/**
	 * Enum names are matched before notations, both ignoring case, so a name wins over another
	 * constant's notation; no match yields null.
	 */
	public static AllShogiPieces resolvePiece(String what) {
		for (AllShogiPieces type : values()) {
			if (type.name().equalsIgnoreCase(what))return type;
		}
		for (AllShogiPieces type : values()) {
			if (type.notation().equalsIgnoreCase(what))return type;
		}
		return null;
	}

	@Override
	public final void modifyRules(ChessImmutables data) {
		generator.modifyRules(data);
	}
	@Override
	public String displayKey(ChessEngine game, PieceState state, int idx) {
		return skin().key(state.owner, idx);
	}

	@Override
	public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd)  {
		// The base value is returned unchanged in both phases, whatever isEnd is.
		return baseValue;
	}
}
