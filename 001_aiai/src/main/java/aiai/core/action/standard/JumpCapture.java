package aiai.core.action.standard;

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
	 * @param relativeHash The hash value before the action's application
	 * @param from         The cell the translation is from
	 * @param to           The cell the translation is to
	 * @param capture      The cell that is being captured
	 */
	public JumpCapture(final long relativeHash, final int from, final int to, final int capture) {
		// Stores the hash from before both the move and the capture.
		super(relativeHash);
		this.from = from;
		this.to = to;
		// Nothing ties the captured cell to the path between from and to.
		this.capture = capture;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		return from;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		return to;
	}
	
	/**
	 * The captured cell is separate from the landing cell and does not appear in fromCell or
	 * toCell.
	 */
	public int capture(final Domain resolver) {
		return capture;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Gives from-to, "x", then the captured cell. The resolver must be a Game.
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver)) + "x" + t.cellToDescription(capture(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Shows as TRANSLATE, so the capture must be read through capture(). The display type
		// alone does not show it.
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
	 * IDX 7 matches the hashless JumpCapture.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
