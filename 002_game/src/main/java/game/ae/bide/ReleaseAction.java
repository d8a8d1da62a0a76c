/*
 * Option with choice 2; it starts a RELEASE turn in BideGame.
 */
package game.ae.bide;

import aiai.core.action.hashless.Option;

public final class ReleaseAction extends Option
{
	static final int OTYPE = 2;
	
	public ReleaseAction()
	{
		super(OTYPE,  "Release");
	}
}
