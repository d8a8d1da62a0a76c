package lorderix.ops.game.rule.apply;

import aiai.core.utility.json.JSONUtilities;

import lorderix.ops.game.rule.BaseRule;

/**
 * Base of the apply rules, which take the game and the index of the generated action to apply.
 */
public abstract class BaseApplyRule extends BaseRule
{
	@Override
	public String describeMe() {
		// Listing entry for apply rules: takes the game and an action index and returns nothing.
		return JSONUtilities.stringObject( JSONUtilities.stringKV("type", "apply rule"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","null"),
				JSONUtilities.stringKV("params", JSONUtilities.stringObject( JSONUtilities.stringKV("game", "Game"), JSONUtilities.stringKV("index", "int"))));
	}
}
