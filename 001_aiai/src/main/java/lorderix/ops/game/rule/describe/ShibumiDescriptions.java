/*
 * Turns the index of a generated action into display text. A negative index gives "pass". An ADD
 * action names its target cell, prefixed unless cellOnly is set by a hand label picked by the
 * action's second parameter. Any other action falls back to the action's own notation.
 */
package lorderix.ops.game.rule.describe;

import aiai.core.domain.game.Game;
import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActionType;

public class ShibumiDescriptions extends BaseDescribeRule
{
	private static final String[] OWNER_CELLS = new String[] { null, "WHand", "BHand", "RHand" };
	private boolean cellOnly;

	@Override
	public void init(Object resolver, Object defn) {
		super.init(resolver,defn);
		// cellOnly is read from the definition and falls back to the false default.
		this.cellOnly = JSONUtilities.findBoolean(defn, "cellOnly", mglDefaults());
	}
	
	@Override
	public Map<String, Object> mglDefaults() {
		Map<String,Object> defaults=super.mglDefaults();
		defaults.put("cellOnly", Boolean.FALSE);
		return defaults;
	}

	@Override
	public Object act(Object... args) {
		int n = (int) args[1];
		if (n < 0) return "pass";
		Game game = (Game) args[0];
		ActionInstanceImpl ai = (ActionInstanceImpl) game.generateActions().get(n);
		if (ai.actionType == BoardActionType.ADD)
		{
			String cell = game.topology().cellToDescription(ai.p1);
			if (cellOnly)
				return cell;
			// The second parameter indexes the label table directly, e.g. p2 of 2 gives "BHand->"
			// followed by the cell name.
			String ownerDesc = OWNER_CELLS[ai.p2];
			return ownerDesc+"->"+cell;
		}
		else
		{
			return ai.notation(game);
		}
	}
}
