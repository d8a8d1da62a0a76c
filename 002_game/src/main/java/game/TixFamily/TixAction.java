/*
 * Base for Tix actions that carry an orientation value; by default an action reports -1 as both
 * its from and its to cell, and subclasses override these where a cell applies.
 */
package game.TixFamily;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;

public abstract class TixAction extends AbstractActionInstance implements ActionResolvesGraphically
{
	final int orientation;

	public TixAction(int orientation)
	{
		super(-1L);
		this.orientation = orientation;
	}
	
	int orientation() {return orientation;}
	

	@Override
	public int fromCell(Domain resolver)
	{
		return -1;
	}

	@Override
	public int toCell(Domain resolver)
	{
		return -1;
	}
}
