package lorderix.ops.general;

import aiai.core.utility.json.JSONUtilities;

/**
 * Base of the ops that combine the actions their parameters return into one collection.
 */
public abstract class CollectionOp extends BaseOp {

	@Override
	public String describeMe() {
		// Listing entry: each parameter is a source of actions, and the op returns them combined.
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "collection op"), JSONUtilities
				.stringKV("name", this.getClass().getCanonicalName()), JSONUtilities.stringKV(
				"return", "actions"), JSONUtilities.stringKV("params", "one action source per parameter"));
	}
}
