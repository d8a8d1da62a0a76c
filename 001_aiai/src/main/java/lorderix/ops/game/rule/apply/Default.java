package lorderix.ops.game.rule.apply;

import aiai.core.action.ActionInstance;

import java.util.List;

import lorderix.action.ActionInstanceImpl;
import lorderix.game.MglGame;

/**
 * Default rule: applies the requested action and every action chained after it,
 * handling passes and agent changes along the way.
 */

public class Default extends BaseApplyRule
{

	@SuppressWarnings("unchecked")
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		int n = (int) args[1];
		List<? extends ActionInstance> actions = (List<? extends ActionInstance>) game.generateActions();
		ActionInstanceImpl ai = null;
		// The index must lie in 0..size-1; anything else leaves ai null and is rejected below.
		if (n >= 0 && n < actions.size()) ai = (ActionInstanceImpl) actions.get(n);
		if (ai == null)
			throw new UnsupportedOperationException(
					"Requested move " + n + " is out of range 0.." + actions.size());
		// Follows the chain through next, so one requested move may apply several linked actions
		// in order.
		while (ai != null)
		{
			if (ai.isPass()) {
				game.nextAgent(true);
				// A pass extends the run of passes, while any real move below resets it to zero.
				int consecutivePasses = game.consecutivePasses()+1;
				game.setConsecutivePasses(consecutivePasses);
			}
			else if (ai.isNextPlayer())
			{
				game.nextAgent(true);
			}
			else {
				ai.applyMove(game);
				game.setConsecutivePasses(0);
			}
			ai = ai.next;  // Do we have a next move to apply?
		}
		// Clears the generated list once the chain is applied, so no later lookup reuses stale
		// actions.
		actions.clear();
		return null;
	}
}
