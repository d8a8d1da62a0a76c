/*
 * Option that lets the Looper mover take black at a turn's start.
 */
package game.cduncan.looper;

import aiai.core.action.hashless.Option;

public class TakeBlack extends Option
{
	public TakeBlack()
	{
		super(0,"Take Black");
	}
}
