package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that the player has picked out a cell (a piece to act with next) without changing it.
 * The notation is the name of the cell.
 */
public class Select extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell The cell selected
	 */
	public Select(final int cell) {
		// The cell is fixed for the life of the action.
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		// Same cell as toCell, so keyCells lists it once.
		return cell;
	}
	
	/**
	 * Nothing moves, so fromCell and toCell are the same cell.
	 */
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return cell;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// The resolver must be a Game; any other Domain throws ClassCastException.
		return ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Shown as MODIFY even though nothing on the cell changes.
		return ActionDisplayType.MODIFY;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves the cell selected
	 *
	 * @return The cell
	 */
	public int cell() {
		return cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 14;
	
	@Override
	public int idx() {
		// Must differ from every other action class's index, since the index takes part in
		// hashing.
		return IDX;
	}
	
}
