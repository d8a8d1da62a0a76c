/*
 * Defines the Xiangqi, Janggi and cannon-family pieces as enum constants, each bundling a move
 * generator, an evaluator, a notation, royal and jumper flags, skin options and footnote text.
 * Game code reads these through the Piece accessors. Rule setup is forwarded to each piece's
 * generator, and the display skin is created on first request and then reused. resolvePiece turns
 * text into a constant by trying enum names before notations.
 */
package game.chess.piece.xiangqi;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.DefaultEvaluation;
import game.chess.eval.PawnEvaluation;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.RoyalEvaluation;
import game.chess.generator.Cannon;
import game.chess.generator.Generator;
import game.chess.generator.JanggiCannon;
import game.chess.generator.Jumper;
import game.chess.generator.Path;
import game.chess.generator.Pawn;
import game.chess.generator.RestrictedPath;
import game.chess.generator.Slider;
import game.chess.generator.XangqiKing;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Default;
import game.chess.skins.SkinFileOption;
import game.chess.skins.XiangqiFormatting;

/**
 * Constructor arguments run generator, evaluator, notation, isRoyal, isJumper, skin options,
 * footnotes. Only XGENERAL and JGENERAL set isRoyal, and only XCANNON sets isJumper.
 */
public enum XiangqiPieces implements Piece {
	XCHARIOT(
			new Slider(ChessConstants.ORTHOGONALS),
			new DefaultEvaluation(),
			"R*",
			false,
			false,
			new XiangqiFormatting(0.9,"img/wrook.png",
					"img/xiangqi/trad_xiangqi_red_chariot.png",
					"img/xiangqi/trad_xiangqi_black_chariot.png"),
  		"Xiangqi Chariot, similar to a Western Rook, https://www.chessvariants.com/xiangqi.html"
  	),
	XHORSE(
			new Path(ChessConstants.STEPS_XKNIGHT),
			new DefaultEvaluation(),
			"H",
			false,
			false,
			new XiangqiFormatting(0.9,"img/wknight.png",
					"img/xiangqi/trad_xiangqi_red_horse.png",
					"img/xiangqi/trad_xiangqi_black_horse.png"),
  		"Xiangqi Horse, similar to a Western Knight, but cannot jump, https://www.chessvariants.com/xiangqi.html"
  	),
	/**
	 * XPAWN is the only constant built with PawnEvaluation, so it is the only one for which isPawn
	 * returns true.
	 */
	XPAWN(
			new Pawn(ChessConstants.XPAWN_MOVES,ChessConstants.XPAWN_CAPS),
			new PawnEvaluation(),
			"P",
			false,
			false,
			new XiangqiFormatting(0.9,"img/wpawn.png",
					"img/xiangqi/trad_xiangqi_red_pawn.png",
					"img/xiangqi/trad_xiangqi_black_pawn.png"),
  		"Xiangqi Pawn, moves and captures one space forwards, until it crosses the river... https://www.chessvariants.com/xiangqi.html"
  	),
	/**
	 * Shares XPROMOTEDPAWN_JUMPS with JPAWN, so both use the same jump set; they differ in
	 * notation and skin.
	 */
	XPROMOTEDPAWN(
			new Jumper(ChessConstants.XPROMOTEDPAWN_JUMPS),
			new DefaultEvaluation(), 
			"P+", 
			false,
			false,
			new XiangqiFormatting(0.9,"img/wberolinapawn.png",
					"img/xiangqi/trad_xiangqi_red_pawn.png",
					"img/xiangqi/trad_xiangqi_black_pawn.png"),
  		"Xiangqi Pawn (promoted), moves and captures one space forwards or sideways https://www.chessvariants.com/xiangqi.html"
  	),
	/**
	 * Same generator arguments as PAO but with isJumper set, so code that reads that flag treats
	 * the two differently.
	 */
	XCANNON(
			new Cannon(ChessConstants.ORTHOGONALS,true),
			new DefaultEvaluation(), 
			"C", 
			false,
			true,
			new XiangqiFormatting(0.9,"img/wcannon.png",
					"img/xiangqi/trad_xiangqi_red_cannon.png",
					"img/xiangqi/trad_xiangqi_black_cannon.png"),
  		"Xiangqi Cannon. Moves like a rook, but must jump when capturing. https://www.chessvariants.com/xiangqi.html"
  	),
  /**
   * Built as a RestrictedPath tied to the "Home" label, whereas JELEPHANT uses a plain Path over
   * its own step table.
   */
  XELEPHANT(
  		new RestrictedPath(ChessConstants.STEPS_XELEPHANT,"Home"),
  		new DefaultEvaluation(), 
  		"E",
  		false,
  		false,
  		new XiangqiFormatting(0.9,"img/welephant.png",
  				"img/xiangqi/trad_xiangqi_red_elephant.png",
  				"img/xiangqi/trad_xiangqi_black_elephant.png"),
  		"Xiangqi Elephant, https://www.chessvariants.com/xiangqi.html"
  	),
  XADVISOR(
  		new RestrictedPath(ChessConstants.STEPS_XADVISOR,"Palace"),
  		new DefaultEvaluation(), 
  		"A",
  		false,
  		false,
  		new XiangqiFormatting(0.9,"img/wferz.png",
  				"img/xiangqi/trad_xiangqi_red_advisor.png",
  				"img/xiangqi/trad_xiangqi_black_advisor.png"),
  		"Xiangqi Advisor, https://www.chessvariants.com/xiangqi.html"
  	),
  /**
   * XGENERAL and JGENERAL both use XangqiKing bound to "Palace" with RoyalEvaluation, and differ
   * only in their move tables, notation and skin.
   */
  XGENERAL(
  		new XangqiKing("Palace",ChessConstants.XGENERAL_MOVES),
  		new RoyalEvaluation(),
  		"G",
  		true,
  		false,
  		new XiangqiFormatting(0.9,"img/wking.png",
  				"img/xiangqi/trad_xiangqi_red_general.png",
  				"img/xiangqi/trad_xiangqi_black_general.png"),
  		"Xiangqi General, royal piece similar to a Western King, https://www.chessvariants.com/xiangqi.html"
  	),
	/**
	 * PAO, VAO and PAOVAO differ only in direction set (orthogonals, diagonals, all directions)
	 * and use a single-image Default skin rather than XiangqiFormatting.
	 */
	PAO(
			new Cannon(ChessConstants.ORTHOGONALS,true),
			new DefaultEvaluation(), 
			"Pao",
			false,
			false,
			new Default("img/wcannon.png"),
			"https://www.chessvariants.com/piececlopedia.dir/pao.html"
	),
	VAO(
			new Cannon(ChessConstants.DIAGONALS,true),
			new DefaultEvaluation(), 
			"Vao",
			false,
			false,
			new Default("img/wvao.png"),
			"https://www.chessvariants.com/piececlopedia.dir/vao.html"
	),
	PAOVAO(
			new Cannon(ChessConstants.ALL_DIRECTIONS,true),
			new DefaultEvaluation(), 
			"PV",
			false,
			false,
			new Default("img/wpaovao.png"),
			"Combines Pao and Vao movement "
			+ "https://www.chessvariants.com/piececlopedia.dir/pao.html "
			+ "https://www.chessvariants.com/piececlopedia.dir/vao.html"
	),
	JGENERAL(
			new XangqiKing("Palace",ChessConstants.JGENERAL_MOVES),
			new RoyalEvaluation(), 
			"JG",
			true,
			false,
			new XiangqiFormatting(0.9,"img/wking.png",
					"img/janggi/trad_janggi_red_general.png",
					"img/janggi/trad_janggi_blue_general.png"),
			"Janggi General, https://www.chessvariants.com/oriental.dir/koreanchess.html"
	),
	/**
	 * Uses JanggiCannon with false as its flag, where every Cannon-based constant passes true.
	 */
	JCANNON(
			new JanggiCannon(ChessConstants.ORTHOGONALS,false),
			new DefaultEvaluation(), 
			"JC",
			false,
			false,
			new XiangqiFormatting(0.8,"img/wcannon.png",
					"img/janggi/trad_janggi_red_cannon.png",
					"img/janggi/trad_janggi_blue_cannon.png"),
			"Janggi Cannon, https://www.chessvariants.com/oriental.dir/koreanchess.html"
	),
	JPAWN(
			new Jumper(ChessConstants.XPROMOTEDPAWN_JUMPS),
			new DefaultEvaluation(), 
			"JP",
			false,
			false,
			new XiangqiFormatting(0.6,"img/wberolinapawn.png",
					"img/janggi/trad_janggi_red_pawn.png",
					"img/janggi/trad_janggi_blue_pawn.png"),
			"Janggi Pawn, moves and captures one space forwards or"
			+ " sideways https://www.chessvariants.com/oriental.dir/koreanchess.html"
	),
	JCHARIOT(
			new Slider(ChessConstants.ORTHOGONALS),
			new DefaultEvaluation(),
			"JR*",
			false,
			false,
			new XiangqiFormatting(0.8,"img/wrook.png",
					"img/janggi/trad_janggi_red_chariot.png",
					"img/janggi/trad_janggi_blue_chariot.png"),
  		"Janggi Chariot, similar to a Western Rook, https://www.chessvariants.com/oriental.dir/koreanchess.html"
  	),
	JHORSE(
			new Path(ChessConstants.STEPS_XKNIGHT),
			new DefaultEvaluation(),
			"JH",
			false,
			false,
			new XiangqiFormatting(0.8,"img/wknight.png",
					"img/janggi/trad_janggi_red_horse.png",
					"img/janggi/trad_janggi_blue_horse.png"),
  		"Janggi Horse, similar to a Western Knight, but cannot jump, https://www.chessvariants.com/oriental.dir/koreanchess.html"
  	),
  JADVISOR(
  		new RestrictedPath(ChessConstants.STEPS_JADVISOR,"Palace"),
  		new DefaultEvaluation(), 
  		"JA",
  		false,
  		false,
  		new XiangqiFormatting(0.6,"img/wman.png",
  				"img/janggi/trad_janggi_red_advisor.png",
  				"img/janggi/trad_janggi_blue_advisor.png"),
  		"Janggi Advisor, https://www.chessvariants.com/oriental.dir/koreanchess.html"
  	),
  /**
   * Shares notation "E" with XELEPHANT. Because resolvePiece scans in declaration order, "E"
   * resolves to XELEPHANT, and this constant is found from text only by its name "JELEPHANT".
   */
  JELEPHANT(
  		new Path(ChessConstants.STEPS_JELEPHANT),
  		new DefaultEvaluation(), 
  		"E",
  		false,
  		false,
  		new XiangqiFormatting(0.8,"img/welephant.png",
  				"img/janggi/trad_janggi_red_elephant.png",
  				"img/janggi/trad_janggi_blue_elephant.png"),
  		"Janggi Elephant, https://www.chessvariants.com/oriental.dir/koreanchess.html"
  	);
	
