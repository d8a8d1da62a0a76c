package aiai.core.action.hashless;

/**
 * A pass the player chooses to make while other actions are open.
 */
public class VoluntaryPass extends Pass {
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * One shared instance, as the action holds no state.
	 */
	public static final VoluntaryPass CONST = new VoluntaryPass();
	
	/**
	 * Overrides Pass's 6, so a voluntary pass hashes apart from a forced one (4).
	 */
	public static final int IDX = 5;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
