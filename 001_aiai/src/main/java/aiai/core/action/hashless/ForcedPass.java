package aiai.core.action.hashless;

/**
 * A pass made because the player has no other action.
 */
public class ForcedPass extends Pass {
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 4;
	
	/**
	 * Overrides Pass's 6, so a forced pass hashes apart from a plain or voluntary one.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
