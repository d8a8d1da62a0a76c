package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that a piece has been taken off a cell, without any piece moving there. The notation is
 * "x" and the name of the cell.
 */
public class Remove extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The change the action makes to the hash, or -1 if it is not known
	 * @param cell         The cell the piece is removed from
	 */
	public Remove(final long relativeHash, final int cell) {
		super(relativeHash);
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Modify returns the same priority.
		return 1;
	}
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		// The piece leaves this cell, so it is reported as fromCell, and toCell is -1.
		return cell;
	}
	
	/**
	 * -1, as nothing moves to another cell.
	 */
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return -1;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// Example: a cell described as "c3" is named "xc3". The resolver must be a Game, or the
		// cast throws.
		return "x" + ((Game)resolver).topology().cellToDescription(fromCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.REMOVE;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves the cell that this action applies to
	 *
	 * @return The cell
	 */
	public int cell() {
		return cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 2;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
