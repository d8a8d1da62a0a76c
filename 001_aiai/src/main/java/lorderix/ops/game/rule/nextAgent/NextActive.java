package lorderix.ops.game.rule.nextAgent;

import java.util.List;

import lorderix.agent.Agent;
import lorderix.agent.AgentStates;
import lorderix.game.MglGame;
import lorderix.ops.game.rule.BaseRule;

/**
 * Players take turns in number order, skipping those no longer active; if no other player is
 * active the mover keeps the turn.
 */
public class NextActive extends BaseRule
{
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		int mover = (int) args[1];
		int numAgents = game.numAgents();
		List<Agent> agents = game.agents();
		for (int i = 1; i <= numAgents; i++)
		{
			// Cycles through 1..numAgents starting after the mover. With 3 agents and mover 3 it
			// tries 1, then 2, then 3.
			int next = 1 + (mover - 1 + i) % numAgents;
			if (agents.get(next).state == AgentStates.ACTIVE) return next;
		}
		return mover;
	}
}
