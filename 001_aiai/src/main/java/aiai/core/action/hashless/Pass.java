/*
 * A pass action that touches no cell: it reports itself as a pass, gives -1 for both cells, shows
 * as PASS with the notation "Pass", and has index 6, which ForcedPass and VoluntaryPass replace
 * with their own.
 */
package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

/**
 * The player moves nothing and the turn goes on. ForcedPass and VoluntaryPass say why.
 * The notation is "Pass".
 */
public class Pass extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public boolean isPass() {
		return true;
	}
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		return -1;
	}
	
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		// With both cells -1, the inherited keyCells returns an empty array, so no cell click
		// selects a pass.
		return -1;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		return "Pass";
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.PASS;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 6;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
