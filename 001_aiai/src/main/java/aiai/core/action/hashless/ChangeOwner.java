package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;

/**
 * Represents the change of ownership of a piece
 */
public class ChangeOwner extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	final int cell;
	/**
	 * The owner is an agent index passed to AgentColour.forIndex when building the notation.
	 */
	final int owner;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell    The cell affected by the action
	 * @param owner   The new owner
	 */
	public ChangeOwner(final int cell, final int owner) {
		this.cell = cell;
		// No range check is made on owner. An invalid index only shows up when the notation is
		// built.
		this.owner = owner;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Has the same priority as Capture, so ownership changes are ordered with removals.
		return 1;
	}
	
	/**
	 * Both fromCell and toCell return the one affected cell.
	 */
	@Override
	public int fromCell(final Domain resolver) {
		return cell;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// The source and destination are the same cell, because ownership changes in place.
		return cell;
	}
	
	@Override
	public String notation(final Domain resolver) {
		// Gives the cell description, then "->", then the new owner's colour. The resolver must be
		// a Game.
		return ((Game)resolver).topology().cellToDescription(toCell(resolver)) + "->" + AgentColour.forIndex(owner);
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
	
	/**
	 * Retrieves the new owner
	 *
	 * @return New owner
	 */
	public int owner() {
		return owner;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 11;
	
	/**
	 * IDX 11 matches the standard ChangeOwner.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
