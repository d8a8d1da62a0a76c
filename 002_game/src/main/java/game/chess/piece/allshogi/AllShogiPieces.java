/*
 * Holds a fixed table of large-shogi pieces, where each constant bundles a move generator, an
 * evaluator, a notation string, royal and jumper flags, image options and a help text. The Piece
 * accessors return these stored values unchanged. The exceptions are skin, which is built on first
 * request, and isPawn, which is worked out from the evaluator's type. modifyRules hands the rule
 * data to the piece's generator. resolvePiece turns text into a constant, trying enum names before
 * notations.
 */
package game.chess.piece.allshogi;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.ShogiPawnEvaluation;
import game.chess.eval.ShogiPieceEvaluation;
import game.chess.eval.ShogiRoyalEvaluation;
import game.chess.generator.Emperor;
import game.chess.generator.FireDemon;
import game.chess.generator.Generator;
import game.chess.generator.Jumper;
import game.chess.generator.Lion;
import game.chess.generator.NoOp;
import game.chess.generator.RadialLion;
import game.chess.generator.SkipSlider;
import game.chess.generator.Slider;
import game.chess.generator.SliderGeneral;
import game.chess.generator.ViceGeneral;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Shogi;
import game.chess.skins.SkinFileOption;

/** Static piece definitions for the AllShogi game
 */
public enum AllShogiPieces implements Piece {

