/*
 * Sets out the contract every piece constant fulfils: display data and notation, evaluation and
 * move generation hooks, role flags, and a setup step that may change shared rules.
 */
package game.chess.piece;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.PieceEvaluator;
import game.chess.generator.Generator;

public interface Piece {

	/* Display methods */
    ChessPieceSkin skin();
    String displayKey(ChessEngine game, PieceState state, int idx);
    String notation();
    String footnotes();

    /* Java Enum Methods */
    String name();
	/**
	 * Matches Enum's own methods, so enum constants satisfy it; PieceState.hash uses the ordinal
	 * to index its hash tables.
	 */
	int ordinal();

	/* Piece methods/properties */
    PieceEvaluator pieceEvaluationGenerator();
    double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd);
	Generator generator();
	boolean isRoyal();
	boolean isJumper();
	boolean isPawn();

	/* Setup */
	void modifyRules(ChessImmutables data);
}
