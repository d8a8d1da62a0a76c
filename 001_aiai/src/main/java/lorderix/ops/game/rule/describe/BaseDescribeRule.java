package lorderix.ops.game.rule.describe;

import aiai.core.utility.json.JSONUtilities;

import lorderix.ops.game.rule.BaseRule;

/**
 * Base of the describe rules, which take the game and an action index (negative for a pass) and
 * return the action's text.
 */
public abstract class BaseDescribeRule extends BaseRule
{
	@Override
	public String describeMe() {
		// Unlike the apply description, this also lists initParams from mglDefaults, the settings
		// read when the rule is built.
		return JSONUtilities.stringObject( JSONUtilities.stringKV("type", "describe rule"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","String"),
				JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())),
				JSONUtilities.stringKV("params", JSONUtilities.stringObject( JSONUtilities.stringKV("game", "Game"), JSONUtilities.stringKV("index", "int"))));
	}
}
