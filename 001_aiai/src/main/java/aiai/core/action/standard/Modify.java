package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that the piece on a cell has been changed in place (turned, flipped, given a new state).
 * What changes is left to the game. The notation is the name of the cell.
 */
public class Modify extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The change the action makes to the hash, or -1 if it is not known
	 * @param cell         The cell affected by the action
	 */
	public Modify(final long relativeHash, final int cell) {
		super(relativeHash);
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Remove returns the same priority; classes that do not override priority keep the
		// inherited value.
		return 1;
	}
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		// fromCell and toCell both return the cell, so callers see a Modify as a move that stays
		// on one cell.
		return cell;
	}
	
	/**
	 * The change happens in place, so fromCell and toCell are the same cell.
	 */
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return cell;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// As in Add, the resolver is cast to Game, so a Domain that is not a Game throws
		// ClassCastException.
		return ((Game)resolver).topology().cellToDescription(fromCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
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
	
	public static final int IDX = 12;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
