/*
 * For each recorded move, copies the domain, advances the original by notation and the copy by
 * index, and requires both to list identical actions in the same order. A mismatch in count or
 * notation throws with both states described. After the last move the original must be terminal,
 * so ns and moves must describe the same complete game.
 */
package aiai.analysis.integrity;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

import java.util.List;

public class Invariance extends AbstractIntegrityTest {
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		for (int i = 0; i < ns.length; i++) {
			// The copy is taken before the move, so both sides start from the same state.
			Domain temp = dom.deepCopy();
			DomainUtils.applyAction(dom, moves[i]);
			temp.applyNthAction(ns[i]);
			List<? extends ActionInstance> actions1 = dom.generateActions();
			List<? extends ActionInstance> actions2 = temp.generateActions();
			if (actions1.size() != actions2.size()) {
				throw new UnsupportedOperationException("Move count mismatch " + stateDescription(dom) + " vs " + stateDescription(temp));
			}
			// Compared position by position, so the same actions in a different order also fail.
			for (int ix = 0; ix < actions1.size(); ix++) {
				String n1 = actions1.get(ix).notation(dom);
				String n2 = actions2.get(ix).notation(temp);
				if (!n1.equals(n2)) {
					throw new UnsupportedOperationException("Move mismatch. " + n1 + " does not match " + n2 + ". " 
							+ stateDescription(dom) + " vs " + stateDescription(temp));
				}
			}
		}
		if (!dom.isTerminal()) {
			throw new UnsupportedOperationException("Domain should be in terminal state " + stateDescription(dom));
		}
	}

	@Override
	public String description() {
		return "Invariant under copy";
	}

}
