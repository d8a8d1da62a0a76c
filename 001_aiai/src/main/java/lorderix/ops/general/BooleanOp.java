package lorderix.ops.general;

import aiai.core.utility.json.JSONUtilities;

/**
 * Base of the logical ops, which combine their parameters into a Boolean.
 */
public abstract class BooleanOp extends BaseOp {

	@Override
	public String describeMe() {
		// Listing entry for logical ops: each parameter is one term, and the result is a Boolean.
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "logical op"), JSONUtilities
				.stringKV("name", this.getClass().getCanonicalName()), JSONUtilities.stringKV(
				"return", "Boolean"), JSONUtilities.stringKV("params", "one term per parameter"));
	}
}
