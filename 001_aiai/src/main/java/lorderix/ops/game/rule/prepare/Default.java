package lorderix.ops.game.rule.prepare;

import lorderix.game.MglGame;

/**
 * Default prepare rule: readies the actions of the current state by generating them, so they are
 * at hand for the search; returns them.
 */
public class Default extends BasePrepareRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		// The actions of this state are generated now, ahead of later rule calls.
		return game.generateActions();
	}
}
