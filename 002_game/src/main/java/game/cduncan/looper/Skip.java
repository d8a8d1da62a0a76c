/*
 * Option that lets a Looper turn end after at least one placement.
 */
package game.cduncan.looper;

import aiai.core.action.hashless.Option;

public class Skip extends Option
{
	public Skip()
	{
		super(1,"Skip");
	}
}
