/*
 * Defines a lighter piece contract: skin, move generator, royal flag and notation.
 */
package game.chess.piece;

import aiai.core.world.piece.PieceSkin;

import game.chess.generator.Generator;

public interface PieceType {
	PieceSkin skin();
	Generator generator();

	boolean isRoyal();
	String notation();
}
