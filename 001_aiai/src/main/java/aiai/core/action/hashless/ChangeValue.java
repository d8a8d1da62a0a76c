package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Represents the change of value of a cell
 */
public class ChangeValue extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	final int cell, value;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell    The cell affected by the action
	 * @param value   The new value
	 */
	public ChangeValue(final int cell, final int value) {
		this.cell = cell;
		// The value is stored unchecked and is shown as-is in the notation.
		this.value = value;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		return cell;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// The change happens in place, so fromCell and toCell are the same cell.
		return cell;
	}
	
	/**
	 * Like ChangeOwner this shows as MODIFY. It does not override priority, so it keeps the
	 * inherited default.
	 */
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
	
	/**
	 * Retrieves the new value
	 *
	 * @return New value
	 */
	public int value() {
		return value;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 15;
	
	/**
	 * IDX 15 is unique among the action types shown here.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// Unlike the other actions, this overrides the generic form of notation, typed on T
		// extends Domain.
		final Topology t = ((Game)resolver).topology();
		// Gives the cell description, "->", and the raw new value. The resolver must be a Game.
		return t.cellToDescription(fromCell(resolver)) + "->" + value;
	}
	
}
