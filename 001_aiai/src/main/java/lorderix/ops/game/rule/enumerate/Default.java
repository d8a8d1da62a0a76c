package lorderix.ops.game.rule.enumerate;

import lorderix.game.MglGame;
import lorderix.ops.game.rule.BaseRule;

/**
 * Default enumerate rule: the number of actions the game generates in its current state.
 */
public class Default extends BaseRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		// Action indices from 0 to this count minus one are valid.
		return game.generateActions().size();
	}
}
