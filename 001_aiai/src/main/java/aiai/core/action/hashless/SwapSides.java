package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

/**
 * The pie rule: the second player takes over the first player's opening. The cell is the one the
 * swap concerns (usually the piece that changes owner), or -1. The notation is "Swap".
 */
public class SwapSides extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell The cell the swap concerns, or -1
	 */
	public SwapSides(final int cell) {
		// -1 is allowed and means the swap concerns no cell.
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public boolean isSwapSides() {
		// The flag that tells the game to swap sides, not the display type.
		return true;
	}
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		// No source cell, so keyCells is just the cell, or empty when the cell is -1.
		return -1;
	}
	
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return cell;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// The same text whatever the cell; the resolver is not used.
		return "Swap";
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Drawn as a swap of sides, not as a change to a cell.
		return ActionDisplayType.SWAP_SIDES;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves the cell that the swap concerns
	 *
	 * @return The cell, or -1
	 */
	public int cell() {
		return cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 3;
	
	@Override
	public int idx() {
		// Must differ from every other action class's index, since the index takes part in
		// hashing.
		return IDX;
	}
	
}
