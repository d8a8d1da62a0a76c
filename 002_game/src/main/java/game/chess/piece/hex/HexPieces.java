/*
 * Defines the hexagonal chess pieces and the King's Colour pieces as enum constants. Each constant
 * bundles a move generator, an evaluator, a notation letter, royal and jumper flags, skin files
 * and a footnotes string. Skins are built lazily on first request, and display keys come from the
 * skin, with the King's Colour slider choosing its look from the board. Text lookup tries constant
 * names before notation letters, and rule setup is handed to each piece's generator.
 */
package game.chess.piece.hex;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.ThreatMap;
import game.chess.eval.DefaultEvaluation;
import game.chess.eval.PawnEvaluation;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.RoyalEvaluation;
import game.chess.generator.Generator;
import game.chess.generator.HexKing;
import game.chess.generator.Jumper;
import game.chess.generator.KingsColourKing;
import game.chess.generator.KingsColourSlider;
import game.chess.generator.Pawn;
import game.chess.generator.Slider;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Default;
import game.chess.skins.KingsColourPieceSkin;
import game.chess.skins.SkinFileOption;

public enum HexPieces implements Piece {
	/**
	 * Only KING and KC_KING are royal, and only KNIGHT is a jumper.
	 */
	KING(new HexKing(), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	QUEEN(
			new Slider(ChessConstants.ALL_HEX_SLIDES),
			new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	BISHOP(new Slider(ChessConstants.HEX_DIAGONALS),
			new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	KNIGHT(new Jumper(ChessConstants.HEX_KNIGHT_JUMPS),
				new DefaultEvaluation(), "N",
			false, true, new Default("img/wknight.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	ROOK(new Slider(ChessConstants.HEX_ORTHOGONALS),
			new DefaultEvaluation(), "R",
			false, false, new Default("img/wrook.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	PAWN(new Pawn(ChessConstants.HEX_PAWN_MOVES, ChessConstants.HEX_PAWN_CAPS),
			new PawnEvaluation(), "P",
			false, false, new Default("img/wpawn.png"),
			"https://www.chessvariants.com/hexagonal.dir/hexagonal.html"),

	// King's Colour pieces:
	KC_KING(new KingsColourKing(), new RoyalEvaluation(), "K",
			true, false, new Default("img/wking.png"),
			"https://mindsports.nl/index.php/the-pit/1128-kings-colour"),

	KC_QUEEN(new KingsColourSlider(true),
			new DefaultEvaluation(), "Q",
			false, false, new Default("img/wqueen.png"),
			"https://mindsports.nl/index.php/the-pit/1128-kings-colour"),

	/**
	 * Its skin is given two image files, and displayKey picks variant 1 or variant 0 depending on
	 * the board.
	 */
	KC_SLIDER(new KingsColourSlider(false),
			new DefaultEvaluation(), "B",
			false, false, new KingsColourPieceSkin("img/wbishop.png", "img/wrook.png"),
			"https://mindsports.nl/index.php/the-pit/1128-kings-colour") {
		@Override
		public String displayKey(final ChessEngine game, final PieceState state, final int idx) {
			// Finds the first royal cell in the owner's threat map. It shows variant 1 when the
			// slider stands on the same one of the three subgrids as that cell, and variant 0
			// otherwise; the idx argument is ignored.
			final ThreatMap tm = game.threatMaps.myThreatMap(state.owner);
			final int kingCell = tm.royalCells.nextSetBit(0);
			final boolean isRook = subgrid(game.topology(), kingCell) == subgrid(game.topology(), state.cell);
			return skin().key(state.owner, isRook ? 1 : 0);
		}
		
		
		// Splits cells into three classes by (x + 2y) mod 3 on grid coordinates; for example (1,
		// 2) gives 5 mod 3 = 2, and (2, 2) gives 6 mod 3 = 0. A negative cell skips the lookup and
		// counts as class 0.
		private final int subgrid(final Topology t, final int cell) {
			if (cell < 0)
				return 0;
			final int[] coords = t.getCell(cell).gridPos;
			return (coords[0] + 2 * coords[1]) % 3;
		}
	};


	private final SkinFileOption skinOptions;

	private final Generator generator;
	private final boolean isRoyal;
	private final boolean isJumper;
	private final String notation;

	private final PieceEvaluator pieceEvaluationGenerator;

	/**
	 * Not final because skin() fills it on the first call.
	 */
	private ChessPieceSkin skin;
	private final String footnotes;

	HexPieces(
			final Generator generator,
			final PieceEvaluator cellWeightGenerator,
			final String notation,
			final boolean isRoyal,
			final boolean isJumper,
			final SkinFileOption skinOptions,
			final String footnotes) {
		this.skinOptions = skinOptions;
		this.generator = generator;
		this.isRoyal = isRoyal;
		this.isJumper = isJumper;
		this.notation = notation;
		// The constructor's cellWeightGenerator argument becomes the evaluator that
		// pieceEvaluationGenerator returns.
		this.pieceEvaluationGenerator = cellWeightGenerator;
		this.footnotes = footnotes;
	}

	@Override
	public ChessPieceSkin skin() {
		// Fast path once the skin is built; the second check under the lock stops two racing
		// threads from each building a skin.
		if (skin != null) {
			return skin;
		}
		synchronized (this) {
			if (skin != null) {
				return skin;
			}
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
		// Pawn status follows the evaluator type, so in this enum only PAWN qualifies.
		return pieceEvaluationGenerator instanceof PawnEvaluation;
	}

	@Override
	public String footnotes() {
		return footnotes;
	}

	/**
	 * An exact name match, ignoring case, wins over notation letters. The letters K, Q and B are
	 * each shared by two constants, so a letter returns the one declared first; for example "k"
	 * gives KING, never KC_KING. Returns null when nothing matches, including for null input.
	 */
	public static HexPieces resolvePiece(String what) {
		for(HexPieces piece : HexPieces.values()) {
			if(piece.name().equalsIgnoreCase(what)) {
				return piece;
			}
		}
		  for(HexPieces piece : HexPieces.values()) {
			if(piece.notation().equalsIgnoreCase(what)) {
				return piece;
			}
		}
		return null;
	}	

	/**
	 * Rule changes come from the generator alone; the piece adds nothing of its own.
	 */
	@Override
	public final void modifyRules(final ChessImmutables data) {
		generator.modifyRules(data);
	}

	@Override
	public String displayKey(final ChessEngine game, final PieceState state, final int idx) {
		return skin().key(state.owner, idx);
	}
	
	/**
	 * No hex piece adjusts its base value; the input comes back unchanged for midgame and endgame
	 * alike.
	 */
	@Override
	public double modifyBaseValue(final ChessImmutables data, double baseValue, boolean isEnd) {
		return baseValue;
	}

}
