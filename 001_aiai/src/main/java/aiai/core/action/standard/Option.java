package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.OptionOptions;
import aiai.core.domain.Domain;

/**
 * One of several numbered choices offered to the player (a side, a komi, a decision), that touches
 * no cell. The notation is the text given, or "Option" and the number when there is none.
 */
public class Option extends AbstractActionInstance implements OptionOptions {
	
	// ---------------------------------------------------------------------------------------------------
	
	protected final int choice;
	protected final String notation;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The change the action makes to the hash, or -1 if it is not known
	 * @param choice       The number of the choice
	 * @param notation     The text of the choice, or null
	 */
	public Option(final long relativeHash, final int choice, final String notation) {
		super(relativeHash);
		this.choice = choice;
		this.notation = notation;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		// An option touches no cell, so both fromCell and toCell are -1.
		return -1;
	}
	
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return -1;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		// Example: with a null text, choice 2 is named "Option 2".
		return notation != null ? notation : "Option " + choice;
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Option reports the same display type as Modify, even though it has no cell.
		return ActionDisplayType.MODIFY;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int choice() {
		// choice implements OptionOptions, so callers can read the number through that interface.
		return choice;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 13;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
