/*
 * Represents removing a numbered, coloured tile from one cell. Like a placement, it reports no
 * source cell (-1) and the tile's cell as its target, and it is drawn with the ADD display type.
 */
package game.asmv;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/** Kill a tile */
class Kill extends AbstractActionInstance
{
    final int cell;
    final int number;
    final int colour;

    /**
     * @param _number tile number
     * @param _colour tile colour
     * @param _cell cell index
     */
    public Kill(final int _number, final int _colour, final int _cell)
    {
    	super();
    	this.cell = _cell;
    	this.number = _number;
    	this.colour = _colour;
    }

    /** {@inheritDoc} */
	@Override
    public int fromCell(final Domain resolver)
    {
    	return -1;
    }

    /** {@inheritDoc} */
	@Override
    public int toCell(final Domain resolver)
    {
    	return cell;
    }

    /** {@inheritDoc} */
    @Override
    public String notation(final Domain resolver)
    {
    	final Topology topology = ((ActualSizeMayVary)resolver).topology();
        // Colour 1 with number 4 prints "x (R, 4, " plus the cell description and ")"; the
        // resolver must be an ActualSizeMayVary.
        return "x (" + Colours.lookup(colour).shortName + ", " + number + ", " + topology.cellToDescription(cell) + ")";
    }

    /** {@inheritDoc} */
	@Override
    public ActionDisplayType displayType()
	{
		return ActionDisplayType.ADD;
	}
}