	private final SkinFileOption skinOptions;
	private final Generator generator;
	private final boolean isRoyal;
	private final boolean isJumper;
	private final String notation;
	private final PieceEvaluator pieceEvaluationGenerator;
	/**
	 * Not final: set on the first skin() call and then kept on the constant, so every caller gets
	 * the same skin.
	 */
	private ChessPieceSkin skin;
	private final String footnotes;
	
	private XiangqiPieces(
			Generator generator,
			PieceEvaluator cellWeightGenerator,
			String notation, 
			boolean isRoyal, 
			boolean isJumper, 
			SkinFileOption skinOptions,
			String footnotes) {
		this.skinOptions = skinOptions;
		this.generator=generator;
		this.isRoyal=isRoyal;
		this.isJumper=isJumper;
		this.notation=notation;
		// The evaluator arrives as cellWeightGenerator and is kept here; isPawn inspects its
		// runtime type.
		this.pieceEvaluationGenerator=cellWeightGenerator;
		this.footnotes=footnotes;
	}
	
	/**
	 * Lazy creation with a double check. The unlocked test serves the usual case without taking
	 * the monitor. The re-test inside the monitor stops a thread that waited from building a
	 * second skin after another thread has already set one.
	 */
	@Override
	public ChessPieceSkin skin() {
		if(skin!=null) {
			return skin;
		}
		synchronized(this) {
			if(skin!=null) {
				return skin;
			}
			skin=new ChessPieceSkin(this, skinOptions);
		}
		return skin;
	}

