package lorderix.ops.game.rule.describe;

import aiai.core.action.ActionInstance;

import lorderix.game.MglGame;

/**
 * Default describe rule: the notation of the action, the same text the controller offers for it.
 */
public class Default extends BaseDescribeRule
{
	@Override
	public Object act(Object... args) {
		int n = (int) args[1];
		// A negative index stands for a pass.
		if (n < 0) return "pass";
		MglGame game = (MglGame) args[0];
		// The index must lie within the list generateActions returns for this same state.
		ActionInstance ai = game.generateActions().get(n);
		return ai.notation(game);
	}
}
