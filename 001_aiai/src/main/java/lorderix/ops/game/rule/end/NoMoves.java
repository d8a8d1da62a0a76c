package lorderix.ops.game.rule.end;

import aiai.core.action.ActionInstance;

import java.util.List;

import lorderix.action.ActionInstanceImpl;
import lorderix.agent.Agent;
import lorderix.agent.AgentStates;
import lorderix.game.MglGame;

/**
 * Ends the game when the player to move has no action. That player gets the outcome ("win",
 * "loss" or "draw"), every other active player the opposite.
 */
public class NoMoves extends BaseEndRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		// An end found by the base rule comes first; this rule only adds the case of no moves.
		if (super.act(game) == GAME_OVER) return GAME_OVER;

		// The game offers a lone involuntary pass when the mover has nothing else to do.
		List<? extends ActionInstance> actions = game.generateActions();
		if (actions.size() != 1 || actions.get(0) != ActionInstanceImpl.INVOLUNTARY_PASS_ACTION) return NOT_OVER;

		// The outcome is the mover's. The others get its mirror image, and a draw or any other
		// state is shared by all.
		AgentStates others = (outcome == AgentStates.INACTIVE_WIN) ? AgentStates.INACTIVE_LOSS :
							 (outcome == AgentStates.INACTIVE_LOSS) ? AgentStates.INACTIVE_WIN : outcome;
		Agent.markActive(game.agents(), others);
		game.agents().get(game.currentAgent()).state = outcome;
		// Zero active agents marks the game over.
		game.setNumActiveAgents(0);
		return GAME_OVER;
	}
}
