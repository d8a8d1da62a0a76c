package lorderix.ops.game.rule.evaluate;

import java.util.concurrent.ThreadLocalRandom;

import lorderix.game.MglGame;

/**
 * Default evaluate rule: a random playout, applying random actions until the game ends or the
 * playout move limit is reached.
 */
public class Default extends BaseEvaluateRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		int limit = game.maxMoves();
		int count = 0;
		// Plays on this game itself, not on a copy.
		while (!game.isTerminal())
		{
			// A negative limit lets the playout run until the game ends.
			if (limit >= 0 && count++ >= limit) return NOT_OVER;
			// numActions must be positive while the game is not terminal, or nextInt throws.
			game.applyNthAction(ThreadLocalRandom.current().nextInt(game.numActions()));
		}
		return GAME_OVER;
	}
}
