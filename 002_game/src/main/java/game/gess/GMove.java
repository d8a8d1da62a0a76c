/*
 * A move from one cell to another that also stores a direction and reports its own priority; cell
 * lookups are passed unchanged to Translate.
 */
package game.gess;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

/**
 * A translation that also carries a direction and a priority.
 */
public class GMove extends Translate
{
	final int direction;
	final int priority;

	public GMove (int direction, int from, int to, int priority)
	{
		super (from, to);
		
		this.direction = direction;
		this.priority = priority;
	}

	@Override
	public int fromCell (Domain resolver)
	{
		return super.fromCell (resolver);
	}

	@Override
	public int toCell (Domain resolver)
	{
		return super.toCell (resolver);
	}

	/**
	 * Returns the value given to the constructor.
	 */
	@Override
	public int priority ()
	{
		return this.priority;
	}
}