	// Pieces of the large shogi variants that the rules code names (promotion tables, Lion
	// exchanges, Fire Demon burns, jumping generals); the rest are defined by the game files.
	LANCE(new Slider(ChessConstants.UP), new ShogiPieceEvaluation(), "L", false, false, new Shogi("img/lance.png", "img/lance_d.png"), "Slides straight forward."),
	/**
	 * Each inner pair is one offset handed to Jumper, so this piece gets exactly two step targets,
	 * matching its help text.
	 */
	GO_BETWEEN(new Jumper(new int[][] { { 0, 1 }, { 0, -1 } }), new ShogiPieceEvaluation(), "GB", false, false, new Shogi("img/gobetween.png", "img/gobetween_d.png"), "Steps one square forward or backward."),
	LION(new Lion(new NoOp()), new ShogiPieceEvaluation(), "Ln", false, true, new Shogi("img/lion.png", "img/lion_d.png"), "Moves twice as a King in one turn, or leaps to any square two away."),
	/**
	 * The promoted constant is built exactly like LION; only the notation and the main image
	 * differ, and it shares the same dark image, so notation lookups can tell the two apart.
	 */
	LION_PR(new Lion(new NoOp()), new ShogiPieceEvaluation(), "+Ln", false, true, new Shogi("img/lion_pr.png", "img/lion_d.png"), "Promoted to a Lion."),
	/**
	 * Only EMPEROR and EMPEROR_PR pass true for the royal flag, and only they use
	 * ShogiRoyalEvaluation.
	 */
	EMPEROR(new Emperor(), new ShogiRoyalEvaluation(), "Em", true, true, new Shogi("img/emperor.png", "img/emperor_d.png"), "Royal: leaps to any unprotected square."),
	EMPEROR_PR(new Emperor(), new ShogiRoyalEvaluation(), "+Em", true, true, new Shogi("img/emperor_pr.png", "img/emperor_d.png"), "Promoted to an Emperor."),
	DEVA(new Jumper(new int[][] { { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 }, { 1, 0 }, { 1, -1 } }), new ShogiPieceEvaluation(), "Dv", false, false, new Shogi("img/deva.png", "img/deva_d.png"), "Steps one square in any direction but straight or diagonally back to the left."),
	DARK_SPIRIT(new Jumper(new int[][] { { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 }, { 1, 0 }, { -1, -1 } }), new ShogiPieceEvaluation(), "DS", false, false, new Shogi("img/darkspirit.png", "img/darkspirit_d.png"), "Steps one square in any direction but straight or diagonally back to the right."),
	TEACHING_KING_PR(new RadialLion(ChessConstants.ALL_DIRECTIONS, new SkipSlider(ChessConstants.ALL_DIRECTIONS, 3), 3), new ShogiPieceEvaluation(), "+TK", false, true, new Shogi("img/teachingking.png", "img/teachingking_d.png"), "Slides as a Queen, or steps up to three times as a King."),
	BUDDHIST_SPIRIT_PR(new Lion(new SkipSlider(ChessConstants.ALL_DIRECTIONS, 2)), new ShogiPieceEvaluation(), "+BS", false, true, new Shogi("img/buddhistspirit.png", "img/buddhistspirit_d.png"), "Moves as a Lion or slides as a Queen."),
	/**
	 * The PBEM and WP Fire Demons are built identically and share the notation "FiD". A notation
	 * lookup returns the first match in declaration order, so "FiD" resolves to PBEM_FIRE_DEMON,
	 * and the WP constants can be reached only by their enum names.
	 */
	PBEM_FIRE_DEMON(new FireDemon(ChessConstants.S_SIDES), new ShogiPieceEvaluation(), "FiD", false, true, new Shogi("img/firedemon.png", "img/firedemon_d.png"), "Slides diagonally or sideways, or steps up to three times; burns the enemy pieces around it."),
	PBEM_FIRE_DEMON_PR(new FireDemon(ChessConstants.S_SIDES), new ShogiPieceEvaluation(), "+FiD", false, true, new Shogi("img/firedemon_pr.png", "img/firedemon_d.png"), "Promoted to a Fire Demon."),
	WP_FIRE_DEMON(new FireDemon(ChessConstants.S_SIDES), new ShogiPieceEvaluation(), "FiD", false, true, new Shogi("img/firedemon.png", "img/firedemon_d.png"), "Slides diagonally or sideways, or steps up to three times; burns the enemy pieces around it."),
	WP_FIRE_DEMON_PR(new FireDemon(ChessConstants.S_SIDES), new ShogiPieceEvaluation(), "+FiD", false, true, new Shogi("img/firedemon_pr.png", "img/firedemon_d.png"), "Promoted to a Fire Demon."),
	/**
	 * The PBEM generals differ from their WP counterparts only in the true/false argument given to
	 * SliderGeneral or ViceGeneral (true here, false for WP) and in the help text. Their shared
	 * notations resolve to the PBEM constant, for example "GG" to PBEM_GREAT_GENERAL.
	 */
	PBEM_GREAT_GENERAL(new SliderGeneral(ChessConstants.ALL_DIRECTIONS, true), new ShogiPieceEvaluation(), "GG", false, false, new Shogi("img/greatgeneral.png", "img/greatgeneral_d.png"), "Slides as a Queen, jumping over any pieces of lower rank."),
	PBEM_GREAT_GENERAL_PR(new SliderGeneral(ChessConstants.ALL_DIRECTIONS, true), new ShogiPieceEvaluation(), "+GG", false, false, new Shogi("img/greatgeneral_pr.png", "img/greatgeneral_d.png"), "Promoted to a Great General."),
	PBEM_VICE_GENERAL(new ViceGeneral(ChessConstants.DIAGONALS, true), new ShogiPieceEvaluation(), "VG", false, false, new Shogi("img/vicegeneral.png", "img/vicegeneral_d.png"), "Slides as a Bishop, jumping over pieces of lower rank, or steps up to three times."),
	PBEM_VICE_GENERAL_PR(new ViceGeneral(ChessConstants.DIAGONALS, true), new ShogiPieceEvaluation(), "+VG", false, false, new Shogi("img/vicegeneral_pr.png", "img/vicegeneral_d.png"), "Promoted to a Vice General."),
	PBEM_ROOK_GENERAL(new SliderGeneral(ChessConstants.ORTHOGONALS, true), new ShogiPieceEvaluation(), "RG", false, false, new Shogi("img/rookgeneral.png", "img/rookgeneral_d.png"), "Slides as a Rook, jumping over pieces of lower rank."),
	PBEM_ROOK_GENERAL_PR(new SliderGeneral(ChessConstants.ORTHOGONALS, true), new ShogiPieceEvaluation(), "+RG", false, false, new Shogi("img/rookgeneral_pr.png", "img/rookgeneral_d.png"), "Promoted to a Rook General."),
	PBEM_BISHOP_GENERAL(new SliderGeneral(ChessConstants.DIAGONALS, true), new ShogiPieceEvaluation(), "BG", false, false, new Shogi("img/bishopgeneral.png", "img/bishopgeneral_d.png"), "Slides as a Bishop, jumping over pieces of lower rank."),
	PBEM_BISHOP_GENERAL_PR(new SliderGeneral(ChessConstants.DIAGONALS, true), new ShogiPieceEvaluation(), "+BG", false, false, new Shogi("img/bishopgeneral_pr.png", "img/bishopgeneral_d.png"), "Promoted to a Bishop General."),
	WP_GREAT_GENERAL(new SliderGeneral(ChessConstants.ALL_DIRECTIONS, false), new ShogiPieceEvaluation(), "GG", false, false, new Shogi("img/greatgeneral.png", "img/greatgeneral_d.png"), "Slides as a Queen, jumping over any pieces of lower rank, but never capturing a royal by a jump."),
	WP_GREAT_GENERAL_PR(new SliderGeneral(ChessConstants.ALL_DIRECTIONS, false), new ShogiPieceEvaluation(), "+GG", false, false, new Shogi("img/greatgeneral_pr.png", "img/greatgeneral_d.png"), "Promoted to a Great General."),
	WP_VICE_GENERAL(new ViceGeneral(ChessConstants.DIAGONALS, false), new ShogiPieceEvaluation(), "VG", false, false, new Shogi("img/vicegeneral.png", "img/vicegeneral_d.png"), "Slides as a Bishop, jumping over pieces of lower rank, or steps up to three times."),
	WP_VICE_GENERAL_PR(new ViceGeneral(ChessConstants.DIAGONALS, false), new ShogiPieceEvaluation(), "+VG", false, false, new Shogi("img/vicegeneral_pr.png", "img/vicegeneral_d.png"), "Promoted to a Vice General."),
	WP_ROOK_GENERAL(new SliderGeneral(ChessConstants.ORTHOGONALS, false), new ShogiPieceEvaluation(), "RG", false, false, new Shogi("img/rookgeneral.png", "img/rookgeneral_d.png"), "Slides as a Rook, jumping over pieces of lower rank."),
	WP_ROOK_GENERAL_PR(new SliderGeneral(ChessConstants.ORTHOGONALS, false), new ShogiPieceEvaluation(), "+RG", false, false, new Shogi("img/rookgeneral_pr.png", "img/rookgeneral_d.png"), "Promoted to a Rook General."),
	WP_BISHOP_GENERAL(new SliderGeneral(ChessConstants.DIAGONALS, false), new ShogiPieceEvaluation(), "BG", false, false, new Shogi("img/bishopgeneral.png", "img/bishopgeneral_d.png"), "Slides as a Bishop, jumping over pieces of lower rank."),
	WP_BISHOP_GENERAL_PR(new SliderGeneral(ChessConstants.DIAGONALS, false), new ShogiPieceEvaluation(), "+BG", false, false, new Shogi("img/bishopgeneral_pr.png", "img/bishopgeneral_d.png"), "Promoted to a Bishop General."),
	/**
	 * The lone semicolon closes the constant list so that fields and methods can follow.
	 */
	;

