package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Records that a removal action has taken place. It should always be the case that the item
 * in the cell is replaced, so this should only be used to record that a position value has gone.
 * <br/> The actual type of the item within the cell (ie, whether this is a piece or bank move) is left to
 * the validation and post-actioning elements of a rule.
 */
public class Capture extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	final int cell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param cell The cell affected by the action
	 */
	public Capture(final int cell) {
		// Only the cell is stored. This class carries no hash, unlike the standard Capture.
		this.cell = cell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// Returns 1 like the other removal and modify actions. Changing it alters how this action
		// is ordered against actions with other priorities.
		return 1;
	}
	
	/**
	 * The removed cell is reported as the source cell.
	 */
	@Override
	public int fromCell(final Domain resolver) {
		return cell;
	}
	
	/**
	 * -1 marks "no destination", since a capture only removes and moves nothing. Rule checks that
	 * read toCell must handle this value.
	 */
	@Override
	public int toCell(final Domain resolver) {
		// This is just so it fits in with the rule-checking stuff nicely.
		return -1;
	}
	
	@Override
	public String notation(final Domain resolver) {
		// Gives notation like "x" plus the cell description. The resolver must be a Game, or the
		// cast fails.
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
	 * IDX is 10, the same as the standard Capture. Each action type keeps its own number, and both
	 * packages use the same numbering.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
}
