package aiai.core.action.standard;

/**
 * A pass made because the player has no other action.
 */
public class ForcedPass extends Pass {
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The change the action makes to the hash, or -1 if it is not known
	 */
	public ForcedPass(final long relativeHash) {
		super(relativeHash);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 4;
	
	/**
	 * Only idx is overridden: the kind reported is 4 instead of the 6 of Pass, and everything else
	 * comes from Pass.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
