/*
 * Extends the standard six pieces with variant constants: Alice, quantum, Crazyhouse promoted,
 * royal-guard, Viking and Andalusia forms. Each constant has the same bundle of fields as
 * ChessPieces. Most variants reuse a standard notation letter and image, so they look alike on
 * screen and differ in their Generator, which modifyRules also calls. Notation is not unique, so
 * resolvePiece finds a variant reliably only by its enum name. As in ChessPieces, skin() builds
 * the skin lazily and displayKey reads it.
 */
package game.chess.piece.oneoff;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.DefaultEvaluation;
import game.chess.eval.PawnEvaluation;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.RoyalEvaluation;
import game.chess.generator.AliceJumper;
import game.chess.generator.AliceKing;
import game.chess.generator.AlicePawn;
import game.chess.generator.AliceSlider;
import game.chess.generator.AndalusiaSoldier;
import game.chess.generator.Compound;
import game.chess.generator.Generator;
import game.chess.generator.Jumper;
import game.chess.generator.King;
import game.chess.generator.Pawn;
import game.chess.generator.QuantumDecorator;
import game.chess.generator.RoyalGuard;
import game.chess.generator.RoyalGuardPawn;
import game.chess.generator.Slider;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Default;
import game.chess.skins.SkinFileOption;

/**
 * The first six constants match ChessPieces in arguments and order, so the standard pieces keep
 * the same relative order in EnumMap iteration and in values().
 */
