package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Records that a translation has taken place. It should always be the case that the item going into a cell is the same
 * as the one that left it, so this should only be used to record that a position value has been moved. The actual type
 * of the item (ie, whether it is a piece or move) is left to the validation and post-actioning elements of a rule.
 *
 * @see AbstractActionInstance
 */
public class Translate extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	private final int from, to;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param from The cell the action is from
	 * @param to   The cell the action is to
	 */
	public Translate(final int from, final int to) {
		// No priority override, so the inherited default applies, unlike the capture actions,
		// which return 1.
		this.from = from;
		// The moved item's type is not recorded here.
		this.to = to;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		// fromCell and getFrom return the same field, and the resolver is ignored.
		return from;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// Other code may compare this with fromCell. Nothing here stops them being equal.
		return to;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Gives "from-to" using the topology's cell names. The resolver must be a Game, or the
		// cast fails.
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// TRANSLATE is shared with JumpCapture and ReplacementCapture, so the display type alone
		// does not show a move is capture-free.
		return ActionDisplayType.TRANSLATE;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Get the destination of the moving piece.
	 *
	 * @return The cell to be translated to
	 */
	public int getTo() {
		return to;
	}
	
	/**
	 * Get the start of the moving piece.
	 *
	 * @return The cell to be translated from
	 */
	public int getFrom() {
		return from;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 1;
	
	/**
	 * IDX 1 is the lowest number in use and matches the standard Translate.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
