package aiai.core.action;

import aiai.core.domain.Domain;

/**
 * One move: the cells it touches, how it is shown, its notation and its hash.
 */
public interface ActionInstance {
	/** @return the index of the kind of action, unique per class, used in hashing. */
	int idx();

	/** @return if the action passes the turn. */
	boolean isPass();

	/** @return if the action swaps the players' sides. */
	boolean isSwapSides();

	/** @return the order in which to offer the action; higher first. */
	int priority();

	/**
	 * Tells the board what kind of change to draw on the action's cells.
	 */
	ActionDisplayType displayType();

	/**
	 * Tells how the action's arrow is drawn; the base classes return DEFAULT.
	 */
	ActionDisplayStyle displayStyle();

	/** @return the cell the action starts from, or -1. */
	<T extends Domain> int fromCell(T resolver);

	/** @return the cell the action ends on, or -1. */
	<T extends Domain> int toCell(T resolver);

	/** @return the action in the game's notation. */
	<T extends Domain> String notation(T resolver);

	/** @return the cells a player clicks to choose the action. */
	<T extends Domain> int[] keyCells(T resolver);

	<T extends Domain> boolean isKeyCell(T resolver, int cell);

	/** @return if the key code selects the action. */
	<T extends Domain> boolean isKeyCode(T resolver, int code);

	/** @return the change the action makes to the state's hash. */
	<T extends Domain> long relativeHash(T resolver);
}
