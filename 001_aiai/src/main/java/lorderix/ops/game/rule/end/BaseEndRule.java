/*
 * Base for end-of-game rules. init reads the "outcome" setting into an agent state, and the
 * default act reports the game over once no agent is still active. The text "win" or "loss", in
 * any case, maps to the matching inactive state. Anything else, including the "draw" default or a
 * missing value, gives a tie. Subclasses also inherit a console printer of agent states and a JSON
 * self-description.
 */
package lorderix.ops.game.rule.end;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import lorderix.agent.AgentStates;
import lorderix.game.MglGame;
import lorderix.ops.game.rule.BaseRule;

public abstract class BaseEndRule extends BaseRule
{
	
	protected AgentStates outcome = AgentStates.INACTIVE_TIED;
	

	@Override
	public void init(Object resolver, Object defn)
	{
		outcome = getOutcome(defn);
	}
	
	
	@Override
	public Object act(Object... args)
	{
		MglGame man = (MglGame) args[0];
		// GAME_OVER and NOT_OVER are constants inherited from BaseRule, and the result depends
		// only on the active agent count.
		return man.numActiveAgents() == 0 ? GAME_OVER : NOT_OVER;
	}
	
	/**
	 * Checks are case-insensitive and fall through to a tie, so an unknown word such as "lose"
	 * does not fail and yields INACTIVE_TIED.
	 */
	protected AgentStates getOutcome(Object defn)
	{
		String outDesc = JSONUtilities.findString(defn, "outcome", mglDefaults());
		if (outDesc == null) return AgentStates.INACTIVE_TIED;
		if (outDesc.equalsIgnoreCase("win")) return AgentStates.INACTIVE_WIN;
		if (outDesc.equalsIgnoreCase("loss")) return AgentStates.INACTIVE_LOSS;
 		return AgentStates.INACTIVE_TIED;
		
	}
	
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults=super.mglDefaults();
		defaults.put("outcome", "draw");
		return defaults;
	}
	

	protected static void debug(MglGame game) {
		System.out.print("Active="+game.numActiveAgents()+": {");
		for (int i=1; i<=game.agents().size(); i++) System.out.print(i+"="+game.agents().get(i).colour.displayName+"="+game.agents().get(i).state.name()+",");
		System.out.println('}');
	}
	
	@Override
	public String describeMe() {
		return JSONUtilities.stringObject( JSONUtilities.stringKV("type", "end rule"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","Boolean"),
				JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())),
				JSONUtilities.stringKV("params", JSONUtilities.stringObject( JSONUtilities.stringKV("game", "Game"))));
	}
	
}
