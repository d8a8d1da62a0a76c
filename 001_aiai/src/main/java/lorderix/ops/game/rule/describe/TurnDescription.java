/*
 * Describes a generated action as its first cell and the board's next cell from it given the
 * action's second parameter, joined by a dash. Negative indices give "pass".
 */
package lorderix.ops.game.rule.describe;

import lorderix.action.ActionInstanceImpl;
import lorderix.game.MglGame;

public class TurnDescription extends BaseDescribeRule
{
	@Override
	public Object act(Object... args) {
		int n = (int) args[1];
		if (n < 0) return "pass";
		MglGame mover = (MglGame) args[0];
		ActionInstanceImpl ai = (ActionInstanceImpl) mover.generateActions().get(n);
		int next = mover.board().nextCell(ai.p1, ai.p2);
		return mover.board().topology().cellToDescription(ai.p1)+"-"+mover.board().topology().cellToDescription(next);
	}

}