public enum ExtendedChessPieces implements Piece {
	KING(new King(), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"), "https://www.chessvariants.com/piececlopedia.dir/king.html"),
	QUEEN(new Slider(ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"), "https://www.chessvariants.com/piececlopedia.dir/queen.html"),
	BISHOP(new Slider(ChessConstants.DIAGONALS), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
	KNIGHT(new Jumper(ChessConstants.KNIGHT_MOVES), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "https://www.chessvariants.com/piececlopedia.dir/knight.html"),
	ROOK(new Slider(ChessConstants.ORTHOGONALS), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "https://www.chessvariants.com/piececlopedia.dir/rook.html"),
	PAWN(new Pawn(ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "https://www.chessvariants.com/piececlopedia.dir/pawn.html"),
	/**
	 * The Alice forms swap in Alice generators but keep the standard notation, flags, evaluator
	 * and image, so they differ from the plain pieces only in movement.
	 */
	ALICE_KING(new AliceKing(), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"), "https://www.chessvariants.com/piececlopedia.dir/king.html"),
	ALICE_QUEEN(new AliceSlider(ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"), "https://www.chessvariants.com/piececlopedia.dir/queen.html"),
	ALICE_BISHOP(new AliceSlider(ChessConstants.DIAGONALS), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
	ALICE_KNIGHT(new AliceJumper(ChessConstants.KNIGHT_MOVES), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "https://www.chessvariants.com/piececlopedia.dir/knight.html"),
	ALICE_ROOK(new AliceSlider(ChessConstants.ORTHOGONALS), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "https://www.chessvariants.com/piececlopedia.dir/rook.html"),
	/**
	 * The constant body overrides isPawn to return true outright, rather than relying on the
	 * evaluator check in the enum's own isPawn.
	 */
	ALICE_PAWN(new AlicePawn(ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "https://www.chessvariants.com/piececlopedia.dir/pawn.html") {
		@Override
		public boolean isPawn() {
			return true;
		};
	},
	/**
	 * Each quantum piece wraps its standard generator in QuantumDecorator; the extra movement
	 * described in the footnote comes from the decorator, not from this enum.
	 */
	QUANTUM_KING(new QuantumDecorator(new King()), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"), "Like a Western King; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/king.html"),
	QUANTUM_QUEEN(new QuantumDecorator(new Slider(ChessConstants.ALL_DIRECTIONS)), new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"), "Like a Western Queen; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/queen.html"),
	QUANTUM_BISHOP(new QuantumDecorator(new Slider(ChessConstants.DIAGONALS)), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "Like a Western Bishop; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
	QUANTUM_KNIGHT(new QuantumDecorator(new Jumper(ChessConstants.KNIGHT_MOVES)), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "Like a Western Knight; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/knight.html"),
	QUANTUM_ROOK(new QuantumDecorator(new Slider(ChessConstants.ORTHOGONALS)), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "Like a Western Rook; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/rook.html"),
	QUANTUM_PAWN(new QuantumDecorator(new Pawn(ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS)), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "Like a Western Pawn; additionally when unobserved may step to any unobserved space https://www.chessvariants.com/piececlopedia.dir/pawn.html"),
	/**
	 * Separate constants with the same movement as Q, B, N and R. A promoted piece stays a
	 * different enum value from a native one even though both show the same notation and image.
	 */
	CRAZYHOUSE_PQ(new Slider(ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"), "Denotes a piece promoted to a queen, for tracking demotions in Crazyhouse https://www.chessvariants.com/piececlopedia.dir/queen.html"),
	CRAZYHOUSE_PB(new Slider(ChessConstants.DIAGONALS), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "Denotes a piece promoted to a bishop, for tracking demotions in Crazyhouse https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
	CRAZYHOUSE_PN(new Jumper(ChessConstants.KNIGHT_MOVES), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "Denotes a piece promoted to a knight, for tracking demotions in Crazyhouse https://www.chessvariants.com/piececlopedia.dir/knight.html"),
	CRAZYHOUSE_PR(new Slider(ChessConstants.ORTHOGONALS), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "Denotes a piece promoted to a rook, for tracking demotions in Crazyhouse https://www.chessvariants.com/piececlopedia.dir/rook.html"),
	/**
	 * Each royal-guard piece combines a RoyalGuard over one direction set with its usual move in a
	 * Compound. The bishop pairs with orthogonals, the rook with diagonals, and the knight with
	 * all directions.
	 */
	RG_BISHOP(new Compound(new RoyalGuard(ChessConstants.ORTHOGONALS), new Slider(ChessConstants.DIAGONALS)), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
	RG_KNIGHT(new Compound(new RoyalGuard(ChessConstants.ALL_DIRECTIONS), new Jumper(ChessConstants.KNIGHT_MOVES)), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "https://www.chessvariants.com/piececlopedia.dir/knight.html"),
	RG_ROOK(new Compound(new RoyalGuard(ChessConstants.DIAGONALS), new Slider(ChessConstants.ORTHOGONALS)), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "https://www.chessvariants.com/piececlopedia.dir/rook.html"),
	/**
	 * Like ALICE_PAWN, this constant overrides isPawn to return true directly.
	 */
	RG_PAWN(new RoyalGuardPawn(ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "https://www.chessvariants.com/piececlopedia.dir/pawn.html") {
		@Override
		public boolean isPawn() {
			return true;
		};
	},
	/**
	 * Uses Viking move and capture tables in place of the standard pawn tables; the footnote
	 * describes both sides moving the same way.
	 */
	VIKING_PAWN(new Pawn(ChessConstants.VIKING_PAWN_MOVES, ChessConstants.VIKING_PAWN_CAPS), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "Pawn for viking chess; both sides move in the same direction, https://www.chessvariants.com/large.dir/contest84/vikingchess.html"),
	/**
	 * Moves as a queen and shows "Q" but uses its own image, and its footnote is empty.
	 */
	ANDALUSIA_CHARIOT(new Slider(ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Default("img/wbuddhistspirit.png"), ""),
	/**
	 * The same NO_RETREAT table is passed as both the move set and the capture set.
	 */
	ANDALUSIA_SOLDIER(new AndalusiaSoldier(ChessConstants.NO_RETREAT, ChessConstants.NO_RETREAT), new PawnEvaluation(), "P", false, false, new Default("img/wchinesepawn.png"), ""),
	/**
	 * Uses the plain King generator. The rule about kings facing each other appears only in the
	 * footnote text, and this enum does not enforce it.
	 */
	ANDALUSIA_KING(new King(), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"), "Andalusia Kings cannot face each other across any open line."),
	;

	final private SkinFileOption skinOptions;

	final private Generator generator;
	final private boolean isRoyal, isJumper;

	final private String notation;
	final private PieceEvaluator pieceEvaluationGenerator;
	/**
	 * The only mutable field; it stays null until the first skin() call.
	 */
	private ChessPieceSkin skin;

	final private String footnotes;

	/**
	 * Arguments arrive in the same order as in ChessPieces, with the evaluator stored as
	 * pieceEvaluationGenerator, which isPawn then tests.
	 */
	private ExtendedChessPieces(Generator generator, PieceEvaluator cellWeightGenerator, String notation, boolean isRoyal, boolean isJumper, SkinFileOption skinOptions, String footnotes) {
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
		if (skin != null)
			return skin;
		synchronized (this) {
			if (skin != null)
				return skin;
			skin = new ChessPieceSkin(this, skinOptions);
		}
		return skin;
	}

	public Generator generator() {
		return generator;
	}

	public boolean isRoyal() {
		return isRoyal;
	}

	public boolean isJumper() {
		return isJumper;
	}

	public String notation() {
		return notation;
	}

	public PieceEvaluator pieceEvaluationGenerator() {
		return pieceEvaluationGenerator;
	}

	/**
	 * True for every constant given a PawnEvaluation, which covers each pawn form here. ALICE_PAWN
	 * and RG_PAWN override this method anyway.
	 */
	public boolean isPawn() {
		return pieceEvaluationGenerator instanceof PawnEvaluation;
	}

	@Override
	public String footnotes() {
		return footnotes;
	}

	/**
	 * Names are tried before notation, both ignoring case, and each loop stops at the first match
	 * in declaration order. "alice_king" finds ALICE_KING by name, but "k" returns KING, and "q"
	 * returns QUEEN rather than ALICE_QUEEN, CRAZYHOUSE_PQ or ANDALUSIA_CHARIOT. No match, or null
	 * input, gives null.
	 */
	public static ExtendedChessPieces resolvePiece(String what) {
		for (ExtendedChessPieces piece : values())
			if (piece.name().equalsIgnoreCase(what))
				return piece;
		for (ExtendedChessPieces piece : values())
			if (piece.notation().equalsIgnoreCase(what))
				return piece;
		return null;
	}

	public final void modifyRules(ChessImmutables data) {
		// The piece delegates to its own generator, so variant rule changes come from the Alice,
		// quantum or compound generator chosen in the constant.
		generator.modifyRules(data);
	}

	@Override
	public String displayKey(ChessEngine game, PieceState state, int idx) {
		return this.skin().key(state.owner, idx);
	}

	@Override
	public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd) {
		return baseValue;
	}
}
