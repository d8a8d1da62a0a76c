package lorderix.ops.game.rule.generate;

import aiai.core.action.ActionInstance;

import java.util.ArrayList;
import java.util.List;

import lorderix.action.ActionGenerator;
import lorderix.game.MglGame;

/**
 * Default generate rule: every action that the mover's pieces, on the board or off it, offer.
 */
public class Default extends BaseGenerateRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		List<ActionInstance> actions = new ArrayList<>();
		// Generators append in turn, so action indices follow the order of generators().
		for (ActionGenerator generator : game.generators(game.currentAgent()))
		{
			generator.addActions(actions, game);
		}
		return actions;
	}
}
