package game.leduc.dohyo;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/**
 * PushOff is an Action, an instantiation of the Translate hashless
 *
 */
public class PushOff extends Translate {
	/**
	 * cell passed over between from and to
	 */
	final int via;
	
	/**
	 * Position of this action kind among the game's action kinds; idx() returns it, so two kinds
	 * sharing one value would be told apart by nothing.
	 */
	public static final int IDX = 2;
	
	/**
	 * ctor
	 * @param from
	 * @param via 
	 * @param to
	 */
    public PushOff(final int from, final int via, final int to) {
        super(from, to);
        this.via = via;
    }

    /* (non-Javadoc)
     * @see aiai.core.action.ActionInstance#notation(aiai.core.domain.Domain)
     */
    @Override
    public String notation(final Domain resolver) {
        final Topology t = ((Game) resolver).topology();
        // The via cell is left out of the notation, which shows only the from and to cells.
        return "Capture " + t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
    }

    /* (non-Javadoc)
     * @see aiai.core.action.ActionInstance#keyCells(aiai.core.domain.Domain)
     */
    @Override
    public <T extends Domain> int[] keyCells(T resolver) {
        // The via cell is listed with the two endpoints so all three cells are marked as affected
        // by the move.
        return new int[]{getFrom(), getTo(), via};
    }
    
    /* (non-Javadoc)
     * @see aiai.core.action.ActionInstance#idx()
     */
	@Override
	public int idx() {
		return IDX;
	}

}
