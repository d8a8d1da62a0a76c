package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that a removal action has taken place. It should always be the case that the item
 * in the cell is replaced, so this should only be used to record that a position value has gone.
 * <br/> The actual type of the item within the cell (ie, whether this is a piece or bank move) is left to
 * the validation and post-actioning elements of a rule.
 * <br/> This implements the 'backDatedHash' paradigm for the application of actions.
 */
public class Capture extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash The hash value before the action's application
	 * @param cell         The cell affected by the action
	 */
	public Capture(final long relativeHash, final int cell) {
		// The relative hash is the position hash before this action. The superclass keeps it,
		// which the hashless Capture does not.
		super(relativeHash);
		// The hash must be taken before the action is applied, as the relative-hash field
		// requires.
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Priority 1 orders it with ChangeOwner and ReplacementCapture.
		return 1;
	}
	
	@Override
	public int fromCell(final Domain resolver) {
		return cell;
	}
	
	/**
	 * -1 stands for "no destination", because a capture removes rather than moves. Callers reading
	 * toCell must expect it.
	 */
	@Override
	public int toCell(final Domain resolver) {
		// This is just so it fits in with the rule-checking stuff nicely.
		return -1;
	}
	
	@Override
	public String notation(final Domain resolver) {
		// Gives "x" and the cell description. The resolver must be a Game.
		return "x" + ((Game)resolver).topology().cellToDescription(fromCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.REMOVE;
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
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 10;
	
	/**
	 * IDX 10 is the same as the hashless Capture, so the number does not tell the two packages
	 * apart.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