	@Override
	public Generator generator() {return generator;}
	@Override
	public boolean isRoyal() {return isRoyal;}
	@Override
	public boolean isJumper() {return isJumper;}
	@Override
	public String notation() {return notation;}
	@Override
	public PieceEvaluator pieceEvaluationGenerator() {return pieceEvaluationGenerator;}
	/**
	 * Pawn status comes from the evaluator's type, not from a flag, so swapping the evaluator
	 * changes it.
	 */
	@Override
	public boolean isPawn() {return pieceEvaluationGenerator instanceof PawnEvaluation;}
	@Override
	public String footnotes() {return footnotes;}

	/**
	 * Compares case-insensitively, first against enum names, then against notations, and returns
	 * the first match or null. Example: "pao" matches PAO by name; "r*" matches no name and
	 * resolves to XCHARIOT by notation. A null argument returns null, since equalsIgnoreCase(null)
	 * is false.
	 */
	public static XiangqiPieces resolvePiece(String what) {
		for(XiangqiPieces piece:values()) {
			if(piece.name().equalsIgnoreCase(what)) {
				return piece;
			}
		}
		for(XiangqiPieces piece:values()) {
			if(piece.notation().equalsIgnoreCase(what)) {
				return piece;
			}
		}
		return null;
	}

	/**
	 * Delegates wholly to the generator, so any rule changes a piece needs come from its movement
	 * type.
	 */
	@Override
	public final void modifyRules(ChessImmutables data) {
		generator.modifyRules(data);
	}

	/**
	 * The game argument is not used; the key depends only on the state's owner and idx, looked up
	 * in the skin created by skin().
	 */
	@Override
	public String displayKey(ChessEngine game, PieceState state, int idx) {
		return skin().key(state.owner, idx);
	}

	/**
	 * No per-piece adjustment: the base value is returned unchanged whatever isEnd is.
	 */
	@Override
	public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd) {
		return baseValue;
	}
}
