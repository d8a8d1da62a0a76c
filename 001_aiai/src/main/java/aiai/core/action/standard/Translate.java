package aiai.core.action.standard;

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
	 * @param relativeHash The hash value before the action's application
	 * @param from         The cell the action is from
	 * @param to           The cell the action is to
	 */
	public Translate(final long relativeHash, final int from, final int to) {
		// Stores the hash from before the move. The superclass holds it for the backdated-hash
		// scheme named in the Capture comment.
		super(relativeHash);
		this.from = from;
		// No priority override, so the inherited default applies, unlike ReplacementCapture, which
		// returns 1.
		this.to = to;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		// The resolver is ignored, and fromCell and getFrom return the same field.
		return from;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// Nothing stops this being equal to fromCell.
		return to;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Gives "from-to" in the topology's cell names. The resolver must be a Game, or the cast
		// fails.
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Shares TRANSLATE with the capture moves, so the type alone does not show the move is
		// plain.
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
	 * IDX 1 matches the hashless Translate.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
