/*
 * Option with choice 3; BideGame.applyAction throws if it is applied.
 */
package game.ae.bide;

import aiai.core.action.hashless.Option;

public final class PlayAction extends Option
{
	static final int OTYPE = 3;
	
	public PlayAction()
	{
		super(OTYPE,  "Play");
	}
}
