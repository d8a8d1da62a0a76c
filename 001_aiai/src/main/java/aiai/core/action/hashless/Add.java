package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that a piece has been placed on a cell. The item placed (piece type, owner) is left to the
 * game. The notation is the name of the cell.
 */
public class Add extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell The cell the piece is placed on
	 */
	public Add(final int cell) {
		// The cell is fixed for the life of the action.
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * A placement has no source cell, so -1 is reported.
	 */
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		return -1;
	}
	
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		// The only key cell, so keyCells gives just this cell.
		return cell;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// The resolver must be a Game; any other Domain throws ClassCastException.
		return ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Drawn as a piece appearing on toCell.
		return ActionDisplayType.ADD;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves the cell that this action applies to
	 *
	 * @return The cell
	 */
	public int cell() {
		// The same cell that toCell returns.
		return cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 0;
	
	@Override
	public int idx() {
		// Must differ from every other action class's index, since the index takes part in
		// hashing.
		return IDX;
	}
	
}
