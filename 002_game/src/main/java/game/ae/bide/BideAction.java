/*
 * Option with choice 1 that lets the mover pass and keep the pieces in hand.
 */
package game.ae.bide;

import aiai.core.action.hashless.Option;

public final class BideAction extends Option
{
	static final int OTYPE = 1;
	
	public BideAction()
	{
		super(OTYPE,  "Bide");
	}
}
