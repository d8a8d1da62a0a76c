/*
 * Describes a push move as an action: a piece moves from one cell to another while a second animal
 * sits on a third cell. The three cells feed the notation, the highlighted key cells and the
 * translate display. Fields are set once in the constructor and never change.
 */
package game.arimaa;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

/** Push an animal */
public class PushAnimal extends AbstractActionInstance
{
	final int	pushed;
	final int	from;
	final int	to;
    public static final int IDX = 2;

    /**
     * @param _from from
     * @param _to to
     * @param _pushed cell of the pushed animal
     */
    public PushAnimal(final int _from,
                      final int _to,
                      final int _pushed)
    {
    	super();
    	this.pushed = _pushed;
    	this.from = _from;
    	this.to = _to;
    }

    /** {@inheritDoc} */
    @Override
    public String notation(final Domain resolver)
    {
    	final Topology t = ((Game)resolver).topology();
        // Joins the three cell descriptions as "from-to; push pushed"; the resolver must be a
        // Game, or the cast throws.
        return t.cellToDescription(from) + "-" + t.cellToDescription(to) + "; push " + t.cellToDescription(pushed);
    }

    /** {@inheritDoc} */
	@Override
    public int fromCell(final Domain resolver)
    {
    	return from;
    }

    /** {@inheritDoc} */
	@Override
    public int toCell(final Domain resolver)
    {
    	// Reports the pushed animal's cell rather than the mover's destination.
    	return pushed;
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
    	return new int[]{from,to,pushed};
    }

    @Override
	public int idx()
    {
    	return IDX;
    }

    /** {@inheritDoc} */
	@Override
    public ActionDisplayType displayType()
	{
		return ActionDisplayType.TRANSLATE;
	}

}