	private final SkinFileOption skinOptions;

	private final Generator generator;

	private final boolean isRoyal;

	private final boolean isJumper;

	private final String notation;

	/**
	 * Besides scoring, the evaluator's class decides what isPawn reports.
	 */
	private final PieceEvaluator pieceEvaluationGenerator;

	/**
	 * This field is not final because it stays null until the first skin() call builds it.
	 */
	private ChessPieceSkin skin;
	private final String footnotes;

	/**
	 * The argument order here must match every constant above; cellWeightGenerator is stored as
	 * the piece evaluator.
	 */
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
		// The first check skips the lock once a skin exists. The second check, made while holding
		// the constant's own monitor, stops two threads that both saw null from each building a
		// skin.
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
		// Pawn status is not stored but follows from the evaluator, so a piece counts as a pawn
		// only if it is given a ShogiPawnEvaluation or a subclass of it.
		return pieceEvaluationGenerator instanceof ShogiPawnEvaluation;
	}
	@Override
	public String footnotes() {
		return footnotes;
	}

	/**
	 * Enum names are tried first, then notations, both ignoring case, and the first hit in
	 * declaration order wins. For example, "lion" matches LION by name, while "+ln" matches no
	 * name and falls through to LION_PR by notation. Unmatched text returns null, and so does a
	 * null argument, since equalsIgnoreCase(null) is false.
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
		// This method is final, so every constant passes rule changes straight to its generator
		// and none can override the hand-off.
		generator.modifyRules(data);
	}
	@Override
	public String displayKey(ChessEngine game, PieceState state, int idx) {
		// The game argument is unused; the key depends only on the owner and the index. The call
		// goes through skin(), so the first display request is what builds the skin.
		return skin().key(state.owner, idx);
	}

	@Override
	public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd)  {
		// The base value comes back unchanged whatever the data or the end-game flag, so these
		// pieces get no per-piece adjustment.
		return baseValue;
	}
}
