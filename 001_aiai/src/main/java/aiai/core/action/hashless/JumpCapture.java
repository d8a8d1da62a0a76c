package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Represents a translation onto a cell and a capture of another cell
 */
public class JumpCapture extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	private final int from, to, capture;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param from    The cell the translation is from
	 * @param to      The cell the translation is to
	 * @param capture The cell that is being captured
	 */
	public JumpCapture(final int from, final int to, final int capture) {
		this.from = from;
		this.to = to;
		// The captured cell is not required to lie between from and to.
		this.capture = capture;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		return from;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// The landing cell, not the captured cell.
		return to;
	}
	
	/**
	 * The captured cell is kept apart from the landing cell. fromCell and toCell describe only the
	 * jump.
	 */
	public int capture(final Domain resolver) {
		return capture;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Gives from-to then "x" and the captured cell, e.g. "a1-c3xb2" when the topology names
		// cells that way. The resolver must be a Game.
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver)) + "x" + t.cellToDescription(capture(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Shows as TRANSLATE, so the capture is not part of the display type. Code reading the
		// type alone sees only the move.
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
	
	public static final int IDX = 7;
	
	/**
	 * IDX 7 matches the standard JumpCapture.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
