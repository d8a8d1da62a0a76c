package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * Represents an exchange of pieces between cells. The two pieces start at two different cells and then move to the
 * locations of their counterparts.
 */
public class Exchange extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	// ---------------------------------------------------------------------------------------------------
	
	private final int initiatingCell, exchangeCell;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param initiatingCell The cell where the exchanging process is initiated from
	 * @param exchangeCell   The cell to exchange with
	 */
	public Exchange(final int initiatingCell, final int exchangeCell) {
		// Nothing checks that the two cells differ.
		this.initiatingCell = initiatingCell;
		this.exchangeCell = exchangeCell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		// The initiating cell is the source. Swapping the constructor arguments changes from and
		// to and the notation, but not the pieces that end up moved.
		return initiatingCell;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// The exchange cell is reported as the destination, though both pieces move.
		return exchangeCell;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Uses "<->" to mark a swap. The standard Exchange uses "-", so the same move reads
		// differently in the two packages.
		return t.cellToDescription(fromCell(resolver)) + "<->" + t.cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// Uses the EXCHANGE display type rather than TRANSLATE, so displays can show movement both
		// ways.
		return ActionDisplayType.EXCHANGE;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Get the destination of the exchanging piece.
	 *
	 * @return The cell to be exchanged with
	 */
	public int getTo() {
		return exchangeCell;
	}
	
	/**
	 * Get the initiating cell of the exchange process.
	 *
	 * @return The cell to be exchanged from
	 */
	public int getFrom() {
		return initiatingCell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 9;
	
	/**
	 * IDX 9 matches the standard Exchange.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
