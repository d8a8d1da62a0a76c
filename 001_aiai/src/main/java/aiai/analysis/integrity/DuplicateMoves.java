/*
 * Replays a recorded game by action index and fails if any position offers two actions with the
 * same notation, or if the replay does not end in a terminal state.
 */
package aiai.analysis.integrity;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuplicateMoves extends AbstractIntegrityTest {
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		Set<String> seen = new HashSet<>();
		for (int n : ns) {
			List<? extends ActionInstance> actions = dom.generateActions();
			// Cleared per position, so duplicates are only sought among actions of the same
			// position.
			seen.clear();

			for (ActionInstance ai : actions) {
				String move = ai.notation(dom);
				if (seen.contains(move)) {
					throw new UnsupportedOperationException("Duplicate move " + move + stateDescription(dom));
				}
				seen.add(move);
			}
			dom.applyNthAction(n);
		}
		if (!dom.isTerminal()) {
			throw new UnsupportedOperationException("Domain should be in terminal state");
		}
	}

	@Override
	public String description() {
		return "Duplicate moves";
	}
}
