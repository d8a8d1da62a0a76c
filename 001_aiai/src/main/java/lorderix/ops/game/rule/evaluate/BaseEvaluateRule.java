package lorderix.ops.game.rule.evaluate;

import aiai.core.utility.json.JSONUtilities;

import lorderix.ops.game.rule.BaseRule;

/**
 * Base of the evaluate rules, which play the game on until it ends or a limit is met and return
 * GAME_OVER or NOT_OVER.
 */
public abstract class BaseEvaluateRule extends BaseRule
{
	@Override
	public String describeMe() {
		// Listing entry for evaluate rules: takes only the game, returns a Boolean and shows its
		// init parameters.
		return JSONUtilities.stringObject( JSONUtilities.stringKV("type", "evaluate rule"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","Boolean"),
				JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())),
				JSONUtilities.stringKV("params", JSONUtilities.stringObject( JSONUtilities.stringKV("game", "Game"))));
	}
}
