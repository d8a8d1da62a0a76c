package aiai.core.action;

/**
 * How an action is shown on the board: what kind of change it makes to its cells.
 */
public enum ActionDisplayType {
	/** A piece placed on the destination cell. */
	ADD,
	/** A piece taken from the source cell. */
	REMOVE,
	/** A piece moved from the source cell to the destination cell. */
	TRANSLATE,
	/** Two pieces that change places. */
	EXCHANGE,
	/** A change made in place to the piece or value of a cell. */
	MODIFY,
	/** No change to the board; the turn passes. */
	PASS,
	/** The players swap sides. */
	SWAP_SIDES,
	/** Several actions taken as one move. */
	COMPOSITE
}
