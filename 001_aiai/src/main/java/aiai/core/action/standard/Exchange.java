package aiai.core.action.standard;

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
	 * @param relativeHash   The hash value before the action's application
	 * @param initiatingCell The cell where the exchanging process is initiated from
	 * @param exchangeCell   The cell to exchange with
	 */
	public Exchange(final long relativeHash, final int initiatingCell, final int exchangeCell) {
		// Stores the hash from before the swap.
		super(relativeHash);
		this.initiatingCell = initiatingCell;
		// Nothing checks that the two cells differ. The order only affects which cell counts as
		// from and which as to.
		this.exchangeCell = exchangeCell;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public int fromCell(final Domain resolver) {
		return initiatingCell;
	}
	
	@Override
	public int toCell(final Domain resolver) {
		// Both pieces move, but only the exchange cell is reported as the destination.
		return exchangeCell;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final Topology t = ((Game)resolver).topology();
		// Uses "-" rather than the "<->" used by the hashless Exchange. This makes it read like a
		// Translate, even though the display type is EXCHANGE.
		return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		// EXCHANGE lets displays tell this apart from a one-way move.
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
	 * IDX 9 matches the hashless Exchange.
	 */
	@Override
	public int idx() {
		return IDX;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
}
