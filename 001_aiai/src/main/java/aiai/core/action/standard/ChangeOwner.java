package aiai.core.action.standard;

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
	 * Used only as an agent index. No range check is made here.
	 */
	final int owner;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The hash value before the action's application
	 * @param cell         The cell affected by the action
	 * @param owner        The new owner
	 */
	public ChangeOwner(final long relativeHash, final int cell, final int owner) {
		// Stores the hash from before the ownership change, as all standard actions do.
		super(relativeHash);
		this.cell = cell;
		this.owner = owner;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Same priority as Capture in this package.
		return 1;
	}
	
	@Override
	public int fromCell(final Domain resolver) {
		return cell;
	}
	
	/**
	 * The cell is unchanged, so fromCell and toCell agree.
	 */
	@Override
	public int toCell(final Domain resolver) {
		return cell;
	}
	
	@Override
	public String notation(final Domain resolver) {
		// Gives the cell, "->", and the owner's colour. The resolver must be a Game, and owner
		// must be a valid colour index.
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
	 * IDX 11 matches the hashless ChangeOwner.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
