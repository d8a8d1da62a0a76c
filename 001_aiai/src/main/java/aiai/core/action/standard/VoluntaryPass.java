package aiai.core.action.standard;

/**
 * A pass the player chooses to make while other actions are open.
 */
public class VoluntaryPass extends Pass {
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The change the action makes to the hash, or -1 if it is not known
	 */
	public VoluntaryPass(final long relativeHash) {
		super(relativeHash);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 5;
	
	/**
	 * Only idx is overridden: 5, which sets it apart from ForcedPass (4) and plain Pass (6).
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
