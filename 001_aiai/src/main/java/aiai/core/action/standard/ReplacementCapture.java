package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Represents a replacement capture. This is the action when a piece moves on top of another and takes its place. The
 * captured piece disappears.
 */
public class ReplacementCapture extends AbstractActionInstance {
	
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
	public ReplacementCapture(final long relativeHash, final int from, final int to) {
		// Stores the hash from before the capturing move.
		super(relativeHash);
		this.from = from;
		// The removed piece is implied by the destination and not stored.
		this.to = to;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int priority() {
		// Priority 1 sets this apart from a plain Translate, which keeps the default.
		return 1;
	}
	
	@Override
	public int fromCell(final Domain resolver) {
		return from;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// The destination is also the cell of the removed piece.
		return to;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// An "x" between the cells marks the capture, where Translate uses "-".
		return t.cellToDescription(fromCell(resolver)) + "x" + t.cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// TRANSLATE, because the capturing piece moves.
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
	
	public static final int IDX = 8;
	
	/**
	 * IDX 8 matches the hashless ReplacementCapture.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
