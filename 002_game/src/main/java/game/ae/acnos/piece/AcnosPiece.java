package game.ae.acnos.piece;

import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosRotateFlip;

/**
 * A board occupant: simple pieces, stacked compound pieces and blockades.
 */
public interface AcnosPiece {

	/**
	 * @return The internal id of this piece.
	 */
	int getUid();


	/**
	 * @return The player number that owns this piece.
	 */
	int getOwner();


	/**
	 * @return An array of coded prong directions in each piece in the stack.
	 */
	int[] getStack();


	/**
	 * Creates a perturbated piece.
	 * @param game
	 * @param peturbation
	 * @return	A rotated and/or flipped piece.
	 */
	AcnosPiece perturb(AcnosGame game, AcnosRotateFlip peturbation);


	/**
	 * @return A key which uniquely identifies this piece design.
	 */
	String getKey();


	/**
	 * @return A human-readable description of the piece.
	 */
	String description();


	/**
	 * Renders the image that represents this piece into the specified drawer.
	 * @param drawer	A drawer, to keep it separate from AWT
	 */
	void render(Drawer drawer);


	/**
	 * Generates actions belonging to this piece and adds them to the game's actions array.
	 * @param game	The game object.
	 * @param cell	The board position of the piece.
	 */
	void generate(AcnosGame game, int cell);


	/**
	 * @return A hash value for this piece and its position.
	 */
	long getHash(AcnosGame game, int cell);


	/**
	 * @return	The level of this piece.
	 */
	int getLevel();


	/**
	 * @return	The height (stack size) of this piece.
	 */
	int getHeight();


	/**
	 * @return	The directions the tip of the prongs point in this piece (merging all layers together).
	 */
	int directions();


	/**
	 * Creates a new piece, one level higher than this one.
	 * @param game
	 * @return		A new piece
	 */
	AcnosPiece levelUp(AcnosGame game);


	/**
	 * @return		True if this piece is the treasure.
	 */
	boolean isTreasure();


	/**
	 * @return		True if this piece is a blockade.
	 */
	boolean isBlockade();


	/**
	 * Judges how useful this piece is to be in this position in the request game.
	 * @param game
	 * @param cell
	 * @param isStart
	 * @return	A score, higher meaning a better position.
	 */
	int score(AcnosGame game, int cell, boolean isStart);


	/**
	 * @return	True if this piece can be captured.
	 */
	boolean canBeCaptured();

}
