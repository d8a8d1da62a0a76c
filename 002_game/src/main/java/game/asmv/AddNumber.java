/*
 * Represents placing a numbered, coloured tile on one cell. It has no source cell, so fromCell
 * gives -1 and toCell gives the target. The notation needs the resolver to be an ActualSizeMayVary
 * for its topology.
 */
package game.asmv;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/** Add a tile */
final class AddNumber extends AbstractActionInstance
{
    final int cell;
    final int number;
    final int colour;

    /**
     * @param _number tile number
     * @param _colour tile colour
     * @param _cell cell index
     */
    public AddNumber(final int _number,
    		         final int _colour,
    		         final int _cell)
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
    	// -1 marks that the tile comes from no board cell.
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
        // Colour 1 with number 4 gives "R4-" plus the cell description; a colour code outside the
        // enum's cases prints "x".
        return Colours.lookup(colour).shortName + number + "-" + topology.cellToDescription(cell);
    }

    /** {@inheritDoc} */
	@Override
    public ActionDisplayType displayType()
	{
		return ActionDisplayType.ADD;
	}
}
