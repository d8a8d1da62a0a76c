package lorderix.ops.game.rule.nextAgent;

import lorderix.ops.game.rule.BaseRule;

/**
 * Two players take turns: after player 1 comes player 2, after anyone else player 1.
 */
public class Alternating2P extends BaseRule
{
	@Override
	public Object act(Object... args)
	{
		int mover = (int) args[1];
		// The game is ignored; any mover other than 1, even 0, yields 1.
		return (mover == 1) ? 2 : 1;
	}
}
